package com.ibm.iodt.sor.rete;

import com.ibm.iodt.sor.db.sql.AbstractTableSingle;
import com.ibm.iodt.sor.db.sql.Column;
import com.ibm.iodt.sor.db.sql.DatatypeFactory;
import com.ibm.iodt.sor.db.sql.DeleteStatement;
import com.ibm.iodt.sor.db.sql.InsertStatementBasic;
import com.ibm.iodt.sor.db.sql.InsertStatementSubQuery;
import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionAggregate;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionExists;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.db.sql.SQLUtils;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.db.sql.TableSubQuery;
import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Represents a beta node in the Rete network.
 * 
 */
public class BetaNode extends Node implements Comparable {

    private static Logger log = Logger.getLogger(BetaNode.class);
    
    /**
     * Gets the length of the tuple.
     * 
     * @return Length of the tuple.
     */
    int getLevel() {
        // The level is the number of tuples joined at this node: 1 with no parent beta node,
        // otherwise the parent's level plus one.
        return this.level;
    }
    
    /**
     * Triggered when parent alpha node changes.
     * 
     * @param isPlus True if the parent alpha node's delta table is the delta(+) table, and false for delta(-).
     * @param stmt SQL Statement object that keeps the database connection.
     * @throws SQLException Any SQL error.
     */
    void triggerAlpha(boolean isPlus, Statement stmt)
    throws SQLException {
        // At level 1 the delta table is a view over the alpha delta table and already holds the
        // change, so only deeper nodes must fill a physical delta table first.
        if (this.level > 1) {
            // A join with an empty parent beta data table yields no rows, so running the insert
            // would only waste a query.
            if (bParent.isDataEmpty()) {
                return; // Parent beta node's data table is empty, no need to trigger.
            }
            long time = System.currentTimeMillis();
            int result = stmt.executeUpdate(this.stmtInsertDeltaAlpha);
            log.info("B" + this.id + ": Add delta(AT): " + (((System.currentTimeMillis()) - time) / 1000.0) + " (" + result + ")");
            if (result == 0) {
                return; // The current node didn't match anything, so no need to trigger anymore.
            }
            // This is kept for the delta cleanup in trigger(), which picks between DELETE and
            // DROP/CREATE by row count times column count.
            this.deltaSize = result;
            // Statistics are refreshed before the delta table is read by the data-table update and
            // by the children's joins.
            SQLUtils.collectStatistics(this.graph.getUserName(), (Table)this.deltaTable, stmt);
        }
        this.trigger(isPlus, stmt);
    }
    
    /**
     * Triggered when the parent beta node changes.
     * 
     * @param isPlus True if the parent beta node's delta table is the delta(+) table, and false for delta(-).
     * @param stmt SQL Statement object that keeps the database connection.
     * @throws SQLException Any SQL error.
     */
    void triggerBeta(boolean isPlus, Statement stmt)
    throws SQLException {
        // This is reached only for level 2 and deeper, because a node joins its parent beta node's
        // children set only when it has a parent beta node.
        if (this.aParent.isDataEmpty()) {
            return; // Parent alpha node's data table is empty, no need to trigger.
        }
        long time = System.currentTimeMillis();
        int result = stmt.executeUpdate(this.stmtInsertDeltaBeta);
        log.info("B" + this.id + ": Add delta(BT): " + (((System.currentTimeMillis()) - time) / 1000.0) + " (" + result + ")");
        if (result == 0) {
            return; // The current node didn't match anything, so no need to trigger anymore.
        }
        this.deltaSize = result;
        SQLUtils.collectStatistics(this.graph.getUserName(), (Table)this.deltaTable, stmt);
        this.trigger(isPlus, stmt);
    }
    
