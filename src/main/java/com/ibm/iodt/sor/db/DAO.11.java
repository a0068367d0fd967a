package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.db.sql.AbstractTableSingle;
import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.element.AtomicConcept;
import com.ibm.iodt.sor.element.Concept;
import com.ibm.iodt.sor.element.Datatype;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Individual;
import com.ibm.iodt.sor.element.Literal;
import com.ibm.iodt.sor.element.Ontology;
import com.ibm.iodt.sor.element.Property;
import com.ibm.iodt.sor.rete.ReteGraph;
import com.ibm.iodt.sor.rete.TupleMapping;
import com.ibm.iodt.sor.rule.RuleIndex;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Transactional DAO that forwards changes held in the temp tables to every registered rete graph
 * and, on rollback, repairs the lookup caches from those temp tables before rolling each table
 * back.
 */
public class DAO extends QueryDAOAdapter implements RuleIndex{

	/* lock to hold off any concurrent operation (write-write or reading) */
	private ReentrantLock transactionLock=new ReentrantLock();
	/*
	 * indicate that there is started transaction which is not committed yet
	 */
	protected boolean isInTransaction=false;
	/*
	 * indicate a batch operation; on rollback of a batch the duplicates are
	 * cleared from the temporary tables first
	 */
	protected boolean isBatch=false;
	/* helper to drive the rete graphs */
	protected ReteGraphUtil reteGraphUtil;
	/* the rete graphs to be informed about changes */
	protected HashMap<String, ReteGraph> reteMap=new HashMap<>();

	/**
	 * Insert the changed elements to reasoner;
	 */

	private synchronized void informElementsInTempTable(TupleMapping tuple,
			AbstractTransactionTable table, String[] columns)
			throws SQLException {
		// wait for lock to finish current operation;
		queryLock();
		// if without reasoning, then no need to insert elements to reasoner
		if (!Config.withReasoning())
			return;

		// if with reasoning, then insert the elements from temp tables to
		// reasoner;
		for (ReteGraph rete : reteMap.values()) {
			// inform to build an index for elements belongs to this transaction
			reteGraphUtil.setReteGraphOutputTransaction(rete,
					getSystemTime());
			// clone the array; we must clone it as we want to copy the initial
			// state; while the object array is changing due to operation of
			// reteditem operation;
			long[] tmpGIDs = rete.getInputGraphIDs();
			// Both the add query and the remove query are built from this copy, and the remove
			// query is built after addElements has run, so both see the same graph set even if the
			// rete's input graph ids change meanwhile.
			long[] gids = new long[tmpGIDs.length];
			System.arraycopy(tmpGIDs, 0, gids, 0, gids.length);
			// add newly added elements to reasoner;
			rete.addElements(tuple, getDataInTempTable(table, columns, gids,
					0), conn);
			// remove elements to be deleted to/from reasoner;
			rete.removeElements(tuple, getDataInTempTable(table, columns, gids,
					1), conn);
		}
	}

	/*
	 * When temporary table contains only classes or individuals, we must use
	 * this method, because we want to only read values from “class” or
	 * “individual” table.
	 */
	private synchronized void informClassesInTempTable(TupleMapping tuple,
			AbstractTransactionTable table, String[] columns)
			throws SQLException {
		// wait for lock to finish current operation;
		queryLock();
		// if without reasoning, then no need to insert elements to reasoner
		if (!Config.withReasoning())
			return;

		// if with reasoning, then insert the elements from temp tables to
		// reasoner;
		for (ReteGraph rete : reteMap.values()) {
			// inform to build an index for elements belongs to this transaction
			reteGraphUtil.setReteGraphOutputTransaction(rete,
					getSystemTime());
			// clone the array; we must clone it as we want to copy the initial
			// state; while the object array is changing due to operation of
			// reteditem operation; ex getInputgraphID
			long[] tmpGIDs = rete.getInputGraphIDs();
			long[] gids = new long[tmpGIDs.length];
			System.arraycopy(tmpGIDs, 0, gids, 0, gids.length);

			// add newly added elements to reasoner;
			rete.addElements(tuple, getClassInTempTable(table, columns, gids,
					0), conn);
			// remove elements to be deleted to/from reasoner;
			rete.removeElements(tuple, getClassInTempTable(table, columns, gids,
					1), conn);
		}
	}

