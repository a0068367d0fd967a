/*
 * Builds a FROM-clause source that chains single tables and nested join lists, each with a join
 * type and an optional condition, and renders them as one SQL join expression. Each add call
 * appends to three parallel lists at the same index and records table names in a shared map, which
 * rejects a name already present, including names that come from a nested list. getSQL,
 * getDependentTables and optimize walk those lists by index, so the lists must stay the same
 * length.
 */
package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * This class provides creation and SQL generation of a join statement set. 
 * It can be used as a table for FROM cause statements.
 *
 */
public class JoinedTableList extends AbstractTable {
    /**
     * Join type codes stored in typeList and matched in getSQL; any other value is accepted when
     * added but makes getSQL throw.
     */
    public static final int INNER_JOIN = 1;
    public static final int LEFT_JOIN = 2;
    public static final int RIGHT_JOIN = 3;
    public static final int FULL_JOIN = 4;

    /**
     * Entries at the same index describe one joined item; the type and condition at index 0 are
     * never rendered, since the first table is written without a join keyword.
     */
    protected ArrayList<AbstractTable>  tableList      = new ArrayList<AbstractTable>();
    protected ArrayList<Integer>        typeList       = new ArrayList<Integer>();
    protected ArrayList<SQLExpression>  conditionList  = new ArrayList<SQLExpression>();
    /**
     * Maps each single table's name to the table, merged across nested lists, so a name can appear
     * only once in the whole join tree.
     */
    protected HashMap<String, AbstractTableSingle> tableNameMap = new HashMap<String, AbstractTableSingle>();
   
    Map<String, AbstractTableSingle> getTableNameMap() {
        return tableNameMap;
    }
   
    public JoinedTableList addJoinedTable(AbstractTableSingle table, int joinType, SQLExpression condition) {
        if (tableNameMap.containsKey(table.getName())) 
            throw new SORRuntimeException("Duplicated table name detected in the joined table list: " + table.getName());
        // An empty list means this entry becomes index 0, whose condition getSQL would never
        // write.
        if (tableList.size() == 0 && condition != null)
            throw new SORRuntimeException("The first table in the joined table list cannot have a join condition.");
        if (condition != null && condition.getResultType() != SQLExpression.TYPE_BOOLEAN)
            throw new SORRuntimeException("Obly boolean expressions can be used as join condition.");
        tableList.add(table); 
        typeList.add(joinType); 
        conditionList.add(condition);
        tableNameMap.put(table.getName(), table);
        return this;
    }

    public JoinedTableList addJoinedTable(CreatableTable table, String nickname, int joinType, SQLExpression condition) {
        // The wrapper is what gets stored, so the duplicate check uses the wrapper's getName
        // rather than the wrapped table's.
        return addJoinedTable(new TableRenamed(nickname, table), joinType, condition);
    }

    /**
     * Add a joined table (join set)
     * @param table
     * @param joinType
     * @param condition
     * @return
     */
    public JoinedTableList addJoinedTable(JoinedTableList table, int joinType, SQLExpression condition) {
        if (tableList.size() == 0 && condition != null)
            throw new SORRuntimeException("The first table in the joined table list cannot have a join condition.");
        // Check for duplicated table names 
        Iterator iterator = table.tableNameMap.entrySet().iterator();
        Map.Entry<String, AbstractTableSingle> entry;
        while (iterator.hasNext()) {
            entry = (Map.Entry<String, AbstractTableSingle>) iterator.next();
            if (this.tableNameMap.containsKey(entry.getKey()))
                throw new SORRuntimeException("Duplicated table name detected in the joined table list: " + entry.getKey());
        }
        tableList.add(table); 
        typeList.add(joinType); 
        conditionList.add(condition);
        tableNameMap.putAll(table.tableNameMap);
        return this;
    }

    public int getTableCount() {
        return tableList.size();
    }

    @Override
    public String getSQL() {
        StringBuffer sb = new StringBuffer();
        // An empty list makes get(0) throw, so at least one table must be added first; for
        // example, tables rendering as A and B, with LEFT_JOIN and no condition, give "A LEFT JOIN
        // B ON (0=0)".
        sb.append(tableList.get(0).getSQL());
        for (int i = 1; i < tableList.size(); i++) {
            switch (typeList.get(i)) {
            case INNER_JOIN: sb.append(" JOIN "); break;
            case LEFT_JOIN: sb.append(" LEFT JOIN "); break;
            case RIGHT_JOIN: sb.append(" RIGHT JOIN "); break;
            case FULL_JOIN: sb.append(" FULL JOIN "); break;
            default: throw new SORRuntimeException("Unexpected join type value: " + typeList.get(i));
            }
            sb.append(tableList.get(i).getSQL());
            sb.append(" ON ");
            // A join without a condition gets an always-true condition
            if (conditionList.get(i) == null) 
                sb.append("(0=0)");
            else
                sb.append(conditionList.get(i).getSQL());
        }
        return sb.toString();
    }

    @Override
    public Collection<CreatableTable> getDependentTables() {
        HashSet<CreatableTable> result = new HashSet<CreatableTable>();
        for (int i = 0; i < tableList.size(); i++) {
            // Creatable tables count themselves; anything else, such as a nested join list,
            // contributes the tables it depends on, and the set drops duplicates.
            if (tableList.get(i) instanceof CreatableTable) {
                result.add((CreatableTable) tableList.get(i));
            } else {
                result.addAll(tableList.get(i).getDependentTables());
            }
        }
        return result;
    }

    @Override
    public AbstractTable optimize() {
        for (int i = 0; i < tableList.size(); i++) {
            // Each table and each non-null condition is replaced in place by its optimized form,
            // while this list stays the returned object.
            tableList.set(i, tableList.get(i).optimize());
            if (conditionList.get(i) != null)
                conditionList.set(i, conditionList.get(i).optimize());
        }
        return this;
    }

}