    /**
     * Propagate the trigger from the delta table to data table and all the descendants.
     * 
     * @param isPlus True for delta(+) propagation, and false for delta(-).
     * @param stmt SQL Statement object that keeps the database connection.
     * @throws SQLException Any SQL error.
     */
    private void trigger(boolean isPlus, Statement stmt)
    throws SQLException {
        // The order matters: the data table is updated first, then the children read this node's
        // delta table, and the delta is emptied only after every child has used it.
        if (isPlus) {
            // Update the data table from the delta(+) table.
            long time = System.currentTimeMillis();
            int result = stmt.executeUpdate(this.stmtUpdateDeltaPlus);
            log.info("B" + this.id + ": Update from delta(+): " + (((System.currentTimeMillis()) - time) / 1000.0) + " (" + result + ")");
            // The plus update copies every delta row, so 0 means the delta is empty and there is
            // nothing to propagate or clean up.
            if ( result == 0) {
                return; // The current node didn't match anything, so no need to update the descendants.
            }
            this.dataSizeNew += result;
            // Statistics are refreshed only when the size grows past 1.5 times the last recorded
            // size plus 10. Example: old 100 needs new above 160.
            if ((this.dataSizeNew) > (this.dataSizeOld + this.dataSizeOld / 2 + 10)) { // Update statistics when necessary.
                this.dataSizeOld = this.dataSizeNew;
                SQLUtils.collectStatistics(this.graph.getUserName(), this.dataTable, stmt);
            }
        } else {
            // Delete the delta(-) table from the data table.
            long time = System.currentTimeMillis();
            int result = stmt.executeUpdate(this.stmtUpdateDeltaMinus);
            log.info("B" + this.id + ": Update from delta(-): " + (((System.currentTimeMillis()) - time) / 1000.0) + " (" + result + ")");
            if ( result == 0) {
                return; // The current node didn't match anything, so no need to update the descendants.
            }
            this.dataSizeNew -= result;
            // The matching shrink rule is falling below half the last recorded size minus 10.
            // Example: old 100 needs new below 40. For old sizes under 20 this never fires.
            if ((this.dataSizeNew) < (this.dataSizeOld / 2 - 10)) { // Update statistics when necessary.
                this.dataSizeOld = this.dataSizeNew;
                SQLUtils.collectStatistics(this.graph.getUserName(), this.dataTable, stmt);
            }
        }
        // Propagate the trigger to all of the children.
        for (BetaNode bChild : this.bChildren){
            bChild.triggerBeta(isPlus, stmt);
        }
        // Each production link is triggered once, however many times it was added.
        for (ProductionLinkKey key : this.pChildren.keySet()) {
            key.pNode.trigger(key, stmt);
        }
        // Clean up the delta table.
        if (this.level > 1) { // No need for the first level, because the delta table is a sub-query directly from the parent alpha data table.
            // Below this cell count, a DELETE is used. Example: 3 columns by 50000 rows is 150000,
            // so the rows are deleted, while 50001 rows cause a drop and re-create.
            if (this.deltaSize * this.columnCount <= 150000) { // No need to drop the table and re-create. For optimization purpose.
                long time = System.currentTimeMillis();
                int result = stmt.executeUpdate((new DeleteStatement((Table)(this.deltaTable))).getSQL());
                log.info("B" + this.id + ": Delete delta: " + (((System.currentTimeMillis()) - time) / 1000.0) + " (" + result + ")");
            } else {
                long time = System.currentTimeMillis();
                stmt.executeUpdate(((Table)(this.deltaTable)).getDropSQL());
                // The table is re-created from the same definition, including the all-column
                // primary key.
                stmt.executeUpdate(((Table)(this.deltaTable)).getCreateSQL());
                log.info("B" + this.id + ": Delete delta: " + (((System.currentTimeMillis()) - time) / 1000.0) + " (drop)");
            }
            SQLUtils.collectStatistics(this.graph.getUserName(), (Table)this.deltaTable, stmt);
        }
    }
    
    /**
     * Gets the data table or the delta table of the beta node.
     * 
     * @param isDelta True for getting the delta table, and false for getting the data table.
     * @return The table object.
     */
    AbstractTableSingle getTable(boolean isDelta) {
        if (isDelta) {
            return this.deltaTable;
        } else {
            return this.dataTable;
        }
    }

    /**
     * Gets the column of a specific element in the tuple.
     * 
     * @param isDelta True for getting the column in the delta table, and false for getting the column in the data table.
     * @param tuplePos The level of the tuple, starting from parent, 0-based
     * @param elementPos The position of the element in the tuple, 0-based.
     * @return The column object.
     */
    SQLExpression getColumn(boolean isDelta, int tuplePos, int elementPos) {
        if (isDelta) {
            return this.deltaColumns[tuplePos][elementPos];
        } else {
            return this.dataColumns[tuplePos][elementPos];
        }
    }

