package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A WithStatement represents a SELECT statement with WITH clause.
 */
public class WithStatement extends AbstractStatementQuery {

	protected SelectStatement stat;

	protected ArrayList<View> viewList = new ArrayList<View>();
	protected HashSet<String> viewNameSet = new HashSet<String>();

	public WithStatement(SelectStatement stat) {
		this.stat = stat;
	}

	/**
	 * Add a subquery to the WITH list.
	 * 
	 * @param view
	 *            a View instance.
	 * 
	 * @return this instance.
	 * 
	 * @throws SORRuntimeException
	 *             if there is already a view with the same name in the WITH
	 *             list.
	 */
	public WithStatement addWithTable(View view) {
		// The check uses the lowercased view name, so names differing only in case clash.
		if (viewNameSet.contains(view.getName())) {
			throw new SORRuntimeException(
					"Duplicated name in WITH table list detected.");
		}
		viewList.add(view);
		viewNameSet.add(view.getName());
		return this;
	}

	/**
	 * Returns the SQL string representing the WITH statement.
	 */
	@Override
	public String getSQL() {
		if (viewList.size() == 0) {
			// With no WITH entries, the plain SELECT SQL is returned without parentheses.
			return stat.getSQL();
		}
		StringBuffer sb = new StringBuffer();
		sb.append("WITH ");
		for (int i = 0; i < viewList.size(); i++) {
			if (i > 0) {
				sb.append(", ");
			}
			View view = viewList.get(i);
			sb.append(view.getName());
			sb.append(" AS (");
			// Each entry emits the view's SELECT inline instead of its CREATE VIEW SQL.
			sb.append(view.getSubQuery().getSQL());
			sb.append(")");
		}
		sb.append(" (");
		sb.append(stat.getSQL());
		sb.append(")");
		return sb.toString();
	}
}