	/*
	 * Remember intersections can not be inserted immediately, they have top
	 * priority.
	 */
	private synchronized void informInsersectionClass() throws SQLException {
		// wait for lock to finish current operation;
		queryLock();
		// if without reasoning, then no need to insert elements to reasoner
		if (!Config.withReasoning())
			return;

		// if with reasoning, then insert the elements from temp tables to
		// reasoner;
		SelectStatementBasic selectStmt = null;

		for (ReteGraph rete : reteMap.values()) {
			// inform to build an index for elements belongs to this transaction
			reteGraphUtil.setReteGraphOutputTransaction(rete,
					getSystemTime());

			// clone the array; we must clone it as we want to copy the initial
			// state; while the object array is changing due to operation of
			// reteditem operation;
			long[] tmpGIDs = rete.getInputGraphIDs();
			long[] gids = new long[tmpGIDs.length];
			System.arraycopy(tmpGIDs, 0, gids, 0, gids.length);
			// select intersection member data from temp table
			selectStmt = getClassInTempTable(tableIntersection, new String[] {
					"id", "memberid", "graphid", "temptag" }, gids, 2);
			// The query above was built with oper 2, which neither switch case handles, so rows of
			// both tags are returned and split by temptag below; temptag and graphid come from the
			// class temp table.
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(selectStmt.getSQL());
			while (rs.next()) {
				short tag = rs.getShort("temptag");
				// Tag 0 adds a rule with a single member id per row, tag 1 removes the rule by id,
				// and any other tag is ignored.
				if (tag == 0)
					reteGraphUtil.addIntersectionRule(rs.getLong("id"),
							new long[] { rs.getLong("memberid") }, rete, conn);
				if (tag == 1)
					reteGraphUtil.removeIntersectionRule(rs.getLong("id"),  rete,
							conn);
			}
			// Closing the statement also closes the ResultSet obtained from it, as JDBC requires.
			stmt.close();
		}
	}

	
	/*
	 * Retrieve the hasValue restrictions whose target id lies in the literal
	 * id range from the hasValue temp table and pass them to every rete graph.
	 */
	private synchronized void informHasValueLiteral(TupleMapping tuple)
			throws SQLException {
		// wait for lock to finish current operation;
		queryLock();

		// without reasoning, there is no need to insert elements to reasoner
		if (!Config.withReasoning())
			return;

		// if with reasoning, then insert the elements from temp tables to
		// reasoner;
		SelectStatementBasic insertStmt = null;
		SelectStatementBasic deleteStmt = null;

		// Built once and added to every statement in the loop, for each rete graph and for both
		// the add and remove queries; the bounds come from ID_RANGE[12].
		SQLExpression whereClause = new SQLExpressionBinary(
				113, new SQLExpressionBinary(
						109, tableHasValue.getTable().getColumn("targetid"),
						new SQLExpressionConstant(
								ID_RANGE[12][0])),
				new SQLExpressionBinary(
						111, tableHasValue.getTable().getColumn("targetid"),
						new SQLExpressionConstant(
								ID_RANGE[12][1])));

		for (ReteGraph rete : reteMap.values()) {
			// inform to build an index for elements belongs to this transaction
			reteGraphUtil.setReteGraphOutputTransaction(rete,
					getSystemTime());
			// clone the array; we must clone it as we want to copy the initial
			// state; while the object array is changing due to operation of
			// reteditem operation;
			long[] tmpGIDs = rete.getInputGraphIDs();
			long[] gids = new long[tmpGIDs.length];
			System.arraycopy(tmpGIDs, 0, gids, 0, gids.length);
			// add newly added elements to reasoner;
			insertStmt = getClassInTempTable(tableHasValue, new String[] { "id",
					"propertyid", "targetid", "graphid" }, gids, 0);
			// This range condition is added on top of the id join, temptag and graphid conditions
			// that getClassInTempTable already set.
			insertStmt.addWhere(whereClause);
			rete.addElements(tuple, insertStmt, conn);

			// remove elements to be deleted to/from reasoner;
			deleteStmt = getClassInTempTable(tableHasValue, new String[] { "id",
					"propertyid", "targetid", "graphid" }, gids, 1);
			deleteStmt.addWhere(whereClause);

			rete.removeElements(tuple, deleteStmt, conn);
		}
	}

