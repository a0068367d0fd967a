/*
 * Provides the shared read side of a relational store for ontology data: it resolves URIs,
 * datatypes, literals, graphs, data ranges, rules, rule sets, versions and inference results from
 * tables that concrete subclasses supply. A set of bounded caches keyed by URI or ID together with
 * graph sits in front of the database; initCache bulk-loads them and marks each one complete, so a
 * lookup that misses a complete cache answers null without querying. Most methods are synchronized
 * on the instance, so the single shared connection and the caches are used by one caller at a
 * time. Subclasses must set up the tables and statements, and getConnection must succeed before
 * any query runs.
 */
package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.db.sql.AbstractStatementQuery;
import com.ibm.iodt.sor.db.sql.AbstractTableSingle;
import com.ibm.iodt.sor.db.sql.JoinedTableList;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.SelectStatementUnion;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.db.sql.TableCollection;
import com.ibm.iodt.sor.db.sql.TableSubQuery;
import com.ibm.iodt.sor.db.sql.View;
import com.ibm.iodt.sor.element.AtomicConcept;
import com.ibm.iodt.sor.element.Concept;
import com.ibm.iodt.sor.element.DataRange;
import com.ibm.iodt.sor.element.Datatype;
import com.ibm.iodt.sor.element.Entity;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Individual;
import com.ibm.iodt.sor.element.Literal;
import com.ibm.iodt.sor.element.Ontology;
import com.ibm.iodt.sor.element.Property;
import com.ibm.iodt.sor.element.Resource;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.rule.Rule;
import com.ibm.iodt.sor.rule.RuleSet;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.HashMapCache;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Abstract adapter for QueryDAO.
 */
abstract class QueryDAOAdapter implements QueryDAO {

	/**
	 * Orders graphs by ascending numeric ID; getGraphsetURI uses it so that the same set of graphs
	 * always produces the same ID string. It compares explicitly instead of subtracting, so IDs
	 * far apart cannot overflow an int result.
	 */
	protected class GraphComparator implements Comparator<Graph>{
		
		@Override
		public int compare(Graph o1, Graph o2) {
			if (o1.getID() == o2.getID()) {
				return 0;
			}
			if (o1.getID() > o2.getID()) {
				return 1;
			}
			return -1;
		}
	}

	private static Logger logger = Logger.getLogger(QueryDAOAdapter.class);

	/**
	 * URI prefixes that mark inferred graphs; selectAllGraphs drops any graph whose URI contains
	 * one of them anywhere, not just at the start.
	 */
	protected static final String INFERRED_TBOX_GRAPH = "http://gid1.ibm.com#";
	protected static final String INFERRED_COMMON_GRAPH = "http://gid2.ibm.com#";
	protected static final String INFERRED_USER_GRAPH = "http://gid3.ibm.com#";

	/**
	 * Indexes into the rows of ID_RANGE; the value classifyID returns is one of these.
	 * ID_TYPE_COUNT is the number of rows it scans.
	 */
	protected static final int URI_ID = 0;
	protected static final int ALL_VALUES_FROM_ID = 1;
	protected static final int SOME_VALUES_FROM_ID = 2;
	protected static final int HAS_VALUE_ID = 3;
	protected static final int MAX_CARDINALITY_ID = 4;
	protected static final int MIN_CARDINALITY_ID = 5;
	protected static final int CARDINALITY_ID = 6;
	protected static final int INTERSECTION_CLASS_ID = 7;
	protected static final int UNION_CLASS_ID = 8;
	protected static final int COMPLEMENT_CLASS_ID = 9;
	protected static final int ONE_OF_ID = 10;
	protected static final int DATA_RANGE_ID = 11;
	protected static final int LITERAL_ID = 12;
	protected static final int ID_TYPE_COUNT = 13;
	/**
	 * Each row holds an inclusive lower bound, an inclusive upper bound and an order of 1 or -1.
	 * With order 1, a positive ID is tested against the bounds directly. With order -1 (only the
	 * literal row), the negated ID is tested. So ID 4611686018427387904 falls in row 1
	 * (allValuesFrom), while -5 becomes 5 and reaches row 12 (literal). Positive 5 stops earlier,
	 * at row 0 (URI), because rows are scanned in order.
	 */
	protected static final long[][] ID_RANGE = {
		// lower upper order
			{ 1L, 4611686018427387903L, 1L }, // URI
			{ 4611686018427387904L, 4899916394579099647L, 1L }, // allValuesFrom
			{ 4899916394579099648L, 5188146770730811391L, 1L }, // someValuesFrom
			{ 5188146770730811392L, 5476377146882523135L, 1L }, // hasValue
			{ 5476377146882523136L, 5764607523034234879L, 1L }, // maxCardinality
			{ 5764607523034234880L, 6052837899185946623L, 1L }, // minCardinality
			{ 6052837899185946624L, 6341068275337658367L, 1L }, // cardinality
			{ 6341068275337658368L, 6629298651489370111L, 1L }, // intersectionClass
			{ 6629298651489370112L, 6917529027641081855L, 1L }, // unionClass
			{ 6917529027641081856L, 7205759403792793599L, 1L }, // complement
			{ 7205759403792793600L, 7493989779944505343L, 1L }, // oneOf
			{ 7493989779944505344L, 7782220156096217087L, 1L }, // dataRange
			{ 1L, Long.MAX_VALUE, -1L } };// literal (negative ids)

	/**
	 * Default ontology store number. getDefaultOntologyStore returns it, and getViewByName appends
	 * it to view names.
	 */
	protected int kb;
	protected String kbName;
	/**
	 * Single shared connection. getConnection opens it; every query method here uses it without
	 * checking it first.
	 */
	protected Connection conn = null;
	protected boolean isExist;

	/**
	 * Cache capacities are fixed multiples of Config.getCacheSize(). The class and individual
	 * caches are the largest at 3000 times.
	 */
	protected HashMapCache<URIAndGraph, Ontology> cacheURIAndGraphToOntology = new HashMapCache<URIAndGraph, Ontology>(
			Config.getCacheSize() * 200);

	protected HashMapCache<IDAndGraph, Concept> cacheIDAndGraphToConcept = new HashMapCache<IDAndGraph, Concept>(
			Config.getCacheSize() * 800);

	protected HashMapCache<IDAndGraph, Property> cacheIDAndGraphToProperty = new HashMapCache<IDAndGraph, Property>(
			Config.getCacheSize() * 800);

	protected HashMapCache<String, Datatype> cacheURIToDatatype = new HashMapCache<String, Datatype>(
			Config.getCacheSize() * 200);

	protected HashMapCache<URIAndGraph, AtomicConcept> cacheURIAndGraphToPrimitiveClass = new HashMapCache<URIAndGraph, AtomicConcept>(
			Config.getCacheSize() * 3000);

