package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.ArrayList;

/**
 * Delete statement for deleting data.
 */
public class DeleteStatement extends AbstractStatementUpdate
{
    protected Table table;
    protected ArrayList<SQLExpression> whereList = new ArrayList<SQLExpression>();

    public DeleteStatement(Table table)
    {
	this.table = table;
    }

    /**
     * Add a where clause to this delete statement. Multiple where clauses are joined with `AND`.
     * @param ex
     *         The relational expression. For example:(1) <code>table0.column0 = ?</code>, (2) <code>table0.column0 = 1</code>, (3)<code>table0.column0 = table1.column1</code>, etc.
     * @return
     *          This statement itself for call chaining.
     */
    public DeleteStatement addWhere(SQLExpression ex)
    {
	// Only expressions whose result type has bit 4 set are accepted. A plain column, whose shown
	// datatypes report 1 or 2, is rejected.
	if ((ex.getResultType() & 4) == 0)
	    throw new SORRuntimeException("Invalid where clause expression type");
	whereList.add(ex);
	return this;
    }

    public String getSQL()
    {
	StringBuffer sb = new StringBuffer();
	sb.append("DELETE FROM ");
	sb.append(this.table.getName());
	// With no where clauses this is DELETE FROM table, which removes every row. Two clauses give,
	// for example, DELETE FROM t WHERE a = ? AND b = ?.
	if (whereList.size() > 0)
	{
	    sb.append(" WHERE ");
	    for (int i = 0; i < whereList.size(); i++)
	    {
		if (i > 0)
		    sb.append(" AND ");
		sb.append(whereList.get(i).getSQL());
	    }
	}
	return sb.toString();
    }
}