	/*
	 * Similar to the above one, for target ids outside the individual id
	 * range excluded by the condition.
	 */
	private synchronized void informHasValueIndividual(TupleMapping tuple)
			throws SQLException {
		// wait for lock to finish current operation;
		queryLock();

		// without reasoning, there is no need to insert elements to reasoner
		if (!Config.withReasoning())
			return;

		// if with reasoning, then insert the elements from temp tables to
		// reasoner;
		SelectStatementBasic insertStmt = null;
		SelectStatementBasic deleteStmt = null;

		// Same shape as the literal filter, using the ID_RANGE[0] bounds wrapped in a unary
		// expression; one object is shared by all statements below.
		SQLExpression whereClause = new SQLExpressionUnary(202, new SQLExpressionBinary(
				113, new SQLExpressionBinary(
						109, tableHasValue.getTable().getColumn("targetid"),
						new SQLExpressionConstant(
								ID_RANGE[0][0])),
				new SQLExpressionBinary(
						111, tableHasValue.getTable().getColumn("targetid"),
						new SQLExpressionConstant(
								ID_RANGE[0][1]))));

		for (ReteGraph rete : reteMap.values()) {
			// inform to build an index for elements belongs to this transaction
			reteGraphUtil.setReteGraphOutputTransaction(rete,
					getSystemTime());
			// clone the array; we must clone it as we want to copy the initial
			// state; while the object array is changing due to operation of
			// reteditem operation;
			long[] tmpGIDs = rete.getInputGraphIDs();
			long[] gids = new long[tmpGIDs.length];
			System.arraycopy(tmpGIDs, 0, gids, 0, gids.length);

			// add newly added elements to reasoner;
			insertStmt = getClassInTempTable(tableHasValue, new String[] { "id",
					"propertyid", "targetid", "graphid" }, gids, 0);
			insertStmt.addWhere(whereClause);
			rete.addElements(tuple, insertStmt, conn);

			// remove elements to be deleted to/from reasoner;
			deleteStmt = getClassInTempTable(tableHasValue, new String[] { "id",
					"propertyid", "targetid", "graphid" }, gids, 1);
			deleteStmt.addWhere(whereClause);
			rete.removeElements(tuple, deleteStmt, conn);
		}
	}

	/**
	 * Set static filter for temporary tables; The static condition is filtering
	 * with the graphid set from the rete graph;
	 */
	private synchronized SelectStatementBasic getDataInTempTable(
			AbstractTransactionTable table, String[] columns, long[] graphIDs,
			int oper) {
		// wait for lock to finish current operation;
		queryLock();

		// use static SelectStatement to handle filtered tuple from temp table
		// to be inserted to reasoner;

		SelectStatementBasic stmt = new SelectStatementBasic();
		// Only the temp table is read, so every requested column, including temptag and graphid,
		// must exist in it.
		Table tempTable = table.getTempTable();
		stmt.addFrom(tempTable);
		// add to select result with the columns set in columns[];
		for (int i = 0; i < columns.length; i++) {
			stmt.addResult(tempTable.getColumn(columns[i]));
		}

		// Temptag 0 marks rows to add to the reasoner and 1 rows to remove. Any other oper adds no
		// temptag condition, so rows of every tag are returned.
		switch (oper) {
		case 0:
			stmt.addWhere(new SQLExpressionBinary(
					106, tempTable.getColumn("temptag"),
					new SQLExpressionConstant(0)));
			break;
		case 1:
			stmt.addWhere(new SQLExpressionBinary(
					106, tempTable.getColumn("temptag"),
					new SQLExpressionConstant(1)));

			break;
		default:
		}

		// create the graphid static condition for given graph ids.
		SQLExpression whereClause = null;
		// With no graph ids, no graphid condition is added and rows of every graph are selected.
		// Each new term goes on the left, so ids {3, 5, 7} nest as (graphid 7) with ((graphid 5)
		// with (graphid 3)).
		for (int g = 0; g < graphIDs.length; g++) {
			// create filter condition for graphid=x
			SQLExpression expr = new SQLExpressionBinary(
					106, tempTable.getColumn("graphid"),
					new SQLExpressionConstant(graphIDs[g]));
			// add filter for each column with the logic or relation for each x,
			// e.g. graphid=x or graphid=y
			if (whereClause == null) {
				whereClause = expr;
			} else {
				whereClause = new SQLExpressionBinary(
						114, expr, whereClause);
			}
		}
		if (whereClause != null)
			stmt.addWhere(whereClause);

		return stmt;

	}