	protected HashMapCache<URIAndGraph, Property> cacheURIAndGraphToProperty = new HashMapCache<URIAndGraph, Property>(
			Config.getCacheSize() * 800);

	protected HashMapCache<URIAndGraph, Individual> cacheURIAndGraphToIndividual = new HashMapCache<URIAndGraph, Individual>(
			Config.getCacheSize() * 3000);

	/**
	 * Keyed by lexical form, language tag and datatype URI. The datatype URI is null for plain
	 * literals, so a plain and a typed literal with the same text never share an entry.
	 */
	protected HashMapCache<LiteralKey, Literal> cacheLexicalToLiteral = new HashMapCache<LiteralKey, Literal>(
			Config.getCacheSize() * 1000);

	protected HashMapCache<String, Graph> cacheGraphNameToGraph = new HashMapCache<String, Graph>(
			Config.getCacheSize() * 200);

	/**
	 * Set only after getPropertyTypeResource has filled propertyTypeResourceMap without error, so
	 * a failed fill is retried on the next call.
	 */
	protected boolean initResourceMap = false;
	protected HashMap<String, Resource> propertyTypeResourceMap = new HashMap<String, Resource>();

	/**
	 * Tables by short name, such as "relationshipind" or "typeof", as read by getTableByName and
	 * getRelationshipTable.
	 */
	protected HashMap<String, AbstractTransactionTable> tableNameMap = new HashMap<String, AbstractTransactionTable>();

	protected AbstractTransactionTable tableLatch;
	protected AbstractTransactionTable tableURI;
	protected AbstractTransactionTable tableOntology;
	protected AbstractTransactionTable tableClass;
	protected AbstractTransactionTable tableProperty;
	protected AbstractTransactionTable tableObjectProperty;
	protected AbstractTransactionTable tableDatatypeProperty;
	protected AbstractTransactionTable tableAnnotationProperty;
	protected AbstractTransactionTable tableTransitiveProperty;
	protected AbstractTransactionTable tableSymmetricProperty;
	protected AbstractTransactionTable tableFunctionalProperty;
	protected AbstractTransactionTable tableInverseFunctionalProperty;
	protected AbstractTransactionTable tableDatatype;
	protected AbstractTransactionTable tableIndividual;
	protected AbstractTransactionTable tableLiteral;

	protected AbstractTransactionTable tableLiteralNumber;
	protected AbstractTransactionTable tableLiteralBoolean;
	protected AbstractTransactionTable tableLiteralDateTime;

	protected AbstractTransactionTable tableHasValue;
	protected AbstractTransactionTable tableOneOf;
	protected AbstractTransactionTable tableIntersection;
	protected AbstractTransactionTable tableUnion;
	protected AbstractTransactionTable tableDataRange;
	protected AbstractTransactionTable tableComplement;

	protected AbstractTransactionTable tableSomeValuesFrom;
	protected AbstractTransactionTable tableAllValuesFrom;
	protected AbstractTransactionTable tableCardinality;
	protected AbstractTransactionTable tableMinCardinality;
	protected AbstractTransactionTable tableMaxCardinality;

	protected AbstractTransactionTable tableSubPropertyOf;
	protected AbstractTransactionTable tableSubClassOf;
	protected AbstractTransactionTable tableDisjointClass;

	protected AbstractTransactionTable tableInversePropertyOf;
	protected AbstractTransactionTable tableDomain;
	protected AbstractTransactionTable tableRange;

	protected AbstractTransactionTable tableRelationshipIndividual;
	protected AbstractTransactionTable tableRelationshipLiteral;
	protected AbstractTransactionTable tableTypeOf;
	protected AbstractTransactionTable tableSameIndividual;
	protected AbstractTransactionTable tableDifferentIndividual;

	protected AbstractTransactionTable tableUtility;
	protected AbstractTransactionTable tableRuntime;
	protected AbstractTransactionTable tableResultString;
	protected AbstractTransactionTable tableDummy;
	protected AbstractTransactionTable tableVersion;
	protected AbstractTransactionTable tableInferenceResult;
	protected AbstractTransactionTable tableRuleset;
	protected AbstractTransactionTable tableRule;
	protected AbstractTransactionTable tableGraph;

	/**
	 * Keyed by view name followed by kb, as getViewByName builds it.
	 */
	protected HashMap<String, View> viewNameMap = new HashMap<String, View>();
	protected View viewRelationship;

	protected TableCollection tables = new TableCollection();

	/**
	 * Empties all nine caches and marks each incomplete, so every later lookup falls through to
	 * the database instead of trusting a miss.
	 */
	protected synchronized void initCacheEmpty() {
		cacheGraphNameToGraph.clear();
		cacheGraphNameToGraph.setComplete(false);
		cacheIDAndGraphToConcept.clear();
		cacheIDAndGraphToConcept.setComplete(false);
		cacheIDAndGraphToProperty.clear();
		cacheIDAndGraphToProperty.setComplete(false);
		cacheURIAndGraphToOntology.clear();
		cacheURIAndGraphToOntology.setComplete(false);
		cacheURIToDatatype.clear();
		cacheURIToDatatype.setComplete(false);
		cacheURIAndGraphToPrimitiveClass.clear();
		cacheURIAndGraphToPrimitiveClass.setComplete(false);
		cacheURIAndGraphToProperty.clear();
		cacheURIAndGraphToProperty.setComplete(false);
		cacheURIAndGraphToIndividual.clear();
		cacheURIAndGraphToIndividual.setComplete(false);
		cacheLexicalToLiteral.clear();
		cacheLexicalToLiteral.setComplete(false);
	}

	protected abstract void initTableCollection();