    /**
     * Gets the column of a variable in the current node.
     * 
     * @param isDelta True for getting the column in the delta table, and false for getting the column in the data table.
     * @param vID The ID of the variable.
     * @return The column object.
     */
    Column getVariableColumn(boolean isDelta, int vID) {
        if (isDelta) {
            return this.varDeltaColumns[vID];
        } else {
            return this.varDataColumns[vID];
        }
    }
    
    /**
     * Gets the column of a graph ID in the current node.
     * 
     * @param isDelta True for getting the column in the delta table, and false for getting the column in the data table.
     * @param level The level of the graph ID, 0-based.
     * @return The column object.
     */
    Column getGraphIDColumn(boolean isDelta, int level) {
        if (isDelta) {
            return this.deltaGIDColumns[level];
        } else {
            return this.dataGIDColumns[level];
        }
    }
    
    /**
     * Checks if the data table of the beta node is empty.
     * 
     * @return True if the data table is empty, and false otherwise.
     */
    boolean isDataEmpty() {
        // This reflects only the in-memory counter, which initDB(), restoreDataSize() and
        // trigger() keep in step with the table.
        if (this.dataSizeNew == 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Sync the data table size to the memory, so that calls to isDataEmpty() return the correct status.
     * 
     * @param stmt SQL Statement object that keeps the database connection.
     * @throws SQLException Any SQL error.
     */
    void restoreDataSize(Statement stmt)
    throws SQLException {
        // An aggregate query with no grouping always returns one row, so rs.next() is not checked.
        ResultSet rs = stmt.executeQuery(
                (new SelectStatementBasic())
                .addFrom(this.dataTable)
                .addResult(new SQLExpressionAggregate(), "cnt")
                .getSQL()
                );
        rs.next();
        // The old size is reset too, so the statistics thresholds in trigger() start from the real
        // table size.
        this.dataSizeOld = this.dataSizeNew =  rs.getInt(1);
        rs.close();
    }
    
    /**
     * Creates the data table of the beta node, register itself to the registry of beta nodes, and initialize the data table using data from its parent node(s).
     * 
     * @param stmt SQL Statement object that keeps the database connection.
     * @throws SQLException Any SQL error.
     */
    @Override
    void initDB(Statement stmt) throws SQLException {
        // Create the data table, and the delta table if necessary.
        stmt.executeUpdate(this.dataTable.getCreateSQL());
        // Both tables must exist before stmtInsertData runs, because its insert reads the parent
        // tables and writes this node's data table.
        if (this.level > 1) { // No need for the first level, because the delta table is a sub-query directly from the parent alpha data table.
            stmt.executeUpdate(((Table)(this.deltaTable)).getCreateSQL());
        }
        // Initialize the data table.
        long time = System.currentTimeMillis();
        int result = stmt.executeUpdate(this.stmtInsertData);
        log.info("B" + this.id + ": Init data: " + (((System.currentTimeMillis()) - time) / 1000.0) + " (" + result + ")");
        this.dataSizeOld = this.dataSizeNew = result;
        SQLUtils.collectStatistics(this.graph.getUserName(), this.dataTable, stmt);
        if (this.level > 1) {
            SQLUtils.collectStatistics(this.graph.getUserName(), (Table)this.deltaTable, stmt);
        }
        // Insert into the beta meta table.
        stmt.executeUpdate(
                (new InsertStatementBasic(
                        this.graph.tableMetaBeta,
                        new SQLExpressionConstant(this.id),
                        this.bParent == null ? (new SQLExpressionNull(1)) : (new SQLExpressionConstant(this.bParent.getID())),
                        new SQLExpressionConstant(this.aParent.getID()),
                        new SQLExpressionConstant(this.level)
                        )
                ).getSQL()
        );
        // Insert into the beta binding meta table (binding type: 0 = none, 1 = variable, 2 = constant).
        InsertStatementBasic is = new InsertStatementBasic(this.graph.tableMetaBetaBinding);
        is.setValue(0, this.id);
        // Only the last level's bindings are recorded, because the bindings of earlier levels
        // belong to the ancestor beta nodes.
        for (int i = 0; i < this.bindings[this.level - 1].length; i++) {
            is.setValue(1, i);
            if (this.bindings[this.level - 1][i] == null) {
                is.setValue(2, 0);
                is.setNull(3);
            } else if(this.bindings[this.level - 1][i] instanceof Long) {
                is.setValue(2, 2);
                is.setValue(3, ((Long)(this.bindings[this.level - 1][i])).longValue());
            } else {
                is.setValue(2, 1);
                is.setValue(3, ((Integer)(this.bindings[this.level - 1][i])).intValue());
            }
            stmt.executeUpdate(is.getSQL());
        }
        // Insert into the beta constraint meta table.
        if (this.distinctConstraints.length > 0) {
            is = new InsertStatementBasic(this.graph.tableMetaBetaConstraint);
            is.setValue(0, this.id);
            // Each pair holds two variable IDs whose values must differ.
            for (int[] pair : this.distinctConstraints) {
                is.setValue(1, pair[0]);
                is.setValue(2, pair[1]);
                stmt.executeUpdate(is.getSQL());
            }
        }
    }

    /**
     * Drops the data table (and the delta table if necessary) of the beta node, and de-register itself from the registry of beta nodes.
     * 
     * @param stmt SQL Statement object that keeps the database connection.
     * @throws SQLException Any SQL error.
     */
    @Override
    void cleanUp(Statement stmt) throws SQLException {
        // Drop the data table and delta table if necessary.
        stmt.executeUpdate(this.dataTable.getDropSQL());
        if (this.level > 1) { // No need for the first level, because the delta table is a sub-query directly from the parent alpha data table.
            stmt.executeUpdate(((Table)(this.deltaTable)).getDropSQL());
        }
        // Delete from the beta meta table.
        DeleteStatement ds = new DeleteStatement(this.graph.tableMetaBeta);
        ds.addWhere(
                new SQLExpressionBinary(
                        SQLExpressionBinary.EQUAL, // equals
                        this.graph.tableMetaBeta.getColumn("ID"),
                        new SQLExpressionConstant(this.id)
                )
        );
        stmt.executeUpdate(ds.getSQL());
        // Delete from the beta binding meta table.
        ds = new DeleteStatement(this.graph.tableMetaBetaBinding);
        ds.addWhere(
                new SQLExpressionBinary(
                        SQLExpressionBinary.EQUAL,
                        this.graph.tableMetaBetaBinding.getColumn("ID"),
                        new SQLExpressionConstant(this.id)
                )
        );
        stmt.executeUpdate(ds.getSQL());
        // Delete from the beta constraint meta table.
        ds = new DeleteStatement(this.graph.tableMetaBetaConstraint);
        ds.addWhere(
                new SQLExpressionBinary(
                        SQLExpressionBinary.EQUAL,
                        this.graph.tableMetaBetaConstraint.getColumn("ID"),
                        new SQLExpressionConstant(this.id)
                )
        );
        stmt.executeUpdate(ds.getSQL());
        // De-register from the parent nodes.
        if (this.bParent != null) {
            // removeChild throws if this node is not registered with the parent, so cleanUp must
            // run at most once per node.
            this.bParent.removeChild(this);
        }
        this.aParent.removeChild(this);
    }
    
    /**
     * Checks if the current node can be removed. A node can be removed, if and only if it has no children (beta or production).
     * 
     * @return True if the current node can be removed, and false otherwise.
     */
    @Override
    boolean isRemovable() {
        if (this.bChildren.isEmpty() && this.pChildren.isEmpty()) {
            return true; // No children (beta or production), so this node is a leaf, and can be removed.
        } else {
            return false; // Have children, cannot be removed.
        }
    }
    
    /**
     * Orders beta nodes by descending level, then by ascending ID.
     * 
     * @param o The other beta node.
     */
    @Override
    public int compareTo(Object o) {
        BetaNode b = (BetaNode)o;
        // Deeper nodes sort first, so descendants come before their ancestors, for example when
        // nodes are removed in sorted order.
        if (this.level < b.level) {
            return 1;
        } else if (this.level > b.level) {
            return -1;
        } else {
            return this.id - b.id;
        }
    }
    
    /**
     * Gets the parent alpha node.
     * 
     * @return The parent alpha node.
     */
    AlphaNode getAlphaParent() {
        return this.aParent;
    }
    
    /**
     * Gets the parent beta node.
     * 
     * @return The parent beta node, or null if there is none.
     */
    BetaNode getBetaParent() {
        return this.bParent;
    }
    
    /**
     * Gets the binding of the parent alpha node.
     * 
     * @return The binding of the parent alpha node.
     */
    Object[] getAlphaBinding() {
        return this.bindings[this.level - 1];
    }

    /**
     * Gets the distinct constraints of the beta node.
     * 
     * @return The distinct constraints of the beta node.
     */
    int[][] getDistinctConstraints() {
        return this.distinctConstraints;
    }

    /**
     * Adds a child beta node.
     * 
     * @param bChild The child beta node.
     */
    void addChild(BetaNode bChild) {
        // A HashSet is used, so a beta child can be linked only once. A second add throws instead
        // of being ignored.
        if (!this.bChildren.add(bChild)) {
            throw new SORRuntimeException("Cannot add the same child twice.");
        }
    }

    /**
     * Removes a child beta node.
     * 
     * @param bChild The child beta node.
     */
    void removeChild(BetaNode bChild) {
        if (!this.bChildren.remove(bChild)) {
            throw new SORRuntimeException("The node to be removed is not one of the children nodes.");
        }
    }

    /**
     * Adds a child production node with the given binding.
     * 
     * @param pChild The child production node.
     * @param pBinding The binding of the production node.
     */
    void addChild(ProductionNode pChild, Object[] pBinding) {
        this.addChild(new ProductionLinkKey(this, pBinding, pChild));
    }

    /**
     * Adds a link to a child production node. The same link may be added multiple times, and is counted.
     * 
     * @param key The production link key.
     */
    void addChild(ProductionLinkKey key) {
        if (key.bNode != this) {
            throw new SORRuntimeException("The production link key doesn't match the beta node.");
        }
        if (this.pChildren.containsKey(key)) {
            // Production links are reference counted. Example: two adds and one remove leave the
            // link in place with a count of 1.
            this.pChildren.put(key, this.pChildren.get(key).intValue() + 1);
        } else {
            this.pChildren.put(key, 1);
        }
    }

    /**
     * Removes a child production node with the given binding.
     * 
     * @param pChild The child production node.
     * @param pBinding The binding of the production node.
     */
    void removeChild(ProductionNode pChild, Object[] pBinding) {
        this.removeChild(new ProductionLinkKey(this, pBinding, pChild));
    }

    /**
     * Removes one reference of a link to a child production node.
     * 
     * @param key The production link key.
     */
    void removeChild(ProductionLinkKey key) {
        Integer count = this.pChildren.get(key);
        if (count == null) {
            throw new SORRuntimeException("The node to be removed is not one of the children nodes.");
        }
        if (count.intValue() > 1) {
            this.pChildren.put(key, count.intValue() - 1);
        } else {
            this.pChildren.remove(key);
        }
    }

    private HashSet<BetaNode> bChildren = new HashSet<BetaNode>();
    private HashMap<ProductionLinkKey, Integer> pChildren = new HashMap<ProductionLinkKey, Integer>();
    private int level;
    private BetaNode bParent;
    private AlphaNode aParent;
    private TupleMapping[] tuples;
    private Object[][] bindings;
    private int[][] distinctConstraints;
    private Table dataTable;
    private AbstractTableSingle deltaTable;
    private SQLExpression[][] dataColumns;
    private SQLExpression[][] deltaColumns;
    private Column[] varDataColumns;
    private Column[] varDeltaColumns;
    private Column[] dataGIDColumns;
    private Column[] deltaGIDColumns;
    private int dataSizeOld;
    private int dataSizeNew;
    private int deltaSize;
    private int columnCount;
    private String stmtInsertData;
    private String stmtInsertDeltaAlpha;
    private String stmtInsertDeltaBeta;
    private String stmtUpdateDeltaPlus;
    private String stmtUpdateDeltaMinus;
    
    /**
     * Creates a beta node from the given key.
     * 
     * @param id The ID of the beta node.
     * @param graph The Rete graph which this beta node belongs to.
     * @param key The parent nodes (alpha and optional beta), bindings and distinct constraints.
     */
    BetaNode(int id, ReteGraph graph, BetaNodeKey key) {
        super(id, graph);
        this.bParent = key.bParent;
        this.aParent = key.aParent;
        if (this.bParent != null) {
            this.level = this.bParent.getLevel() + 1;
            // The node registers itself with both parents during construction, so it is visible to
            // their triggers before initDB() has created its tables.
            this.bParent.addChild(this);
        } else {
            this.level = 1;
        }
        this.aParent.addChild(this);
        this.tuples = new TupleMapping[this.level];
        this.bindings = new Object[this.level][];
        if (this.bParent != null) {
            // The tuple and binding arrays of earlier levels are shared with the parent beta node,
            // not copied. Only the new level's bindings are cloned.
            System.arraycopy(this.bParent.tuples, 0, this.tuples, 0, this.level - 1);
            System.arraycopy(this.bParent.bindings, 0, this.bindings, 0, this.level - 1);
        }
        this.tuples[this.level - 1] = this.aParent.getTuple();
        this.bindings[this.level - 1] = key.bindings.clone();
        // This clone is shallow: the inner pair arrays stay shared with the key.
        this.distinctConstraints = key.distinctConstraints.clone();
        ArrayList<Column> vtList = new ArrayList<Column>();
        ArrayList<Column> vdList = new ArrayList<Column>();
        this.dataTable = new Table(graph.getTablePrefix() + "_BA" + id);
        this.deltaTable = new Table(graph.getTablePrefix() + "_BD" + id);
        this.dataColumns = new SQLExpression[this.bindings.length][];
        this.deltaColumns = new SQLExpression[this.bindings.length][];
        for (int i = 0; i < this.level; i++) {
            this.dataColumns[i] = new SQLExpression[this.bindings[i].length];
            this.deltaColumns[i] = new SQLExpression[this.bindings[i].length];
            for (int j = 0; j < this.bindings[i].length; j++) {
                if (this.bindings[i][j] !=  null) {
                    if (this.bindings[i][j] instanceof Long) {
                        this.dataColumns[i][j] = this.deltaColumns[i][j] = new SQLExpressionConstant(((Long)(this.bindings[i][j])).longValue());
                    } else {
                        int vID = ((Integer)(this.bindings[i][j])).intValue();
                        // Variable IDs must first appear in increasing order with no gaps.
                        // Example: bindings [[0,1],[1,2]] are accepted, while [[0,2]] throws at 2.
                        if (vID > vtList.size()) {
                            throw new SORRuntimeException("Inconsistent detected in binding definitions.");
                        }
                        // Each variable gets one V column in each table. Its datatype is taken
                        // from the element where the variable first appears.
                        if (vID == vtList.size()) {
                            vtList.add(new Column((Table)(this.dataTable), "V" + vID, this.tuples[i].getDatatypes()[j], false));
                            vdList.add(new Column((Table)(this.deltaTable), "V" + vID, this.tuples[i].getDatatypes()[j], false));
                            this.dataTable.addColumn(vtList.get(vID));
                            ((Table)(this.deltaTable)).addColumn(vdList.get(vID));
                        }
                        this.dataColumns[i][j] = vtList.get(vID);
                        this.deltaColumns[i][j] = vdList.get(vID);
                    }
                }
            }
        }
        this.varDataColumns = vtList.toArray(new Column[vtList.size()]);
        this.varDeltaColumns = vdList.toArray(new Column[vdList.size()]);
        this.dataGIDColumns = new Column[this.level];
        this.deltaGIDColumns = new Column[this.level];
        for (int i = 0; i < this.level; i++) {
            this.dataGIDColumns[i] = new Column((Table)(this.dataTable), "G" + i, DatatypeFactory.createBigInt(), false);
            this.deltaGIDColumns[i] = new Column((Table)(this.deltaTable), "G" + i, DatatypeFactory.createBigInt(), false);
            this.dataTable.addColumn(this.dataGIDColumns[i]);
            ((Table)(this.deltaTable)).addColumn(this.deltaGIDColumns[i]);
        }
        ((Table)(this.deltaTable)).setPrimaryKey((Column[])((Table)(this.deltaTable)).getColumns().toArray(new Column[0]));
        // This is computed from the data-table lists, which match the delta table's columns one
        // for one.
        this.columnCount = this.varDataColumns.length + this.dataGIDColumns.length;
        ArrayList<Column> vList1 = new ArrayList<Column>();
        ArrayList<Column> vList2 = new ArrayList<Column>();
        ArrayList<Column> vList3 = new ArrayList<Column>();
        boolean[] vUsed = new boolean[this.varDataColumns.length];
        // s1 joins both parent data tables to fill the initial data. s2 joins the parent beta data
        // with the alpha delta for alpha changes. s3 joins the parent beta delta with the alpha
        // data for beta changes.
        SelectStatementBasic s1 = new SelectStatementBasic();
        SelectStatementBasic s2 = new SelectStatementBasic();
        SelectStatementBasic s3 = new SelectStatementBasic();
        if (this.level > 1) {
            s1.addFrom(this.bParent.getTable(false));
            s2.addFrom(this.bParent.getTable(false));
            s3.addFrom(this.bParent.getTable(true));
        }
        s1.addFrom(this.aParent.getTable(false));
        s2.addFrom(this.aParent.getTable(true));
        s3.addFrom(this.aParent.getTable(false));
        for (int i = 0; i < this.level; i++) {
            for (int j = 0; j < this.bindings[i].length; j++) {
                if (this.bindings[i][j] !=  null) {
                    if (this.bindings[i][j] instanceof Integer) {
                        int vID = ((Integer)(this.bindings[i][j])).intValue();
                        if (vID == vList1.size()) { // The first appearance of this variable.
                            // A variable first seen in an earlier level takes its value from the
                            // parent beta node's variable column. One first seen at the last level
                            // takes its value from the alpha element at position j.
                            if (i < this.level - 1) {
                                vList1.add(this.bParent.getVariableColumn(false, vID));
                                vList2.add(this.bParent.getVariableColumn(false, vID));
                                vList3.add(this.bParent.getVariableColumn(true, vID));
                            } else {
                                vList1.add((Column)this.aParent.getColumn(false, j));
                                vList2.add((Column)this.aParent.getColumn(true, j));
                                vList3.add((Column)this.aParent.getColumn(false, j));
                            }
                            s1.addResult(vList1.get(vID), "V" + vID);
                            s2.addResult(vList2.get(vID), "V" + vID);
                            s3.addResult(vList3.get(vID), "V" + vID);
                        } else { // Other appearances of this variable.
                            // An equality is added only for the first repeat, at the last level,
                            // of a variable defined by the parent beta node. Later repeats within
                            // the same alpha tuple add no further conditions.
                            if (i == this.level - 1 && this.bParent != null && vList1.get(vID).getTable() == this.bParent.getTable(false) && !vUsed[vID]) {
                                vUsed[vID] = true; // Only add the condition if it is an item in the parent beta node's data table, and there is no other definition of its value (which means no condition has been generated).
                                s1.addWhere(
                                        new SQLExpressionBinary(
                                                SQLExpressionBinary.EQUAL, // equals
                                                this.aParent.getColumn(false, j),
                                                vList1.get(vID)
                                                )
                                );
                                s2.addWhere(
                                        new SQLExpressionBinary(
                                                SQLExpressionBinary.EQUAL,
                                                this.aParent.getColumn(true, j),
                                                vList2.get(vID)
                                                )
                                );
                                s3.addWhere(
                                        new SQLExpressionBinary(
                                                SQLExpressionBinary.EQUAL,
                                                this.aParent.getColumn(false, j),
                                                vList3.get(vID)
                                                )
                                );                                
                            }
                        }
                    }
                }
            }
        }
        // The graph ID columns G0 to G(level-2) come from the parent beta node, and the last one
        // comes from the alpha node. Example: at level 3 the alpha ID becomes G2.
        for (int i = 0; i < this.level - 1; i++) {
            s1.addResult(this.bParent.getGraphIDColumn(false, i), "G" + i);
            s2.addResult(this.bParent.getGraphIDColumn(false, i), "G" + i);
            s3.addResult(this.bParent.getGraphIDColumn(true, i), "G" + i);
        }
        s1.addResult(this.aParent.getGraphIDColumn(false), "G" + (this.level - 1));
        s2.addResult(this.aParent.getGraphIDColumn(true), "G" + (this.level - 1));
        s3.addResult(this.aParent.getGraphIDColumn(false), "G" + (this.level - 1));
        // The constraint entries index vList1 to vList3 by variable ID, so both IDs must be below
        // the number of variables.
        for (int i = 0; i < this.distinctConstraints.length; i++) {
            s1.addWhere(new SQLExpressionBinary(
                    SQLExpressionBinary.NOT_EQUAL, // not equals
                    vList1.get(this.distinctConstraints[i][0]),
                    vList1.get(this.distinctConstraints[i][1])
                    ));
            s2.addWhere(new SQLExpressionBinary(
                    SQLExpressionBinary.NOT_EQUAL,
                    vList2.get(this.distinctConstraints[i][0]),
                    vList2.get(this.distinctConstraints[i][1])
                    ));
            s3.addWhere(new SQLExpressionBinary(
                    SQLExpressionBinary.NOT_EQUAL,
                    vList3.get(this.distinctConstraints[i][0]),
                    vList3.get(this.distinctConstraints[i][1])
                    ));
        }
        // The result order is V columns in ID order, then G columns, which matches the order in
        // which the data table's columns were added.
        this.stmtInsertData = (new InsertStatementSubQuery(this.dataTable, s1)).getSQL();
        // At level 1, stmtInsertDeltaAlpha and stmtInsertDeltaBeta stay null. They are used only
        // by nodes at level 2 and deeper.
        if (this.level <= 1) {
            // If there is only one element in the tuple, we won't have delta tables. But we create delta table for implementation simplicity.
            this.deltaTable = new TableSubQuery(graph.getTablePrefix() + "_BD" + id, s2);
            for (int i = 0; i < this.varDeltaColumns.length; i++) {
                // The variable delta columns are pointed at the view's columns, because the
                // physical delta table built above is discarded here.
                this.varDeltaColumns[i] = this.deltaTable.getColumn(this.varDeltaColumns[i].getName());
            }
            for (int i = 0; i < this.bindings[0].length; i++) {
                if (this.bindings[0][i] !=  null) {
                    if (this.bindings[0][i] instanceof Integer) {
                        // Constant bindings keep their shared constant expression and need no
                        // remapping.
                        this.deltaColumns[0][i] = this.varDeltaColumns[((Integer)(this.bindings[0][i])).intValue()];
                    }
                }
            }
            this.deltaGIDColumns[0] = this.deltaTable.getColumn("G" + 0);
        } else {
            this.stmtInsertDeltaAlpha = (new InsertStatementSubQuery((Table)(this.deltaTable), s2)).getSQL();
            this.stmtInsertDeltaBeta = (new InsertStatementSubQuery((Table)(this.deltaTable), s3)).getSQL();
        }
        s1 = new SelectStatementBasic();
        s2 = new SelectStatementBasic();
        s1.addFrom(this.deltaTable);
        s2.addFrom(this.deltaTable);
        // Only the existence of a row matters for the EXISTS below, so a constant is selected.
        s2.addResult(new SQLExpressionConstant(0), "dummy");
        for (int i = 0; i < this.varDeltaColumns.length; i++) {
            s1.addResult(this.varDeltaColumns[i]);
            // The subquery is correlated on every V and G column, so a data row is deleted only if
            // it equals some delta row in all of its columns.
            s2.addWhere(new SQLExpressionBinary(
                    SQLExpressionBinary.EQUAL,
                    this.varDeltaColumns[i],
                    this.varDataColumns[i]
                    ));
        }
        for (int i = 0; i < this.level; i++) {
            s1.addResult(this.deltaGIDColumns[i]);
            s2.addWhere(new SQLExpressionBinary(
                    SQLExpressionBinary.EQUAL,
                    this.deltaGIDColumns[i],
                    this.dataGIDColumns[i]
                    ));
        }
        this.stmtUpdateDeltaPlus = (new InsertStatementSubQuery(this.dataTable, s1)).getSQL();
        this.stmtUpdateDeltaMinus = (
                new DeleteStatement(this.dataTable))
                .addWhere(new SQLExpressionExists(s2)
        ).getSQL();
    }
    
}