	/*
	 * Different from the above one: the temp table of the class table is
	 * joined with the original table by id, the graphid and temptag columns
	 * are read from the class temp table and all other columns from the
	 * original table.
	 */
	private synchronized SelectStatementBasic getClassInTempTable(
			AbstractTransactionTable table, String[] columns, long[] graphIDs,
			int oper) {
		// wait for lock to finish current operation;
		queryLock();

		// use static SelectStatement to handle filtered tuple from temp table
		// to be inserted to reasoner;

		SelectStatementBasic stmt = new SelectStatementBasic();
		// The temp side is always the class temp table, whatever table is passed; only the
		// original table follows the parameter.
		Table tempClassTable = tableClass.getTempTable();
		Table oriTable = table.getTable();
		stmt.addFrom(tempClassTable);
		stmt.addFrom(oriTable);

		// The id join restricts results to rows of the original table that also appear in the
		// class temp table.
		stmt.addWhere(new SQLExpressionBinary(
				106, tempClassTable.getColumn("id"),
				oriTable.getColumn("id")));

		// add to select result with the columns set in columns[];
		for (int i = 0; i < columns.length; i++) {
			// Only graphid and temptag are taken from the temp table; every other name must be a
			// column of the original table.
			if (columns[i].equals("graphid") || columns[i].equals("temptag")) {
				stmt.addResult(tempClassTable.getColumn(columns[i]));
			} else
				stmt.addResult(oriTable.getColumn(columns[i]));
		}

		switch (oper) {
		case 0:
			stmt.addWhere(new SQLExpressionBinary(
					106, tempClassTable.getColumn("temptag"),
					new SQLExpressionConstant(0)));
			break;
		case 1:
			stmt.addWhere(new SQLExpressionBinary(
					106, tempClassTable.getColumn("temptag"),
					new SQLExpressionConstant(1)));

			break;
		default:
		}

		// create the graphid static condition for given graph ids.
		SQLExpression whereClause = null;
		// Same graphid filter as in getDataInTempTable: an empty array selects all graphs.
		for (int g = 0; g < graphIDs.length; g++) {
			// create filter condition for graphid=x
			SQLExpression expr = new SQLExpressionBinary(
					106, tempClassTable.getColumn("graphid"),
					new SQLExpressionConstant(graphIDs[g]));
			// add filter for each column with the logic or relation for each x,
			// e.g. graphid=x or graphid=y
			if (whereClause == null) {
				whereClause = expr;
			} else {
				whereClause = new SQLExpressionBinary(
						114, expr, whereClause);
			}
		}
		if (whereClause != null)
			stmt.addWhere(whereClause);

		return stmt;

	}

	/**
	 * Return the URIs and graph ids used by rolled back Classes.
	 */
	private synchronized SelectStatementBasic rollbackClass(short op) {
		// the uri is taken from the uri table joined by id

		SelectStatementBasic selectStmt = new SelectStatementBasic();
		// Rollback uses op 0 for entries added in the transaction, whose cache entries are
		// dropped, and op 1 for entries deleted in it, whose cache entries are restored.
		AbstractTableSingle classTable = tableClass.getTempTable();
		// the where clause with top priority is temptag
		selectStmt.addWhere(
			new SQLExpressionBinary(	106, 
				classTable.getColumn("temptag"),
				new SQLExpressionConstant(op)));
		Table uriTable = tableURI.getTable();
		selectStmt.addResult(uriTable.getColumn("uri"));
		selectStmt.addResult(classTable.getColumn("graphid"));
		selectStmt.addFrom(classTable);
		selectStmt.addFrom(uriTable);
		 selectStmt.addWhere(new SQLExpressionBinary(
					106, uriTable.getColumn("id"),
					classTable.getColumn("id")));
		return selectStmt;
	}

