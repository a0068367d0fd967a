/*
 * Benchmarks incremental maintenance of a Rete rule network over database tables. main loads the
 * database configuration, builds tables, tuples and a graph through DummyDAO, and registers one
 * rule per intersection class. It then samples about 3% of the live relationship rows as a delta.
 * The delta is closed by version, withdrawn from the graph, reinserted under a new transaction and
 * added back, with each phase timed. The static dao field is shared by every other method and is
 * set only in main. The copy methods bulk-load the DAO tables from source tables whose names end
 * in the given kb number.
 */
package com.ibm.iodt.sor.rete;

import com.ibm.iodt.sor.db.sql.Column;
import com.ibm.iodt.sor.db.sql.DatatypeFactory;
import com.ibm.iodt.sor.db.sql.DeleteStatement;
import com.ibm.iodt.sor.db.sql.InsertStatementSubQuery;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.db.sql.SQLUtils;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.db.sql.TableCollection;
import com.ibm.iodt.sor.utils.Config;

import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class ReteTest2 {

    /**
     * Shared DAO whose tables and tuple mappings all static methods read; it stays null until main
     * assigns it, so calling informUpdateIntersection or a copy method earlier throws a
     * NullPointerException.
     */
    protected static DummyDAO dao = null;
    /**
     * Unseeded, so each run samples a different delta and reports a different size.
     */
    public static Random random = new java.util.Random();

    public static void main(String[] args) throws Exception {
        Config.setConfigFile(new FileInputStream("configuration/sor-db2.cfg"));
        Connection conn = Config.getConnection();
        Statement stmt = conn.createStatement();
        // Auto-commit is off so that adding all intersection rules to the graph is committed as
        // one transaction below.
        conn.setAutoCommit(false);

        dao = new DummyDAO(5);
        dao.initTableCollection();
        dao.initTuples();

        // Rules are added to this graph before activate is called further down.
        ReteGraph rete = dao.createReteGraph("RETE1", new long[] { 0, 1 }, 1);

        informUpdateIntersection(rete, conn);

        conn.commit();
        conn.setAutoCommit(true);

        TupleMapping relIndUser1 = new TupleMapping("relationshipIndUser1", dao.tableRelationshipIndividual, new String[] { "subjectid", "predicateid", "objectid" }, new String[] { "subjectid", "predicateid", "objectid" }).setInputGraphIDs(2).setOutputGraphID(2);
        TupleMapping relIndUser2 = new TupleMapping("relationshipIndUser2", dao.tableRelationshipIndividual, new String[] { "subjectid", "predicateid", "objectid" }, new String[] { "subjectid", "predicateid", "objectid" }).setInputGraphIDs(3).setOutputGraphID(3);
        TupleMapping relLitUser1 = new TupleMapping("relationshipLitUser1", dao.tableRelationshipLiteral, new String[] { "subjectid", "predicateid", "objectid" }, new String[] { "subjectid", "predicateid", "objectid" }).setInputGraphIDs(2).setOutputGraphID(2);
        TupleMapping typeOfUser1 = new TupleMapping("typeOfUser1", dao.tableTypeOf, new String[] { "individualid", "classid" }, new String[] { "individualid", "classid" }).setInputGraphIDs(2).setOutputGraphID(2);

        long pIDTakesCourse = 26000094;
        long pIDIsAdvicedBy = 26000074;
        long pIDCrazy = 26000077;
        long pIDNew1 = 30000000;
        long pIDNew2 = 30000001;

        // In these rules the strings are variables and the longs are constant predicate ids;
        // rule1_2 repeats X in both left-hand tuples and builds its result from Y and Z, one taken
        // from each.
        ProductionRule rule1_1 = new ProductionRule("rule1_1");
        rule1_1.addLHSTuple(dao.tupleRelationshipIndividual, "X", pIDTakesCourse, "Y");
        rule1_1.setRHSTuple(relIndUser1, "X", pIDNew1, "Y");

        ProductionRule rule1_2 = new ProductionRule("rule1_2");
        rule1_2.addLHSTuple(relIndUser1, "X", pIDNew1, "Y");
        rule1_2.addLHSTuple(dao.tupleRelationshipIndividual, "X", pIDIsAdvicedBy, "Z");
        rule1_2.setRHSTuple(relIndUser1, "Y", pIDNew2, "Z");

        ProductionRule rule2_1 = new ProductionRule("rule2_1");
        rule2_1.addLHSTuple(dao.tupleRelationshipIndividual, "X", pIDIsAdvicedBy, "Y");
        rule2_1.setRHSTuple(relIndUser2, "X", pIDNew1, "Y");

        ProductionRule rule2_2 = new ProductionRule("rule2_2");
        rule2_2.addLHSTuple(dao.tupleRelationshipIndividual, "X", pIDTakesCourse, "Y");
        rule2_2.addLHSTuple(relIndUser2, "X", pIDNew1, "Z");
        rule2_2.setRHSTuple(relIndUser2, "Y", pIDNew2, "Z");

        rete.activate(conn);

        // Four non-null BIGINT columns in the same order as the sample query and the later
        // sub-selects. Dropping and recreating the table, then deleting from it, makes each run
        // start from an empty delta.
        Table relDelta = new Table("relinddelta").addColumn("subjectid", DatatypeFactory.createBigInt(), false).addColumn("predicateid", DatatypeFactory.createBigInt(), false).addColumn("objectid", DatatypeFactory.createBigInt(), false).addColumn("graphid", DatatypeFactory.createBigInt(), false);
        TableCollection deltaTables = new TableCollection().addTable(relDelta);
        deltaTables.dropTables(stmt, true);
        deltaTables.createTables(stmt);
        stmt.executeUpdate(new DeleteStatement(relDelta).getSQL());

        // randomly pick about 3% of the current relations as delta
        ArrayList<long[]> rList = new ArrayList<long[]>();
        // Reads only live rows (hend IS NULL) in graph 0, so the delta never contains rows that
        // are already closed or that belong to the user graphs 2 and 3.
        ResultSet rs = stmt.executeQuery(new SelectStatementBasic().addFrom(dao.tableRelationshipIndividual).addResult(dao.tableRelationshipIndividual.getColumn("subjectid")).addResult(dao.tableRelationshipIndividual.getColumn("predicateid")).addResult(dao.tableRelationshipIndividual.getColumn("objectid")).addResult(dao.tableRelationshipIndividual.getColumn("graphid")).addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, dao.tableRelationshipIndividual.getColumn("hend"))).addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, dao.tableRelationshipIndividual.getColumn("graphid"), new SQLExpressionConstant(0))).getSQL());
        while (rs.next()) {
            // Each row is kept independently with probability 0.03, so 10,000 live rows give about
            // 300 in expectation; the count varies per run and can be zero, in which case every
            // later phase works on an empty delta.
            if (random.nextDouble() < 0.03) {
                rList.add(new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4) });
            }
        }
        rs.close();
        System.out.println("Selected " + rList.size() + " relations for delta.");
        // fill the delta table
        long time3 = System.currentTimeMillis();
        conn.setAutoCommit(false);
        // One literal INSERT per sampled row, all committed together at the end of the loop.
        for (long[] rel : rList) {
            stmt.executeUpdate("INSERT INTO relinddelta VALUES (" + rel[0] + ", " + rel[1] + ", " + rel[2] + ", " + rel[3] + ")");
        }
        conn.commit();
        conn.setAutoCommit(true);
        long time4 = System.currentTimeMillis();
        System.out.println("----------Insert delta: " + (time4 - time3) / 1000.0);

        // getNewTransaction
        long transaction = System.currentTimeMillis();
        System.out.println("----------Fetch transaction number: " + transaction);
        dao.setReteGraphOutputTransaction(rete, transaction);
        time3 = System.currentTimeMillis(); // start to evaluate
        // delete from relational table
        stmt.executeUpdate("UPDATE " + dao.tableRelationshipIndividual.getName() + " r0 SET " + "hend" + "=" + transaction + " WHERE EXISTS (SELECT * FROM relinddelta r1 WHERE r0." + "subjectid" + "=r1." + "subjectid" + " AND r0." + "predicateid" + "=r1." + "predicateid" + " AND r0." + "objectid" + "=r1." + "objectid" + " AND r0." + "graphid" + "=r1." + "graphid" + " AND r0." + "hend" + " IS NULL)");
        time4 = System.currentTimeMillis();
        System.out.println("----------Delete relations: " + (time4 - time3) / 1000.0);

        // minus deleted tuples
        time3 = System.currentTimeMillis(); // start to evaluate
        // The same four columns in tuple order are passed to the graph, so conclusions derived
        // from the closed rows are withdrawn.
        rete.removeElements(dao.tupleRelationshipIndividual, new SelectStatementBasic().addFrom(relDelta).addResult(relDelta.getColumn("subjectid")).addResult(relDelta.getColumn("predicateid")).addResult(relDelta.getColumn("objectid")).addResult(relDelta.getColumn("graphid")), conn);
        time4 = System.currentTimeMillis();
        System.out.println("----------Minus inference: " + (time4 - time3) / 1000.0);

        // getNewTransaction
        transaction = System.currentTimeMillis();
        System.out.println("----------Fetch transaction number: " + transaction);
        dao.setReteGraphOutputTransaction(rete, transaction);
        // The insert below reopens each delta row as a new version with columns subject,
        // predicate, object, hstart set to the new transaction, hend NULL, and graphid copied from
        // the delta.
        time3 = System.currentTimeMillis(); // start to evaluate
        // insert into relational table
        stmt.executeUpdate(new InsertStatementSubQuery(dao.tableRelationshipIndividual, new SelectStatementBasic().addFrom(relDelta)//
                .addResult(relDelta.getColumn("subjectid"))//
                .addResult(relDelta.getColumn("predicateid"))//
                .addResult(relDelta.getColumn("objectid"))//
                .addResult(new SQLExpressionConstant(transaction), "hstart")
                .addResult(new SQLExpressionNull(1), "hend")//
                .addResult(relDelta.getColumn("graphid")))//
                .getSQL());
        time4 = System.currentTimeMillis();
        System.out.println("----------Insert relations: " + (time4 - time3) / 1000.0);

        // plus new facts
        time3 = System.currentTimeMillis(); // start to evaluate
        // Runs only after the insert, so the graph sees the reinserted facts already present in
        // the base table.
        rete.addElements(dao.tupleRelationshipIndividual, new SelectStatementBasic().addFrom(relDelta).addResult(relDelta.getColumn("subjectid")).addResult(relDelta.getColumn("predicateid")).addResult(relDelta.getColumn("objectid")).addResult(relDelta.getColumn("graphid")), conn);
        long time2 = System.currentTimeMillis();
        System.out.println("----------Plus inference: " + (time2 - time3) / 1000.0);

        conn.close();
    }

    /**
     * Refreshes statistics for the tuple's table when it is a plain Table. If the graph is active,
     * it then feeds every graph-0 row of that table to addElements, projected onto the tuple's
     * columns.
     */
    public static void informUpdate(ReteGraph rete, TupleMapping tuple, Connection conn) throws SQLException {
        if (tuple.getTable() instanceof Table) { // update statistics of the table that may have changed
            Statement stmt = conn.createStatement();
            SQLUtils.collectStatistics(conn.getMetaData().getUserName(), (Table) tuple.getTable(), stmt);
            stmt.close();
        }
        // Statistics are still collected for an inactive graph, because that step comes before
        // this check.
        if (!rete.isActivated())
            return;// it is not activated, ignore the update for now

        SelectStatementBasic s = new SelectStatementBasic();
        s.addFrom(tuple.getTable());
        for (Column column : tuple.getColumns()) {
            s.addResult(column);
        }
        // now the result table is {attr1,attr2,...,attrN}
        s.addResult(new SQLExpressionConstant(0), "graphid");
        s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tuple.getTable().getColumn("graphid"), new SQLExpressionConstant(0)));
        rete.addElements(tuple, s, conn);
    }

    /**
     * Reads intersection members for graph-0 classes, groups them by class id and adds one rule
     * per class. Each rule has a typeOf(X, member) pattern on its left for every member and
     * typeOf(X, class id) on its right.
     */
    public static void informUpdateIntersection(ReteGraph rete, Connection conn) throws SQLException {
        Statement stmt = conn.createStatement();
        // Ordering by id and then memberid keeps the rows of one class together, which the
        // grouping loop below depends on.
        ResultSet rs = stmt.executeQuery("SELECT " + dao.tableIntersection.getName() + "." + "id" + ", " + "memberid" + " FROM " + dao.tableIntersection.getName() + ", " + dao.tableClass.getName() + " WHERE " + dao.tableIntersection.getName() + "." + "id" + "=" + dao.tableClass.getName() + "." + "id" + " AND " + "graphid" + "=0 ORDER BY " + dao.tableIntersection.getName() + "." + "id" + ", " + dao.tableIntersection.getName() + "." + "memberid");
        // -1 marks that no group has started yet.
        long oldID = -1;
        ArrayList<Long> idList = null;
        ArrayList<ArrayList<Long>> lhsID = new ArrayList<ArrayList<Long>>();
        ArrayList<Long> rhsID = new ArrayList<Long>();
        while (rs.next()) {
            long id = rs.getLong(1);
            long memberID = rs.getLong(2);
            // A change of id closes the previous group. For example, rows (7,1), (7,2), (9,3)
            // yield lhsID [[1,2],[3]] and rhsID [7,9], and the last group is flushed after the
            // loop.
            if (id != oldID) {
                if (oldID != -1) {
                    lhsID.add(idList);
                    rhsID.add(oldID);
                }
                oldID = id;
                idList = new ArrayList<Long>();
            }
            idList.add(memberID);
        }
        // Flushes the final group; an empty result leaves both lists empty, and no rules are
        // added.
        if (oldID != -1) {
            lhsID.add(idList);
            rhsID.add(oldID);
        }
        rs.close();
        stmt.close();

        // optimize reorders only the inner member lists in place, so lhsID and rhsID stay aligned
        // by index.
        ArrayList<Integer> posList = new ArrayList<Integer>(lhsID.size());
        for (int i = 0; i < lhsID.size(); i++) {
            posList.add(i);
        }
        // reorder the members so that common prefixes come first
        optimize(lhsID, posList, 0);
        for (int i = 0; i < lhsID.size(); i++) {
            idList = lhsID.get(i);
            long id = rhsID.get(i);
            ProductionRule rule = new ProductionRule("Intersection" + id);
            for (long memberID : idList) {
                // Patterns are added in the optimized member order, so rules that share members
                // begin with the same patterns.
                rule.addLHSTuple(dao.tupleTypeOf, "X", memberID);
            }
            rule.setRHSTuple(dao.tupleTypeOf, "X", id);
            rete.addProductionRule(rule, conn);
        }
    }

    /**
     * Counts how often each id occurs at positions from level onward across the selected lists,
     * and takes the most frequent one. That id is swapped to position level in every list
     * containing it. The method then recurses at level+1 on those lists and at the same level on
     * the rest. For example, [1,2,3], [2,3,4], [2,5] become [2,3,1], [2,3,4], [2,5].
     */
    private static void optimize(ArrayList<ArrayList<Long>> idList, ArrayList<Integer> posList, int level) {
        if (posList.size() <= 1)
            return; // no need for optimization
        HashMap<Long, Integer> idCount = new HashMap<Long, Integer>();
        Long maxID = null;
        int maxCount = 0;
        for (Integer pos : posList) {
            ArrayList<Long> idSet = idList.get(pos);
            // count the intersection
            for (int i = level; i < idSet.size(); i++) {
                Long id = idSet.get(i);
                Integer count = idCount.get(id);
                if (count != null) {
                    idCount.put(id, count + 1);
                    // maxCount changes only when an id is seen again, and a tie keeps the first id
                    // to reach that count. If every id occurs once, maxCount stays 0 and the
                    // method returns.
                    if (count + 1 > maxCount) {
                        maxCount = count + 1;
                        maxID = id;
                    }
                }
                else {
                    idCount.put(id, 1);
                }
            }
        }
        // Recursion ends here: maxID occurs in at least one list, so the negative branch gets
        // strictly fewer lists, and the positive branch raises level until no ids remain to count.
        if (maxCount < 2)
            return; // not much to optimize
        ArrayList<Integer> posListPositive = new ArrayList<Integer>();
        ArrayList<Integer> posListNegative = new ArrayList<Integer>();
        for (Integer pos : posList) {
            ArrayList<Long> idSet = idList.get(pos);
            // The search starts at level, so the prefix fixed by earlier levels is not touched;
            // the index is relative to that start, so level+index is the absolute position.
            int index = idSet.subList(level, idSet.size()).indexOf(maxID);
            if (index == -1) {// did not find it
                posListNegative.add(pos);
            }
            else {
                // swap
                idSet.set(level + index, idSet.get(level));
                idSet.set(level, maxID);
                posListPositive.add(pos);
            }
        }
        optimize(idList, posListPositive, level + 1);
        optimize(idList, posListNegative, level);
    }

    /**
     * Each copy method reads from a source table named from a base name plus kb (for kb 3,
     * property3) and inserts without a column list, so the select order must match the target
     * table's column order. NULLIF(0,0) supplies a SQL NULL. This method keeps rows whose type
     * modulo 4 is at least 2: type 6 gives 2 and is copied, type 5 gives 1 and is not.
     */
    public static void copySymmetricProperty(int kb, Statement stmt) throws SQLException {
        stmt.executeUpdate("INSERT INTO " + dao.tableSymmetricProperty.getName() + " SELECT id, 100, NULLIF(0,0), 0 FROM property" + kb + " WHERE " + SQLUtils.getModExpression("type", String.valueOf(4)) + ">=" + 2);
    }

    public static void copyTransitiveProperty(int kb, Statement stmt) throws SQLException {
        // Keeps rows whose type modulo 2 is 1, that is odd types.
        stmt.executeUpdate("INSERT INTO " + dao.tableTransitiveProperty.getName() + " SELECT id, 100, NULLIF(0,0), 0 FROM property" + kb + " WHERE " + SQLUtils.getModExpression("type", String.valueOf(2)) + ">=" + 1);
    }

    public static void copyFunctionalProperty(int kb, Statement stmt) throws SQLException {
        // Keeps rows whose type modulo 8 is 4 to 7.
        stmt.executeUpdate("INSERT INTO " + dao.tableFunctionalProperty.getName() + " SELECT id, 100, NULLIF(0,0), 0 FROM property" + kb + " WHERE " + SQLUtils.getModExpression("type", String.valueOf(8)) + ">=" + 4);
    }

    public static void copyInverseFunctionalProperty(int kb, Statement stmt) throws SQLException {
        // Keeps rows whose type modulo 16 is 8 to 15.
        stmt.executeUpdate("INSERT INTO " + dao.tableInverseFunctionalProperty.getName() + " SELECT id, 100, NULLIF(0,0), 0 FROM property" + kb + " WHERE " + SQLUtils.getModExpression("type", String.valueOf(16)) + ">=" + 8);
    }

    public static void copySubPropertyOf(int kb, Statement stmt) throws SQLException {
        // Self-links where subid equals superid are not copied.
        stmt.executeUpdate("INSERT INTO " + dao.tableSubPropertyOf.getName() + " SELECT subid, superid, 100, NULLIF(0,0), 0 FROM subpropertyof" + kb + " WHERE subid <> superid");
    }

    public static void copySubClassOf(int kb, Statement stmt) throws SQLException {
        // Carries one more constant column than the subproperty copy, so its target table has one
        // more column.
        stmt.executeUpdate("INSERT INTO " + dao.tableSubClassOf.getName() + " SELECT subid, superid, 0, 100, NULLIF(0,0), 0 FROM subclassof" + kb + " WHERE subid <> superid");
    }

    public static void copyInversePropertyOf(int kb, Statement stmt) throws SQLException {
        stmt.executeUpdate("INSERT INTO " + dao.tableInversePropertyOf.getName() + " SELECT propertyid1, propertyid2, 100, NULLIF(0,0), 0 " + "FROM inversepropertyof" + kb);
    }

    public static void copyDomain(int kb, Statement stmt) throws SQLException {
        stmt.executeUpdate("INSERT INTO " + dao.tableDomain.getName() + " SELECT propertyid, classid, 100, NULLIF(0,0), 0 FROM domain" + kb);
    }

    public static void copyRange(int kb, Statement stmt) throws SQLException {
        stmt.executeUpdate("INSERT INTO " + dao.tableRange.getName() + " SELECT propertyid, classid, 100, NULLIF(0,0), 0 FROM range" + kb);
    }

    public static void copySameIndividual(int kb, Statement stmt) throws SQLException {
        // Copies only rows with inferred=0 and skips pairs that link an individual to itself.
        stmt.executeUpdate("INSERT INTO " + dao.tableSameIndividual.getName() + " SELECT individualid1, individualid2, 100, NULLIF(0,0), 0 " + "FROM sameindividual" + kb + " WHERE individualid1 <> individualid2 AND inferred=0");
    }

    public static void copyTypeOf(int kb, Statement stmt) throws SQLException {
        // The inferred=0 filter copies asserted rows only, leaving inferred ones out.
        stmt.executeUpdate("INSERT INTO " + dao.tableTypeOf.getName() + " SELECT individualid, classid, 100, NULLIF(0,0), 0 " + "FROM typeof" + kb + " WHERE inferred=0");
    }

    public static void copyRelationshipIndividual(int kb, Statement stmt) throws SQLException {
        stmt.executeUpdate("INSERT INTO " + dao.tableRelationshipIndividual.getName() + " SELECT subjectid, predicateid, objectid, 100, NULLIF(0,0), 0 " + "FROM relationshipind" + kb + " WHERE inferred=0");
    }

    public static void copyRelationshipLiteral(int kb, Statement stmt) throws SQLException {
        stmt.executeUpdate("INSERT INTO " + dao.tableRelationshipLiteral.getName() + " SELECT subjectid, predicateid, objectid, 100, NULLIF(0,0), 0 " + "FROM relationshiplit" + kb + " WHERE inferred=0");
    }

    public static void copyAllValuesFrom(int kb, Statement stmt) throws SQLException {
        // Each restriction id is also registered in the class table with the same trailing
        // constants.
        stmt.executeUpdate("INSERT INTO " + dao.tableAllValuesFrom.getName() + " SELECT id, propertyid, targetid FROM allvaluesfrom" + kb);
        stmt.executeUpdate("INSERT INTO " + dao.tableClass.getName() + " SELECT id, 100, NULLIF(0,0), 0 FROM allvaluesfrom" + kb);
    }

    public static void copySomeValuesFrom(int kb, Statement stmt) throws SQLException {
        stmt.executeUpdate("INSERT INTO " + dao.tableSomeValuesFrom.getName() + " SELECT id, propertyid, targetid FROM somevaluesfrom" + kb);
        stmt.executeUpdate("INSERT INTO " + dao.tableClass.getName() + " SELECT id, 100, NULLIF(0,0), 0 FROM somevaluesfrom" + kb);
    }

    public static void copyHasValueIndividual(int kb, Statement stmt) throws SQLException {
        // Rows with a positive targetid go here; copyHasValueLiteral takes the negative ones, and
        // a targetid of 0 is copied by neither.
        stmt.executeUpdate("INSERT INTO " + dao.tableHasValue.getName() + " SELECT id, propertyid, targetid FROM hasvalue" + kb + " WHERE targetid>0");
        stmt.executeUpdate("INSERT INTO " + dao.tableClass.getName() + " SELECT id, 100, NULLIF(0,0), 0 FROM hasvalue" + kb + " WHERE targetid>0");
    }

    public static void copyHasValueLiteral(int kb, Statement stmt) throws SQLException {
        stmt.executeUpdate("INSERT INTO " + dao.tableHasValue.getName() + " SELECT id, propertyid, targetid FROM hasvalue" + kb + " WHERE targetid<0");
        stmt.executeUpdate("INSERT INTO " + dao.tableClass.getName() + " SELECT id, 100, NULLIF(0,0), 0 FROM hasvalue" + kb + " WHERE targetid<0");
    }

    public static void copyMinCardinality(int kb, Statement stmt) throws SQLException {
        stmt.executeUpdate("INSERT INTO " + dao.tableMinCardinality.getName() + " SELECT id, propertyid, cardinality FROM mincardinality" + kb);
        stmt.executeUpdate("INSERT INTO " + dao.tableClass.getName() + " SELECT id, 100, NULLIF(0,0), 0 FROM mincardinality" + kb);
    }

    public static void copyMaxCardinality(int kb, Statement stmt) throws SQLException {
        stmt.executeUpdate("INSERT INTO " + dao.tableMaxCardinality.getName() + " SELECT id, propertyid, cardinality FROM maxcardinality" + kb);
        stmt.executeUpdate("INSERT INTO " + dao.tableClass.getName() + " SELECT id, 100, NULLIF(0,0), 0 FROM maxcardinality" + kb);
    }

    public static void copyCardinality(int kb, Statement stmt) throws SQLException {
        stmt.executeUpdate("INSERT INTO " + dao.tableCardinality.getName() + " SELECT id, propertyid, cardinality FROM cardinality" + kb);
        stmt.executeUpdate("INSERT INTO " + dao.tableClass.getName() + " SELECT id, 100, NULLIF(0,0), 0 FROM cardinality" + kb);
    }

    public static void copyIntersection(int kb, Statement stmt) throws SQLException {
        // The class copy uses DISTINCT because an intersection id occurs once per member; the
        // other class copies have no DISTINCT.
        stmt.executeUpdate("INSERT INTO " + dao.tableIntersection.getName() + " SELECT id, memberid FROM intersection" + kb);
        stmt.executeUpdate("INSERT INTO " + dao.tableClass.getName() + " SELECT DISTINCT id, 100, NULLIF(0,0), 0 FROM intersection" + kb);
    }
}