	/**
	 * Bulk-loads classes, properties, datatypes, ontologies, individuals, literals and graphs
	 * through one Statement. Before loading, every cache except the concept cache is marked
	 * complete, so a miss afterwards means the item does not exist. If any query fails, those
	 * flags are reset to incomplete, the failure is logged, and the exception is rethrown.
	 */
	protected synchronized void initCache() throws SQLException, SORException {
		Statement stmt = null;
		try {
			stmt = conn.createStatement();
			// The concept cache stays incomplete until the end of the load. It is filled both here
			// and through selectConcept, and only a final size check can mark it complete.
			cacheIDAndGraphToConcept.clear();
			cacheIDAndGraphToConcept.setComplete(false);
			cacheIDAndGraphToProperty.clear();
			cacheIDAndGraphToProperty.setComplete(true);
			cacheURIAndGraphToOntology.clear();
			cacheURIAndGraphToOntology.setComplete(true);
			cacheURIToDatatype.clear();
			cacheURIToDatatype.setComplete(true);
			cacheURIAndGraphToPrimitiveClass.clear();
			cacheURIAndGraphToPrimitiveClass.setComplete(true);
			cacheURIAndGraphToProperty.clear();
			cacheURIAndGraphToProperty.setComplete(true);
			cacheURIAndGraphToIndividual.clear();
			cacheURIAndGraphToIndividual.setComplete(true);
			cacheLexicalToLiteral.clear();
			cacheLexicalToLiteral.setComplete(true);
			cacheGraphNameToGraph.clear();
			cacheGraphNameToGraph.setComplete(true);

			// Result columns are id, graphid and uri of current class rows, following the column
			// order getInformationWithURIColumn sets. Each class is stored under both its URI key
			// and its ID key.
			ResultSet rs = getInformationWithURIColumn(tableClass.getTable(),
					stmt);
			while (rs.next()) {
				long id = rs.getLong(1);
				long graphid = rs.getLong(2);
				String uri = rs.getString(3);
				AtomicConcept c = new AtomicConcept(id, uri);
				cacheURIAndGraphToPrimitiveClass.put(new URIAndGraph(uri,
						graphid), c);
				cacheIDAndGraphToConcept.put(new IDAndGraph(id, graphid), c);
			}
			rs.close();

			{
				// Joins the property table to its URI and to each of the seven
				// property-characteristic tables on id, so one row carries a property together
				// with all of its flags.
				SelectStatementBasic s = new SelectStatementBasic();
				JoinedTableList joinedTableList = new JoinedTableList();
				joinedTableList
						.addJoinedTable(tableProperty.getTable(),
								1, null);
				joinedTableList
						.addJoinedTable(
								tableURI.getTable(),
								2,
								new SQLExpressionBinary(
										SQLExpressionBinary.EQUAL,
										tableProperty.getTable().getColumn(
												"id"), tableURI.getTable()
												.getColumn("id")));
				joinedTableList
						.addJoinedTable(
								tableObjectProperty.getTable(),
								2,
								new SQLExpressionBinary(
										SQLExpressionBinary.EQUAL,
										tableProperty.getTable().getColumn(
												"id"), tableObjectProperty
												.getTable().getColumn("id")));
				joinedTableList
						.addJoinedTable(
								tableDatatypeProperty.getTable(),
								2,
								new SQLExpressionBinary(
										SQLExpressionBinary.EQUAL,
										tableProperty.getTable().getColumn(
												"id"), tableDatatypeProperty
												.getTable().getColumn("id")));
				joinedTableList
						.addJoinedTable(
								tableAnnotationProperty.getTable(),
								2,
								new SQLExpressionBinary(
										SQLExpressionBinary.EQUAL,
										tableProperty.getTable().getColumn(
												"id"), tableAnnotationProperty
												.getTable().getColumn("id")));
				joinedTableList
						.addJoinedTable(
								tableTransitiveProperty.getTable(),
								2,
								new SQLExpressionBinary(
										SQLExpressionBinary.EQUAL,
										tableProperty.getTable().getColumn(
												"id"), tableTransitiveProperty
												.getTable().getColumn("id")));
				joinedTableList
						.addJoinedTable(
								tableSymmetricProperty.getTable(),
								2,
								new SQLExpressionBinary(
										SQLExpressionBinary.EQUAL,
										tableProperty.getTable().getColumn(
												"id"), tableSymmetricProperty
												.getTable().getColumn("id")));
				joinedTableList
						.addJoinedTable(
								tableFunctionalProperty.getTable(),
								2,
								new SQLExpressionBinary(
										SQLExpressionBinary.EQUAL,
										tableProperty.getTable().getColumn(
												"id"), tableFunctionalProperty
												.getTable().getColumn("id")));
				joinedTableList
						.addJoinedTable(
								tableInverseFunctionalProperty.getTable(),
								2,
								new SQLExpressionBinary(
										SQLExpressionBinary.EQUAL,
										tableProperty.getTable().getColumn(
												"id"),
										tableInverseFunctionalProperty
												.getTable().getColumn("id")));

				s.addFrom(joinedTableList);
				// Keeps only rows whose hend is null, in the base table and in every joined
				// characteristic table.
				s.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL,
						tableProperty.getTable().getColumn("hend")));
				s.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL,
						tableObjectProperty.getTable().getColumn("hend")));
				s.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL,
						tableDatatypeProperty.getTable().getColumn("hend")));
				s.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL,
						tableAnnotationProperty.getTable().getColumn("hend")));
				s.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL,
						tableTransitiveProperty.getTable().getColumn("hend")));
				s.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL,
						tableSymmetricProperty.getTable().getColumn("hend")));
				s.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL,
						tableFunctionalProperty.getTable().getColumn("hend")));
				s.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL,
						tableInverseFunctionalProperty.getTable().getColumn(
								"hend")));

				// Columns 1 to 3 are id, graphid and uri. Columns 4 to 10 are the ids from the
				// object, datatype, annotation, transitive, symmetric, functional and
				// inverse-functional tables, read back below in that order.
				s.addResult(tableProperty.getTable().getColumn("id"));
				s.addResult(tableProperty.getTable().getColumn("graphid"));
				s.addResult(tableURI.getTable().getColumn("uri"));
				s.addResult(tableObjectProperty.getTable().getColumn("id"),
						"p1");
				s.addResult(tableDatatypeProperty.getTable().getColumn("id"),
						"p2");
				s.addResult(
						tableAnnotationProperty.getTable().getColumn("id"),
						"p3");
				s.addResult(
						tableTransitiveProperty.getTable().getColumn("id"),
						"p4");
				s.addResult(
						tableSymmetricProperty.getTable().getColumn("id"),
						"p5");
				s.addResult(tableFunctionalProperty.getTable().getColumn("id"),
						"p6");
				s.addResult(
						tableInverseFunctionalProperty.getTable().getColumn(
								"id"), "p7");

				rs = stmt.executeQuery(s.getSQL());
			}

			while (rs.next()) {
				long id = rs.getLong(1);
				long graphid = rs.getLong(2);
				String uri = rs.getString(3);
				long objectGraphid = rs.getLong(4);
				long datatypeGraphid = rs.getLong(5);
				long annotationGraphid = rs.getLong(6);
				long transitiveGraphid = rs.getLong(7);
				long symmetricGraphid = rs.getLong(8);
				long functionalGraphid = rs.getLong(9);
				long inverseFunctionalGraphid = rs.getLong(10);

				// getLong returns 0 for SQL NULL, so a zero in columns 4 to 10 means that
				// characteristic table had no row for this property and the flag stays unset.
				Property p = new Property(id, uri, (short) 0);
				if (objectGraphid != 0) {
					p.setObjectProperty();
				}
				if (datatypeGraphid != 0) {
					p.setDatatypeProperty();
				}
				if (annotationGraphid != 0) {
					p.setAnnotationProperty();
				}
				if (transitiveGraphid != 0) {
					p.setTransitive();
				}
				if (symmetricGraphid != 0) {
					p.setSymmetric();
				}
				if (functionalGraphid != 0) {
					p.setFunctional();
				}
				if (inverseFunctionalGraphid != 0) {
					p.setInverseFunctional();
				}
				cacheIDAndGraphToProperty.put(new IDAndGraph(id, graphid), p);
				cacheURIAndGraphToProperty.put(new URIAndGraph(uri, graphid), p);
			}
			rs.close();

			{
				// Datatypes are cached by URI alone, with no graph in the key, and this query
				// applies no hend filter.
				SelectStatementBasic s = new SelectStatementBasic();
				s.addFrom(tableDatatype.getTable());
				s.addResult(tableDatatype.getTable().getColumn("id"));
				s.addResult(tableDatatype.getTable().getColumn("uri"));
				rs = stmt.executeQuery(s.getSQL());
			}

			while (rs.next()) {
				long id = rs.getLong(1);
				String uri = rs.getString(2);
				cacheURIToDatatype.put(uri, new Datatype(id, uri));
			}
			rs.close();

			rs = getInformationWithURIColumn(tableOntology.getTable(), stmt);
			while (rs.next()) {
				long id = rs.getLong(1);
				long graphid = rs.getLong(2);
				String uri = rs.getString(3);
				Ontology o = new Ontology(id, uri);
				cacheURIAndGraphToOntology.put(new URIAndGraph(uri, graphid), o);
			}
			rs.close();

			// Stops reading as soon as the individual cache no longer reports itself complete, so
			// an incomplete cache is not filled further.
			rs = getInformationWithURIColumn(tableIndividual.getTable(), stmt);
			while (rs.next()) {
				long id = rs.getLong(1);
				long graphid = rs.getLong(2);
				String uri = rs.getString(3);
				cacheURIAndGraphToIndividual
						.put(new URIAndGraph(uri, graphid), new Individual(id,
								uri));
				if (!cacheURIAndGraphToIndividual.isComplete()) {
					break;
				}
			}
			rs.close();

			{
				// Joins each literal to its datatype row to get the datatype URI, which the
				// literal cache key needs.
				SelectStatementBasic s = new SelectStatementBasic();
				JoinedTableList joinedTable = new JoinedTableList();
				joinedTable
						.addJoinedTable(tableLiteral.getTable(),
								1, null);
				joinedTable
						.addJoinedTable(
								tableDatatype.getTable(),
								2,
								new SQLExpressionBinary(
										SQLExpressionBinary.EQUAL,
										tableLiteral.getTable().getColumn(
												"datatypeid"),
										tableDatatype.getTable()
												.getColumn("id")));
				s.addFrom(joinedTable);
				s.addResult(tableLiteral.getTable().getColumn("id"));
				s.addResult(tableLiteral.getTable().getColumn("lexical"));
				s.addResult(tableLiteral.getTable().getColumn("lang"));
				s.addResult(tableLiteral.getTable().getColumn("datatypeid"));
				s.addResult(tableDatatype.getTable().getColumn("uri"));
				rs = stmt.executeQuery(s.getSQL());
			}

			while (rs.next()) {
				long id = rs.getLong(1);
				String lexical = rs.getString(2);
				// A null lexical form or language is stored as an empty string, matching how
				// selectLiteral and checkLiteral normalise them, so keys built in different places
				// stay equal.
				if (lexical == null) {
					lexical = "";
				}
				String lang = rs.getString(3);
				if (lang == null) {
					lang = "";
				}

				long datatypeID = rs.getLong(4);
				String datatype = rs.getString(5);

				// A null datatype URI gives a plain literal with no Datatype object. Like the
				// individual loop, this loop stops once the cache turns incomplete.
				cacheLexicalToLiteral.put(
						new LiteralKey(lexical, lang, datatype), new Literal(
								id, lexical, lang,
								datatype == null ? null : new Datatype(
										datatypeID, datatype)));
				if (!cacheLexicalToLiteral.isComplete()) {
					break;
				}
			}
			rs.close();

			{
				// Pairs each graph ID with its URI through the URI table, and caches each graph by
				// its URI string.
				SelectStatementBasic s = new SelectStatementBasic();
				s.addFrom(tableGraph.getTable());
				s.addFrom(tableURI.getTable());
				s.addResult(tableURI.getTable().getColumn("uri"));
				s.addResult(tableGraph.getTable().getColumn("id"));
				s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
						tableGraph.getTable().getColumn("id"), tableURI
								.getTable().getColumn("id")));
				rs = stmt.executeQuery(s.getSQL());
			}

			while (rs.next()) {
				cacheGraphNameToGraph.put(rs.getString(1), new Graph(rs
						.getLong(2), rs.getString(1)));
			}
			rs.close();

			{
				// Each current class row is passed to selectConcept with its resolved Graph. Those
				// calls are what fill the concept cache by ID and graph.
				SelectStatementBasic s = new SelectStatementBasic();
				s.addFrom(tableClass.getTable());
				s.addResult(tableClass.getTable().getColumn("id"));
				s.addResult(tableClass.getTable().getColumn("graphid"));
				s.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL,
						tableClass.getTable().getColumn("hend")));
				rs = stmt.executeQuery(s.getSQL());
			}

			while (rs.next()) {
				selectConcept(rs.getLong(1),
						selectGraph(rs.getLong(2)), null);
			}
			rs.close();
			// The concept cache is marked complete only if it stayed below its maximum capacity.
			// At capacity it may have dropped entries, so a miss must still query the database.
			if (cacheIDAndGraphToConcept.size() < cacheIDAndGraphToConcept
					.getMaxCapacity()) {
				cacheIDAndGraphToConcept.setComplete(true);
			}
			stmt.close();
		} catch (SQLException e) {
			// The concept cache is not touched here; it is still incomplete from the start of the
			// load.
			cacheIDAndGraphToProperty.setComplete(false);
			cacheURIAndGraphToOntology.setComplete(false);
			cacheURIToDatatype.setComplete(false);
			cacheURIAndGraphToPrimitiveClass.setComplete(false);
			cacheURIAndGraphToProperty.setComplete(false);
			cacheURIAndGraphToIndividual.setComplete(false);
			cacheLexicalToLiteral.setComplete(false);
			cacheGraphNameToGraph.setComplete(false);
			logger.fatal("Init cache failed.", e);
			throw e;
		} finally {
			// Closes the statement even when a query throws. On the normal path it was already
			// closed, and closing it a second time is harmless under JDBC.
			closeQuietly(stmt);
		}
	}

	/**
	 * Logs a failed close instead of throwing it, so a close error cannot hide the exception that
	 * led here.
	 */
	private static void closeQuietly(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				logger.warn("Closing statement failed.", e);
			}
		}
	}

	/**
	 * Returns id, graphid and uri (columns 1 to 3) for rows of t whose hend is null, joined to the
	 * URI table on id. The caller owns the result set and must close it; the statement belongs to
	 * the caller too.
	 */
	protected synchronized ResultSet getInformationWithURIColumn(Table t,
			Statement stmt) throws SQLException {
		SelectStatementBasic s = new SelectStatementBasic();
		JoinedTableList joinedTableList = new JoinedTableList();
		joinedTableList.addJoinedTable(t, 1, null);
		joinedTableList.addJoinedTable(tableURI.getTable(),
				1, new SQLExpressionBinary(
						SQLExpressionBinary.EQUAL, t.getColumn("id"),
						tableURI.getTable().getColumn("id")));
		s.addFrom(joinedTableList);
		s.addResult(t.getColumn("id"));
		s.addResult(t.getColumn("graphid"));
		s.addResult(tableURI.getTable().getColumn("uri"));
		s.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, t
				.getColumn("hend")));
		ResultSet rs = stmt.executeQuery(s.getSQL());
		return rs;
	}

	@Override
	public synchronized int getDefaultOntologyStore() {
		return kb;
	}

	@Override
	public synchronized AbstractTransactionTable getTableByName(String name) {
		return tableNameMap.get(name);
	}

	@Override
	public synchronized View getViewByName(String name) {
		// For example, name "relationship" with kb 3 looks up "relationship3"; an unknown name
		// returns null.
		return viewNameMap.get(name + kb);
	}

	/**
	 * Builds a union of the three triple tables and typeof as one subjectid, predicateid, objectid,
	 * hstart, hend, graphid table. Every branch must produce those columns in that order.
	 */
	public AbstractTableSingle getRelationshipTable() throws SQLException {
		AbstractTableSingle table1 = getTableByName("relationshipind")
				.getTable();
		AbstractTableSingle table2 = getTableByName("relationshiplit")
				.getTable();
		AbstractTableSingle table3 = getTableByName("utility").getTable();
		AbstractTableSingle table4 = getTableByName("typeof").getTable();

		SelectStatementUnion union = new SelectStatementUnion();
		SelectStatementBasic stmt1 = new SelectStatementBasic();
		SelectStatementBasic stmt2 = new SelectStatementBasic();
		SelectStatementBasic stmt3 = new SelectStatementBasic();
		SelectStatementBasic stmt4 = new SelectStatementBasic();

		stmt1.addFrom(table1);
		stmt1.addResult(table1.getColumn("subjectid"));
		stmt1.addResult(table1.getColumn("predicateid"));
		stmt1.addResult(table1.getColumn("objectid"));

		stmt2.addFrom(table2);
		stmt2.addResult(table2.getColumn("subjectid"));
		stmt2.addResult(table2.getColumn("predicateid"));
		stmt2.addResult(table2.getColumn("objectid"));

		stmt3.addFrom(table3);
		stmt3.addResult(table3.getColumn("subjectid"));
		stmt3.addResult(table3.getColumn("predicateid"));
		stmt3.addResult(table3.getColumn("objectid"));

		stmt4.addFrom(table4);
		// Turns each typeof row into a triple whose predicate is the constant ID of the RDF type
		// resource, so class membership reads like any other statement.
		stmt4.addResult(table4.getColumn("individualid"), "subjectid");
		stmt4.addResult(new SQLExpressionConstant(checkResource(
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#type").getID()),
				"predicateid");
		stmt4.addResult(table4.getColumn("classid"), "objectid");

		// SPARQLQueryEngine.selectTriple also reads the history and graph columns.
		for (String name : new String[] {"hstart", "hend", "graphid"}) {
			stmt1.addResult(table1.getColumn(name));
			stmt2.addResult(table2.getColumn(name));
			stmt3.addResult(table3.getColumn(name));
			stmt4.addResult(table4.getColumn(name));
		}

		union.addSubQuery(stmt1);
		union.addSubQuery(stmt2);
		union.addSubQuery(stmt3);
		union.addSubQuery(stmt4);

		return new TableSubQuery("relationship", union);
	}

	@Override
	public synchronized Resource getPropertyTypeResource(String name) {
		try {
			if (!initResourceMap) {
				propertyTypeResourceMap
						.put("http://www.w3.org/1999/02/22-rdf-syntax-ns#Property",
								checkResource("http://www.w3.org/1999/02/22-rdf-syntax-ns#Property"));
				propertyTypeResourceMap
						.put("http://www.w3.org/2002/07/owl#TransitiveProperty",
								checkResource("http://www.w3.org/2002/07/owl#TransitiveProperty"));
				propertyTypeResourceMap
						.put("http://www.w3.org/2002/07/owl#FunctionalProperty",
								checkResource("http://www.w3.org/2002/07/owl#FunctionalProperty"));
				propertyTypeResourceMap
						.put("http://www.w3.org/2002/07/owl#SymmetricProperty",
								checkResource("http://www.w3.org/2002/07/owl#SymmetricProperty"));
				propertyTypeResourceMap
						.put("http://www.w3.org/2002/07/owl#InverseFunctionalProperty",
								checkResource("http://www.w3.org/2002/07/owl#InverseFunctionalProperty"));
				propertyTypeResourceMap
						.put("http://www.w3.org/2002/07/owl#DatatypeProperty",
								checkResource("http://www.w3.org/2002/07/owl#DatatypeProperty"));
				propertyTypeResourceMap
						.put("http://www.w3.org/2002/07/owl#ObjectProperty",
								checkResource("http://www.w3.org/2002/07/owl#ObjectProperty"));
				initResourceMap = true;
			}
		} catch (SQLException e) {
			logger.error("unexcepted error when get resource with the given property type");
		}
		return propertyTypeResourceMap.get(name);
	}

	/**
	 * Finds the first ID_RANGE row that contains the ID and returns its index. Zero matches no
	 * row: the URI row starts at 1, and negating zero gives 0. Positive IDs above the dataRange
	 * upper bound also match no row. Long.MIN_VALUE negates to itself and stays negative, so it
	 * matches no row either.
	 */
	protected synchronized int classifyID(long id) {
		for (int i = 0; i < ID_TYPE_COUNT; i++) {
			if (ID_RANGE[i][2] == 1) {
				if (id >= ID_RANGE[i][0] && id <= ID_RANGE[i][1]) {
					return i;
				}
			} else {
				if (-id >= ID_RANGE[i][0] && -id <= ID_RANGE[i][1]) {
					return i;
				}
			}
		}
		// Reached only when no row matched, such as for zero or Long.MIN_VALUE.
		throw new SORRuntimeException(
				"ID is zero or ID is in an invalid range: " + id);
	}

	/**
	 * Called after every new connection so subclasses can prepare statements against it.
	 */
	protected abstract void prepareStatement() throws SQLException;

	/**
	 * When Config.isWAS() is true, a new connection is taken and statements are prepared on every
	 * call. Otherwise this happens only when there is no connection yet or the current one is
	 * closed.
	 */
	public synchronized void getConnection() throws SORException {
		try {
			if (Config.isWAS() == true) {
				conn = Config.getConnection();
				prepareStatement();
			} else if (conn == null || conn.isClosed()) {
				conn = Config.getConnection();
				prepareStatement();
			}
		} catch (SQLException e) {
			logger.fatal("Can not get connection.", e);
			throw new SORException("SQL Exception when getting connection.", e);
		}
	}

	/**
	 * The field is cleared only after close succeeds. If close throws, conn keeps the old
	 * reference and the error is rethrown as SORException.
	 */
	public synchronized void closeConnection() throws SORException {
		try {
			if (conn != null) {
				logger.info("closing connection "
						+ Integer.toHexString(System.identityHashCode(conn)));
				conn.close();
				conn = null;
			}
		} catch (SQLException e) {
			logger.error("SQL Exception when closing connection.", e);
			throw new SORException("SQL Exception when closing connection.", e);
		}
	}

	@Override
	public synchronized ResultSet executeQuery(String sql) throws SQLException {
		// Creates a fresh statement for each call and returns the result paired with the statement
		// that produced it.
		Statement stmt = conn.createStatement();
		return new ResultSetWithStatement(stmt.executeQuery(sql), stmt);
	}
	
	@Override
	public synchronized ResultSet executeQuery(AbstractStatementQuery statement) throws SQLException {		
		Statement stmt = conn.createStatement();		
		return new ResultSetWithStatement(stmt.executeQuery(statement.getSQL()), stmt);
	}

	/**
	 * The data-range table holds one row per member, so IDs are first collected into a set to drop
	 * duplicates. Each range is then rebuilt through selectDataRange, and the result order follows
	 * the set's iteration.
	 */
	public synchronized Collection<DataRange> listDataRanges()
			throws SQLException {
		ResultSet rs = tableDataRange.queryByAllWithoutVersion();
		HashSet<Long> idSet = new HashSet<Long>();
		while (rs.next()) {
			idSet.add(rs.getLong("id"));
		}
		rs.close();

		ArrayList<DataRange> result = new ArrayList<DataRange>();
		for (Long id : idSet) {
			result.add(selectDataRange(id));
		}

		return result;
	}

	/**
	 * A complete cache answers from memory as a copy. Otherwise the table is read directly, and
	 * the rows are not put into the cache.
	 */
	public synchronized Collection<Datatype> listDatatypes() throws SQLException {

		if (cacheURIToDatatype.isComplete()) {
			ArrayList<Datatype> result = new ArrayList<Datatype>();
			result.addAll(cacheURIToDatatype.values());
			return result;
		} else {
			ResultSet rs = tableDatatype.queryByAllWithoutVersion();
			ArrayList<Datatype> result = new ArrayList<Datatype>();
			while (rs.next()) {
				result.add(new Datatype(rs.getLong("id"), rs.getString("uri")));
			}
			rs.close();
			return result;
		}
	}

	@Override
	public synchronized Resource checkResource(String uri) throws SQLException {
		ResultSet rs = tableURI.queryByHashcodeWithoutVersion(uri.hashCode());
		while (rs.next()) {
			String u = rs.getString("uri");
			if (uri.equals(u)) {
				long id = rs.getLong("id");
				Resource r = new Resource(id, u);
				rs.close();
				return r;
			}
		}
		rs.close();
		return null;
	}

	@Override
	public synchronized Datatype checkDatatype(String uri) throws SQLException {
		Entity ee = cacheURIToDatatype.get(uri);
		if (ee != null && ee instanceof Datatype) {
			return (Datatype) ee;
		} else if (cacheURIToDatatype.isComplete()) {
			return null;
		}

		ResultSet rs = tableURI.queryByHashcodeWithoutVersion(uri.hashCode());
		while (rs.next()) {
			String u = rs.getString("uri");
			if (uri.equals(u)) {
				long id = rs.getLong("id");
				rs.close();

				rs = tableDatatype.queryByIDWithoutVersion(id);
				if (rs.next()) {
					Datatype d = new Datatype(id, u);
					cacheURIToDatatype.put(u, d);
					rs.close();
					return d;
				} else {
					rs.close();
					return null;
				}
			}
		}
		rs.close();
		return null;
	}

	@Override
	public synchronized Graph checkGraph(String uri) throws SQLException {
		Graph graph = cacheGraphNameToGraph.get(uri);
		if (graph != null) {
			return graph;
		} else if (cacheGraphNameToGraph.isComplete()) {
			return null;
		}

		ResultSet rs = tableURI.queryByHashcodeWithoutVersion(uri.hashCode());
		while (rs.next()) {
			String u = rs.getString("uri");
			if (u.equals(uri)) {
				long id = rs.getLong("id");
			
				rs.close();
				rs = tableGraph.queryByIDWithoutVersion(id);

				if (rs.next()) {
					graph = new Graph(id, u);
					rs.close();
					return graph;
				} else {
					rs.close();
					return null;
				}
			}
		}

		rs.close();
		return null;
	}

	/**
	 * The table query finds a range whose members are exactly the given literal IDs. The returned
	 * object is built from the caller's literals rather than read back from the database.
	 */
	public synchronized DataRange checkDataRange(Collection<Literal> literals)
			throws SQLException {
		ArrayList<Long> literalIDs = new ArrayList<Long>();
		for (Literal l : literals) {
			literalIDs.add(l.getID());
		}
		Long id = tableDataRange.queryByAllMembersWithoutVersion(literalIDs);
		if (id == null) {
			return null;
		} else {
			DataRange d = new DataRange(id);
			d.addLiterals(literals);
			return d;
		}
	}

	@Override
	public synchronized Literal checkLiteral(String lexical, String langTag,
			Datatype datatype) throws SQLException {

		try {
			// A lexical form longer than 1950 characters is re-decoded and then cut to its first
			// 1950 characters. This happens before the key and hash code are built, so lookups use
			// the shortened text.
			if (lexical.length() > 1950) {
				lexical = new String(lexical.getBytes(), "utf-8");
				lexical = lexical.substring(0, 1950);
			}

			LiteralKey key = new LiteralKey(lexical, langTag,
					datatype == null ? null : datatype.getURI());
			Literal l = cacheLexicalToLiteral.get(key);
			if (l != null) {
				return l;
			} else if (cacheLexicalToLiteral.isComplete()) {
				return null;
			}

			ResultSet rs;
			// With a datatype, candidates are narrowed by hash and datatype ID. Without one, they
			// are narrowed by hash and language tag, except for database type 3 with an empty tag,
			// where hash alone is used.
			if (datatype != null) {
				rs = tableLiteral.queryByHashcodeAndDatatypeIDWithoutVersion(
						lexical.hashCode(), datatype.getID());
			}

			else {
				if (Config.getDatabaseType() == 3 && langTag.equals("")) {
					rs = tableLiteral.queryByHashcodeWithoutVersion(lexical
							.hashCode());
				} else {
					rs = tableLiteral
							.queryByHashcodeAndLangtagWithoutVersion(
									lexical.hashCode(), langTag);
				}

			}

			// Hash codes can collide, so each candidate's full lexical form is compared. A plain
			// literal matches only a row without a datatype.
			while (rs.next()) {
				long id = rs.getLong("id");
				String lex = rs.getString("lexical");
				if (lex == null) {
					lex = "";
				}
				if (lexical.equals(lex) && (datatype != null || rs.getObject("datatypeid") == null)) {
					l = new Literal(id, lex, langTag, datatype);
					cacheLexicalToLiteral.put(key, l);
					rs.close();
					return l;
				}
			}
			rs.close();
			return null;
		}

		catch (UnsupportedEncodingException e) {
			
			// The encoding failure is reported as an SQLException, so callers handle a single
			// exception type; the original cause is not attached.
			throw new SQLException("Unsupported character in the literal");
		}
	}

	/**
	 * Returns the URI stored for an ID, or null when no row exists.
	 */
	public synchronized String selectURI(long id) throws SQLException {
		ResultSet rs = tableURI.queryByIDWithoutVersion(id);
		if (rs.next()) {
			String uri = rs.getString("uri");
			rs.close();
			return uri;
		} else {
			rs.close();
		}
		return null;
	}



	/**
	 * Lists all graph URIs except inferred ones. For example, a URI containing the second inferred
	 * prefix followed by "x" is skipped.
	 */
	public synchronized String[] selectAllGraphs() throws SQLException {
		String graph = null;
		ArrayList<String> graphs = new ArrayList<String>();

		ResultSet rs = tableGraph.queryByAllWithoutVersion();
		while (rs.next()) {
			graph = rs.getString("uri");			
			if (graph.indexOf(INFERRED_TBOX_GRAPH) == -1 && graph.indexOf(INFERRED_COMMON_GRAPH) == -1 && graph.indexOf(INFERRED_USER_GRAPH) == -1 ) {
				graphs.add(graph);	
			}			
		}
		rs.close();

		String[] result = new String[graphs.size()];
		return graphs.toArray(result);
	}

	/**
	 * Reads the graph row by ID and builds a fresh Graph each time; the graph cache is neither
	 * consulted nor filled.
	 */
	public synchronized Graph selectGraph(long id) throws SQLException {
		ResultSet rs = tableGraph.queryByIDWithoutVersion(id);
		if (rs.next()) {
			Graph g = new Graph(rs.getLong("id"), rs.getString("uri"));
			rs.close();
			return g;
		} else {
			rs.close();
		}
		return null;
	}

	/**
	 * Collects one member literal ID per row, and returns null when the range has no members. Each
	 * member literal is then loaded through selectLiteral.
	 */
	public synchronized DataRange selectDataRange(long id) throws SQLException {
		ResultSet rs = tableDataRange.queryByIDWithoutVersion(id);
		ArrayList<Long> idList = new ArrayList<Long>();
		while (rs.next()) {
			idList.add(rs.getLong("memberid"));
		}
		rs.close();
		if (idList.size() == 0) {
			return null;
		} else {
			DataRange c = new DataRange(id);
			for (Long mID : idList) {
				c.addLiteral(selectLiteral(mID));
			}
			return c;
		}
	}

	/**
	 * Caches the datatype by URI even when the cache is incomplete, so later checkDatatype calls
	 * can hit it.
	 */
	public synchronized Datatype selectDatatype(long id) throws SQLException {
		ResultSet rs = tableDatatype.queryByIDWithoutVersion(id);
		if (rs.next()) {
			String uri = rs.getString("uri");
			rs.close();
			Datatype d = new Datatype(id, uri);

			cacheURIToDatatype.put(uri, d);
			return d;
		} else {
			rs.close();
		}
		return null;
	}

	/**
	 * Loads a literal by ID and caches it under the same key shape checkLiteral builds.
	 */
	public synchronized Literal selectLiteral(long id) throws SQLException {
		ResultSet rs = tableLiteral.queryByIDWithoutVersion(id);
		if (rs.next()) {
			String lexical = rs.getString("lexical");
			if (lexical == null) {
				lexical = "";
			}
			String language = rs.getString("lang");
			if (language == null) {
				language = "";
			}
			long datatypeID = rs.getLong("datatypeid");
			rs.close();
			// getLong returns 0 for SQL NULL, so zero here means a plain literal that keeps its
			// language tag.
			if (datatypeID == 0) {
				Literal l = new Literal(id, lexical, language, null);
				cacheLexicalToLiteral.put(new LiteralKey(lexical, language,
						null), l);
				return l;
			} else {
				Datatype datatype = selectDatatype(datatypeID);
				// A typed literal is built with an empty language tag and keyed by the datatype
				// URI, whatever language the row held.
				Literal l = new Literal(id, lexical, "", datatype);
				cacheLexicalToLiteral.put(new LiteralKey(lexical, "", datatype
						.getURI()), l);
				return l;
			}
		} else {
			rs.close();
		}
		return null;
	}

	/**
	 * Resolves the rule's URI to an ID, reads the serialized rule text from the rcontent column,
	 * and rebuilds the rule with Rule.deserialize.
	 */
	public synchronized Rule selectRule(String uri) throws Exception {
		Resource resource = checkResource(uri);

		if (resource == null){
			return null;
		}
		
		ResultSet rs = tableRule.queryByIDWithoutVersion(resource.getID());
		if (rs.next()) {
			String ruleContent = rs.getString("rcontent");

			rs.close();
			return Rule.deserialize(ruleContent);
		} else {
			rs.close();
		}
		return null;
	}

	/**
	 * Returns the URI of every stored rule, issuing one selectURI query per rule row. An ID
	 * without a URI row contributes null.
	 */
	public synchronized String[] selectRule() throws Exception {
		long id = 0;
		ArrayList<String> list = new ArrayList<String>();

		ResultSet rs = tableRule.queryByAllWithoutVersion();
		while (rs.next()) {
			id = rs.getLong("id");
			list.add(selectURI(id));
		}

		rs.close();

		String[] result = new String[list.size()];
		return list.toArray(result);
	}

	/**
	 * Each ruleset row names one member rule by ID, which is turned back into a URI. A ruleset
	 * with no member rows returns null even if its URI exists.
	 */
	public synchronized RuleSet selectRuleSet(String uri) throws SQLException,
			SORException {
		Resource resource = checkResource(uri);
		if (resource == null) {
			return null;
		}
		boolean exist = false;
		ResultSet rs = tableRuleset.queryByIDWithoutVersion(resource.getID());
		RuleSet ruleSet = new RuleSet(uri);
		while (rs.next()) {
			ruleSet.addRule(selectURI(rs.getLong("memberid")));
			exist = true;
		}
		rs.close();

		if (exist) {
			return ruleSet;
		} else {
			return null;
		}
	}

	/**
	 * Only the first version row for the resource is used. Null means either an unknown URI or no
	 * version row.
	 */
	public synchronized Version selectVersion(String uri) throws SQLException,
			SORException {
		Resource resource = checkResource(uri);
		if (resource == null) {
			return null;
		}
		ResultSet rs = tableVersion.queryByIDWithoutVersion(resource.getID());
		Version version = null;
		if (rs.next()) {
			version = new Version(uri, rs.getLong("vstamp"), rs
					.getString("vproperty"), rs.getString("vpropertyval"));
		}
		rs.close();
		return version;
	}

	/**
	 * Lists every version, resolving each ID back to its URI with one extra query per row.
	 */
	public synchronized Version[] selectVersion() throws SQLException,
			SORException {
		Version version = null;
		ArrayList<Version> list = new ArrayList<Version>();

		ResultSet rs = tableVersion.queryByAllWithoutVersion();
		while (rs.next()) {
			version = new Version(selectURI(rs.getLong("id")), rs
					.getLong("vstamp"), rs.getString("vproperty"), rs
					.getString("vpropertyval"));
			list.add(version);
		}
		rs.close();

		Version[] result = new Version[list.size()];
		return list.toArray(result);
	}

	/**
	 * Sorts the caller's array in place, then joins the IDs with commas. For example, IDs 7, 3 and
	 * 5 give "3,5,7". Duplicates are kept, so 3 and 3 give "3,3", and an empty array gives "".
	 */
	protected synchronized String getGraphsetURI(Graph[] graphs) {
		Arrays.sort(graphs, new GraphComparator());
		StringBuffer id = new StringBuffer();
		int size = graphs.length;
		for (int i = 0; i < size; i++) {
			if (i == size - 1) {
				id.append(graphs[i].getID());
			} else {
				id.append(graphs[i].getID() + ",");
			}
		}
		return id.toString();
	}

	/**
	 * Finds inferred graphs recorded for exactly this graph set and returns only graphs that were
	 * not already in the input. The input array is reordered by getGraphsetURI.
	 */
	@Override
	public synchronized Graph[] selectInferenceResult(Graph[] graphs)
			throws SQLException {
		String graphSetID1 = getGraphsetURI(graphs);
		ArrayList<Graph> graphList = new ArrayList<Graph>();
		HashSet<Long> graphIDSet = new HashSet<Long>();
		// Seeding the set with the input IDs means inferred graphs that repeat an input, or repeat
		// each other, are added only once.
		for (int i = 0; i < graphs.length; i++) {
			graphIDSet.add(graphs[i].getID());
		}
		long gid1 = 0;
		long gid2 = 0;
		long gid3 = 0;
		String graphSetID2 = null;
		Statement stmt = conn.createStatement();

		Table inferenceTable = tableInferenceResult.getTable();
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		selectStmt.addFrom(inferenceTable);
		selectStmt.addResult(inferenceTable.getColumn("gsetid"));
		selectStmt.addResult(inferenceTable.getColumn("gid1"));
		selectStmt.addResult(inferenceTable.getColumn("gid2"));
		selectStmt.addResult(inferenceTable.getColumn("gid3"));

		try {
			ResultSet rs = stmt.executeQuery(selectStmt.getSQL());
			// Every inference row is read, and its gsetid is resolved to a URI to compare with the
			// ID string. For example, input IDs 3 and 5 give "3,5". A matching row with gid1 9,
			// gid2 0 and gid3 3 adds only graph 9.
			while (rs.next()) {
				graphSetID2 = selectURI(rs.getLong("gsetid"));
				if (graphSetID1.equals(graphSetID2)) {
					gid1 = rs.getLong("gid1");
					if (gid1 != 0 && !graphIDSet.contains(gid1)) {
						graphList.add(selectGraph(gid1));
						graphIDSet.add(gid1);
					}
					gid2 = rs.getLong("gid2");
					if (gid2 != 0 && !graphIDSet.contains(gid2)) {
						graphList.add(selectGraph(gid2));
						graphIDSet.add(gid2);
					}
					gid3 = rs.getLong("gid3");
					if (gid3 != 0 && !graphIDSet.contains(gid3)) {
						graphList.add(selectGraph(gid3));
						graphIDSet.add(gid3);
					}
				}
			}
			rs.close();
			stmt.close();
			return graphList.toArray(new Graph[graphList.size()]);
		} finally {
			closeQuietly(stmt);
		}
	}

	/**
	 * Cache key for URI-based lookups within one graph. Two keys are equal when both the URI and
	 * the graph ID match.
	 */
	protected class URIAndGraph {

		public URIAndGraph(String uri, long graphID) {
			this.uri = uri;
			this.graphID = graphID;
		}

		public String uri;
		public long graphID;

		/**
		 * Builds a string from both fields. Keys that are equal produce the same string, so
		 * hashCode stays consistent with equals.
		 */
		String getDIGSyntax() {
			return "<catom name=\"" + uri + "\"/><graph name\"" + graphID
					+ "\">";
		}

		@Override
		public int hashCode() {
			return getDIGSyntax().hashCode();
		}

		/**
		 * The exact-class check means a subclass instance never equals a URIAndGraph. A null URI
		 * equals only another null URI with the same graph ID.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			URIAndGraph other = (URIAndGraph) obj;
			if (graphID != other.graphID)
				return false;
			if (uri == null) {
				if (other.uri != null)
					return false;
			} else if (!uri.equals(other.uri))
				return false;
			return true;
		}
	}

	/**
	 * Cache key for ID-based lookups within one graph. Equality and hashing follow the same
	 * pattern as URIAndGraph, using the numeric ID in place of the URI.
	 */
	protected class IDAndGraph {

		public IDAndGraph(long id, long graphID) {
			this.id = id;
			this.graphID = graphID;
		}

		public long id;
		public long graphID;

		String getDIGSyntax() {
			return "<catom name=\"" + id + "\"/><graph name\"" + graphID + "\">";
		}

		@Override
		public int hashCode() {
			return getDIGSyntax().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			IDAndGraph other = (IDAndGraph) obj;
			if (graphID != other.graphID)
				return false;
			if (id != other.id)
				return false;
			return true;
		}
	}
}