	/**
	 * Return the URIs and graph ids used by rolled back Individuals.
	 */
	private synchronized SelectStatementBasic rollbackIndividual(short op) {
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		AbstractTableSingle indTable = tableIndividual.getTempTable();
		selectStmt.addWhere(	new SQLExpressionBinary(
					106, 
					indTable.getColumn("temptag"),
					new SQLExpressionConstant(op)));
		Table uriTable = tableURI.getTable();		
		selectStmt.addResult(uriTable.getColumn("uri"));
		selectStmt.addResult(indTable.getColumn("graphid"));
		selectStmt.addFrom(indTable);
		selectStmt.addFrom(uriTable);		
		selectStmt.addWhere(
				new SQLExpressionBinary(
					106, uriTable.getColumn("id"), 
					indTable.getColumn("id")));
			return selectStmt;
	}

	/**
	 * Return the lexicals, languages and datatype ids of rolled back Literals.
	 */
	private synchronized SelectStatementBasic rollbackLiteral(short op) {
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		// Literals are keyed by lexical form, language and datatype rather than by URI, so no join
		// with the URI table is needed.
		Table litTable = tableLiteral.getTempTable();
		selectStmt.addResult(litTable.getColumn("lexical"));
		selectStmt.addResult(litTable.getColumn("lang"));
		selectStmt.addResult(litTable.getColumn("datatypeid"));
		selectStmt.addFrom(litTable);
		selectStmt.addWhere(
				new SQLExpressionBinary(
					106, litTable.getColumn("temptag"),
					new SQLExpressionConstant(op)));
		return selectStmt;
	}

	/**
	 * Return the ids, URIs and graph ids used by rolled back Properties.
	 */
	private synchronized SelectStatementBasic rollbackProperty(short op) {
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		AbstractTableSingle propertyTable = tableProperty.getTempTable();
		selectStmt.addWhere(
				new SQLExpressionBinary(
					106, propertyTable.getColumn("temptag"),
					new SQLExpressionConstant(op)));
		Table uriTable = tableURI.getTable();		
		// The id is returned as well because properties are cached both by URI and graph and by id
		// and graph.
		selectStmt.addResult(propertyTable.getColumn("id"));	
		selectStmt.addResult(uriTable.getColumn("uri"));
		selectStmt.addResult(propertyTable.getColumn("graphid"));
		selectStmt.addFrom(propertyTable);
		selectStmt.addFrom(uriTable);		
		selectStmt.addWhere(
				new SQLExpressionBinary(106, uriTable
						.getColumn("id"), propertyTable.getColumn("id")));
				return selectStmt;
	}

	/**
	 * Return the URIs and graph ids used by rolled back Ontology objects;
	 */
	private synchronized SelectStatementBasic rollbackOntology(short op) {
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		AbstractTableSingle ontologyTable = tableOntology.getTempTable();
		selectStmt.addWhere(
				new SQLExpressionBinary(
					106, ontologyTable.getColumn("temptag"),
					new SQLExpressionConstant(op)));
		Table uriTable = tableURI.getTable();		
		selectStmt.addResult(uriTable.getColumn("uri"));
		selectStmt.addResult(ontologyTable.getColumn("graphid"));
		selectStmt.addFrom(ontologyTable);
		selectStmt.addFrom(uriTable);		
		selectStmt.addWhere(
				new SQLExpressionBinary(
					106, uriTable.getColumn("id"),
					ontologyTable.getColumn("id")));
		return selectStmt;
	}

	/**
	 * Return the IDs and Graph IDs used by rolled back Concept objects;
	 */
	private synchronized SelectStatementBasic rollbackConcept(short op) {
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		// Concepts are cached by id and graph, so the class temp table is read alone, without the
		// URI join.
		Table classTable = tableClass.getTempTable();
		selectStmt.addResult(classTable.getColumn("id"));
		selectStmt.addResult(classTable.getColumn("graphid"));
		selectStmt.addFrom(classTable);
		selectStmt.addWhere(	new SQLExpressionBinary(	106, 
				classTable.getColumn("temptag"), 
				new SQLExpressionConstant(op)));
		return selectStmt;
	}

	/**
	 * Undoes the current transaction. Outside concurrency mode the caches are first brought back
	 * in line with the temp tables, then every table is rolled back and transactionLock is
	 * released.
	 */
	public synchronized void rollback() throws SQLException, SORException {
		// temp table rollback only in normal mode
		if (!Config.getConcurrencyMode()) {
			// Duplicates are cleared before any temp table is read below, so cache repair sees the
			// tables after that clearing.
			if (isBatch) {
				for (AbstractTransactionTable table : tableNameMap.values()) {
					table.clearDuplicateFromTempTable();
				}
			}
			long id = 0;
			long gid = 0;
			String uri = null;
			Datatype datatype = null;
			Graph graph = null;
			URIAndGraph uriAndGraph = null;

			ResultSet rs = null;
			Statement stmt = conn.createStatement();

			AtomicConcept clazz = null;
			// Tables without a temp table are skipped; their caches are not touched.
			if (tableClass.hasTempTable && tableClass.getTempTable() != null) {
				// drop cached entries added in this transaction
				rs = stmt.executeQuery(rollbackClass((short) 0).getSQL());
				while (rs.next()) {
					uri = rs.getString("uri");
					gid = rs.getLong("graphid");
					cacheURIAndGraphToPrimitiveClass.remove(new URIAndGraph(
							uri, gid));
				}
				rs.close();
				// restore cached entries deleted in this transaction
				rs = stmt.executeQuery(rollbackClass((short) 1).getSQL());
				while (rs.next()) {
					uri = rs.getString("uri");
					gid = rs.getLong("graphid");
					graph = selectGraph(gid);
					uriAndGraph = new URIAndGraph(uri, gid);
					// Only missing entries are refilled. If the database lookup finds nothing, the
					// cache is marked incomplete instead of keeping an entry.
					if (cacheURIAndGraphToPrimitiveClass.get(uriAndGraph) == null) {
						clazz = checkPrimitiveClass(uri, graph, null);
						if (clazz == null) {
							cacheURIAndGraphToPrimitiveClass
									.setComplete(false);
						} else
							cacheURIAndGraphToPrimitiveClass
									.put(uriAndGraph, clazz);
					}
				}
				rs.close();
			}

			Individual individual = null;
			if (tableIndividual.hasTempTable
					&& tableIndividual.getTempTable() != null) {
				rs = stmt.executeQuery(rollbackIndividual((short) 0).getSQL());
				while (rs.next()) {
					uri = rs.getString("uri");
					gid = rs.getLong("graphid");
					cacheURIAndGraphToIndividual.remove(new URIAndGraph(uri,
							gid));
				}
				rs.close();

				rs = stmt.executeQuery(rollbackIndividual((short) 1).getSQL());
				while (rs.next()) {
					uri = rs.getString("uri");
					gid = rs.getLong("graphid");
					graph = selectGraph(gid);
					uriAndGraph = new URIAndGraph(uri, gid);
					if (cacheURIAndGraphToIndividual.get(uriAndGraph) == null) {

						individual = checkIndividual(uri, graph, null);
						if (individual == null) {
							cacheURIAndGraphToIndividual.setComplete(false);
						} else {
							cacheURIAndGraphToIndividual.put(uriAndGraph,
									individual);
						}
					}
				}
				rs.close();
			}
			String lexical = null;
			String language = null;

			LiteralKey literalKey = null;
			Literal literal = null;
			if (tableLiteral.hasTempTable
					&& tableLiteral.getTempTable() != null) {
				rs = stmt.executeQuery(rollbackLiteral((short) 0).getSQL());
				while (rs.next()) {
					lexical = rs.getString("lexical");
					language = rs.getString("lang");
					// The key uses the datatype URI, or null when no datatype is found for the id,
					// so it must match the key used when the literal was cached.
					datatype = selectDatatype(rs.getLong("datatypeid"));
					cacheLexicalToLiteral.remove(new LiteralKey(lexical,
							language, datatype == null ? null : datatype
									.getURI()));
				}
				rs.close();

				rs = stmt.executeQuery(rollbackLiteral((short) 1).getSQL());
				while (rs.next()) {
					lexical = rs.getString("lexical");
					language = rs.getString("lang");
					datatype = selectDatatype(rs.getLong("datatypeid"));
					literalKey = new LiteralKey(lexical, language,
							datatype == null ? null : datatype.getURI());
					if (cacheLexicalToLiteral.get(literalKey) == null) {
						literal = checkLiteral(lexical, language, datatype);
						if (literal == null) {
							cacheLexicalToLiteral.setComplete(false);
						} else {
							cacheLexicalToLiteral.put(literalKey, literal);
						}

					}
				}
				rs.close();
			}

			IDAndGraph idAndGraph = null;
			Property property = null;
			if (tableProperty.hasTempTable
					&& tableProperty.getTempTable() != null) {
				rs = stmt.executeQuery(rollbackProperty((short) 0).getSQL());
				while (rs.next()) {
					id = rs.getLong("id");
					uri = rs.getString("uri");
					gid = rs.getLong("graphid");
					cacheURIAndGraphToProperty.remove(new URIAndGraph(uri, gid));
					cacheIDAndGraphToProperty.remove(new IDAndGraph(id, gid));
				}
				rs.close();

				rs = stmt.executeQuery(rollbackProperty((short) 1).getSQL());
				while (rs.next()) {
					id = rs.getLong("id");
					uri = rs.getString("uri");
					gid = rs.getLong("graphid");
					graph = selectGraph(gid);
					// One lookup fills both property caches; a null result marks each cache that
					// lacks the entry as incomplete.
					property = checkProperty(uri, selectGraph(gid), null);
					uriAndGraph = new URIAndGraph(uri, gid);
					if (cacheURIAndGraphToProperty.get(uriAndGraph) == null) {
						if (property == null) {
							cacheURIAndGraphToProperty.setComplete(false);
						} else {
							cacheURIAndGraphToProperty.put(uriAndGraph,
									property);
						}
					}

					idAndGraph = new IDAndGraph(id, gid);
					if (cacheIDAndGraphToProperty.get(idAndGraph) == null) {
						if (property == null) {
							cacheIDAndGraphToProperty.setComplete(false);
						} else {
							cacheIDAndGraphToProperty.put(idAndGraph, property);
						}
					}
				}
				rs.close();
			}

			Ontology ontology = null;
			if (tableOntology.hasTempTable
					&& tableOntology.getTempTable() != null) {
				rs = stmt.executeQuery(rollbackOntology((short) 0).getSQL());
				while (rs.next()) {
					uri = rs.getString("uri");
					gid = rs.getLong("graphid");
					cacheURIAndGraphToOntology.remove(new URIAndGraph(uri, gid));

				}
				rs.close();

				rs = stmt.executeQuery(rollbackOntology((short) 1).getSQL());
				while (rs.next()) {
					uri = rs.getString("uri");
					gid = rs.getLong("graphid");
					graph = selectGraph(gid);
					uriAndGraph = new URIAndGraph(uri, gid);
					if (cacheURIAndGraphToOntology.get(uriAndGraph) == null) {
						ontology = checkOntology(uri, graph, null);
						if (ontology == null) {
							cacheURIAndGraphToOntology.setComplete(false);
						} else {
							cacheURIAndGraphToOntology.put(uriAndGraph,
									ontology);
						}
					}
				}
				rs.close();
			}
			Concept concept = null;
			// A second pass over the class temp table, this time repairing the id-keyed concept
			// cache.
			if (tableClass.hasTempTable && tableClass.getTempTable() != null) {
				rs = stmt.executeQuery(rollbackConcept((short) 0).getSQL());
				while (rs.next()) {
					id = rs.getLong("id");
					gid = rs.getLong("graphid");
					cacheIDAndGraphToConcept.remove(new IDAndGraph(id, gid));
				}
				rs.close();

				rs = stmt.executeQuery(rollbackConcept((short) 1).getSQL());
				while (rs.next()) {
					id = rs.getLong("id");
					gid = rs.getLong("graphid");
					graph = selectGraph(gid);
					idAndGraph = new IDAndGraph(id, gid);
					if (cacheIDAndGraphToConcept.get(idAndGraph) == null) {
						concept = selectConcept(id, graph, null);
						if (concept == null) {
							cacheIDAndGraphToConcept.setComplete(false);
						} else {
							cacheIDAndGraphToConcept.put(idAndGraph, concept);
						}
					}
				}
				rs.close();
			}

			stmt.close();

		}

		// The cache repair above reads the temp tables, so it must come before each table's
		// rollback is called.
		for (AbstractTransactionTable table : tableNameMap.values()) {
			table.rollback();
		}
		isInTransaction = false;
		// The calling thread must hold transactionLock; ReentrantLock.unlock throws
		// IllegalMonitorStateException otherwise, and it releases only one hold.
		transactionLock.unlock();
	}
}
