/*
 * Resolves the entities of one named knowledge base from relational tables: individuals,
 * ontologies, atomic classes, properties and composite class expressions. The constructor opens
 * the connection, then loads the name-to-id map from the kb table, then describes every
 * per-knowledge-base table (each name suffixed with that id), and finally prepares statements on
 * them; that order is required. URI-based check methods hash the URI, confirm the exact string,
 * then test the relevant entity table for the graph and optional version, while id-based select
 * methods test first and fetch the URI afterwards. selectConcept dispatches on classifyID, and the
 * composite builders recurse back into it for their parts. Every lookup method is synchronized and
 * shares the inherited caches, which are written only when no version is given.
 */
package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.db.sql.DatatypeFactory;
import com.ibm.iodt.sor.db.sql.Index;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.element.AtomicConcept;
import com.ibm.iodt.sor.element.BooleanConcept;
import com.ibm.iodt.sor.element.CardinalityConcept;
import com.ibm.iodt.sor.element.Concept;
import com.ibm.iodt.sor.element.Datatype;
import com.ibm.iodt.sor.element.Entity;
import com.ibm.iodt.sor.element.EnumeratedConcept;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Individual;
import com.ibm.iodt.sor.element.Ontology;
import com.ibm.iodt.sor.element.Property;
import com.ibm.iodt.sor.element.RestrictionConcept;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Query side of the store for a single knowledge base. The tables, caches, connection, kb and
 * kbName it uses are inherited, since they are not declared here; the constructor and
 * initTableCollection fill them in for the knowledge base chosen by name.
 */
public class SPARQLDAO extends QueryDAOAdapter {
	/**
	 * Description of the shared kb table, the only table whose name carries no knowledge-base
	 * suffix; it is read once by fillInKBNameMap and is not registered in tableNameMap, so
	 * prepareStatement never touches it.
	 */
	protected Table tableKB;
	/**
	 * Maps each knowledge-base name read from the kb table to its numeric id. The constructor uses
	 * it to validate the requested name and to obtain the suffix appended to every table and index
	 * name.
	 */
	protected HashMap<String, Integer> kbNameMap = new HashMap<String, Integer>();
	
	/**
	 * Opening a DAO for a name that is not in the kb table throws SORRuntimeException after the
	 * connection has already been obtained. For example, if the kb table holds the row (7,
	 * "sales"), new SPARQLDAO("sales") sets kb to 7 and works against tables such as "uri7" and
	 * "class7".
	 */
	public SPARQLDAO(String kbName) throws SORException, SQLException {
		super();
		// The connection must exist before fillInKBNameMap runs, because that method creates its
		// Statement from conn.
		getConnection();
		fillInKBNameMap();
		// isExist is recorded before the check, so it is true on every instance that finishes
		// construction.
		isExist = kbNameMap.containsKey(kbName);
		if (!isExist) {
			throw new SORRuntimeException("The " + kbName + " does not exist!");
		}
		// kb must be set before initTableCollection, because every table and index name built
		// there is the logical name plus this id.
		this.kb = ((Integer)(kbNameMap.get(kbName))).intValue();
		this.kbName = kbName;
		// Table descriptions are created before prepareStatement, which walks tableNameMap and
		// would otherwise find nothing to prepare.
		initTableCollection();
		prepareStatement();
		// Both branches call the same initializer, so the caches start out empty whatever the
		// concurrency mode.
		if (Config.getConcurrencyMode()) {
			initCacheEmpty();
		} else {
			initCacheEmpty();
		}
	}
	
	/**
	 * Reads every (id, name) row of the kb table into kbNameMap. The table description is built in
	 * code rather than read from the database, and the SELECT is generated from it.
	 */
	protected void fillInKBNameMap() throws SORException {
		try {
			tableKB = new Table("kb");
			tableKB.addColumn("id", DatatypeFactory.createInt(), false);
			tableKB.addColumn("name", DatatypeFactory.createVarChar(50), false);
			
			// Clearing first means a second call replaces the map instead of merging stale entries
			// into it.
			kbNameMap.clear();
			SelectStatementBasic s = new SelectStatementBasic();
	        s.addFrom(tableKB);
	        s.addResult(tableKB.getColumn("id"));	
	        s.addResult(tableKB.getColumn("name"));		
	        Statement stmt = conn.createStatement();
	        ResultSet rs = stmt.executeQuery(s.getSQL());
	        // If two rows share a name, HashMap.put keeps the id of whichever row the result set
	        // returns last.
	        while (rs.next()) {
	        	int id = rs.getInt(1);
	        	String name = rs.getString(2);
	        	// The id is boxed so it can be stored in the map; the constructor unboxes it with
	        	// intValue.
	        	kbNameMap.put(name, new Integer(id));
	        }
	        rs.close();
	        stmt.close();			
		} catch (SQLException e) {
			throw new SORException("Database error occured", e);
		}
    }
    
    /**
     * Rebuilds the description of every table of this knowledge base and registers each in both
     * the inherited tables collection (for schema purposes, along with its indexes) and
     * tableNameMap under its unsuffixed logical name. Tables created with true as the second
     * constructor argument also register their temp table. Both collections are cleared first, so
     * repeated calls do not duplicate entries. Most entity tables key on (graphid, id), so the
     * same id can be present in several graphs independently.
     */
    @Override
    protected void initTableCollection() {
    	Index index = null;
		// Clearing both collections keeps them consistent with each other; prepareStatement relies
		// on tableNameMap alone.
		tables.clear();
		tableNameMap.clear();
		
		// create "latch" table
		if (Config.getConcurrencyMode()) {
			// The latch table exists only in concurrency mode; outside it tableLatch is not
			// assigned here and "latch" is absent from tableNameMap.
			tableLatch = new ReadOnlyTransactionTable("latch" + kb, false);
			tableLatch.addColumn("locked", DatatypeFactory.createInt(), false);
			tableLatch.setPrimaryKey("locked");
			tables.addTable(tableLatch.getTable());
			tableNameMap.put("latch", tableLatch);
		}

		// create	"uri" table
		tableURI = new ReadOnlyTransactionTable("uri" + kb, false);
		// URI strings are stored once with a numeric id and their Java hashCode. The check methods
		// look rows up by hashCode through the index added below, then compare the full string,
		// because different URIs can share a hash.
		tableURI.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableURI.addColumn("uri", DatatypeFactory.createVarChar(768), false);
		tableURI.addColumn("hashcode", DatatypeFactory.createInt(), false);
		tableURI.setPrimaryKey("id");
		tables.addTable(tableURI.getTable());
		// index		
		tables.addIndex(new Index("ind_uri_hash" + kb, tableURI.getTable().getColumn("hashcode")));
		// Every registration key is the logical name without the kb suffix, so the same key works
		// for any knowledge base.
		tableNameMap.put("uri", tableURI);
		
		// create	"ontology" table
		tableOntology = new ReadOnlyTransactionTable("ontology" + kb, true);
		// Ontology membership is recorded per graph: the composite primary key (graphid, id)
		// allows one id to be an ontology in several graphs.
		tableOntology.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableOntology.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableOntology.setPrimaryKey("graphid", "id");
		tables.addTable(tableOntology.getTable());
		tables.addTable(tableOntology.getTempTable());
		tableNameMap.put("ontology", tableOntology);
		
		// create	"class" table
		tableClass = new ReadOnlyTransactionTable("class" + kb, true);
		// Class membership table. Both named classes and anonymous class expressions must have a
		// row here, since every select*Class method checks it first and returns null when it is
		// missing for the graph and version.
		tableClass.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableClass.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableClass.setPrimaryKey("graphid", "id");
		tables.addTable(tableClass.getTable());
		tables.addTable(tableClass.getTempTable());
		tableNameMap.put("class", tableClass);
		
		// create	"property" table
		tableProperty = new ReadOnlyTransactionTable("property" + kb, true);
		// General property table consulted by checkProperty and selectProperty; the more specific
		// property tables that follow are queried by getProperty to set individual flags.
		tableProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableProperty.setPrimaryKey("graphid", "id");
		tables.addTable(tableProperty.getTable());
		tables.addTable(tableProperty.getTempTable());
		tableNameMap.put("property", tableProperty);

		// create	"property_obj" table
		tableObjectProperty = new ReadOnlyTransactionTable("property_obj" + kb, true);
		// Each of the flag tables from here to property_inf has the same id and graphid layout; a
		// row in one of them turns on the matching flag of a Property built by getProperty.
		tableObjectProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableObjectProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableObjectProperty.setPrimaryKey("graphid", "id");
		tables.addTable(tableObjectProperty.getTable());
		tables.addTable(tableObjectProperty.getTempTable());
		tableNameMap.put("property_obj", tableObjectProperty);
		
		// create	"property_dat" table
		tableDatatypeProperty = new ReadOnlyTransactionTable("property_dat" + kb, true);
		tableDatatypeProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableDatatypeProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableDatatypeProperty.setPrimaryKey("graphid", "id");
		tables.addTable(tableDatatypeProperty.getTable());
		tables.addTable(tableDatatypeProperty.getTempTable());
		tableNameMap.put("property_dat", tableDatatypeProperty);
		
		// create	"property_ann" table
		tableAnnotationProperty = new ReadOnlyTransactionTable("property_ann" + kb, true);
		tableAnnotationProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableAnnotationProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableAnnotationProperty.setPrimaryKey("graphid", "id");
		tables.addTable(tableAnnotationProperty.getTable());
		tables.addTable(tableAnnotationProperty.getTempTable());
		tableNameMap.put("property_ann", tableAnnotationProperty);
		
		// create	"property_tra" table
		tableTransitiveProperty = new ReadOnlyTransactionTable("property_tra" + kb, true);
		tableTransitiveProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableTransitiveProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableTransitiveProperty.setPrimaryKey("graphid", "id");
		tables.addTable(tableTransitiveProperty.getTable());
		tables.addTable(tableTransitiveProperty.getTempTable());
		tableNameMap.put("property_tra", tableTransitiveProperty);
		
		// create	"property_sym" table
		tableSymmetricProperty = new ReadOnlyTransactionTable("property_sym" + kb, true);
		tableSymmetricProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableSymmetricProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableSymmetricProperty.setPrimaryKey("graphid", "id");
		tables.addTable(tableSymmetricProperty.getTable());
		tables.addTable(tableSymmetricProperty.getTempTable());
		tableNameMap.put("property_sym", tableSymmetricProperty);
		
		// create	"property_fun" table
		tableFunctionalProperty = new ReadOnlyTransactionTable("property_fun" + kb, true);
		tableFunctionalProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableFunctionalProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableFunctionalProperty.setPrimaryKey("graphid", "id");
		tables.addTable(tableFunctionalProperty.getTable());
		tables.addTable(tableFunctionalProperty.getTempTable());
		tableNameMap.put("property_fun", tableFunctionalProperty);
		
		// create	"property_inf" table
		tableInverseFunctionalProperty = new ReadOnlyTransactionTable("property_inf" + kb, true);
		tableInverseFunctionalProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableInverseFunctionalProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableInverseFunctionalProperty.setPrimaryKey("graphid", "id");
		tables.addTable(tableInverseFunctionalProperty.getTable());
		tables.addTable(tableInverseFunctionalProperty.getTempTable());
		tableNameMap.put("property_inf", tableInverseFunctionalProperty);
		
		// create	"datatype" table
		tableDatatype = new ReadOnlyTransactionTable("datatype" + kb, false);
		// Datatypes are not per graph: no graphid column and no temp table, only an id and its
		// URI.
		tableDatatype.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableDatatype.addColumn("uri", DatatypeFactory.createVarChar(768), false);
		tableDatatype.setPrimaryKey("id");
		tables.addTable(tableDatatype.getTable());
		tableNameMap.put("datatype", tableDatatype);

		// create	"individual" table
		tableIndividual = new ReadOnlyTransactionTable("individual" + kb, true);
		tableIndividual.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableIndividual.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableIndividual.setPrimaryKey("graphid", "id");
		tables.addTable(tableIndividual.getTable());
		tables.addTable(tableIndividual.getTempTable());
		tableNameMap.put("individual", tableIndividual);
		
		// create	"literal" table
		tableLiteral = new ReadOnlyTransactionTable("literal" + kb, false);
		tableLiteral.addColumn("id", DatatypeFactory.createBigInt(), false);
		// For database type 3 the lexical and lang columns are created nullable; for every other
		// type they are NOT NULL.
		tableLiteral.addColumn("lexical", DatatypeFactory.createVarChar(1950), Config.getDatabaseType() == 3);
		tableLiteral.addColumn("lang", DatatypeFactory.createVarChar(100), Config.getDatabaseType() == 3);
		tableLiteral.addColumn("datatypeid", DatatypeFactory.createBigInt(), true);	
		tableLiteral.addColumn("hashcode", DatatypeFactory.createInt(), false);
		tableLiteral.setPrimaryKey("id");
		tables.addTable(tableLiteral.getTable());
		// index
		tables.addIndex(new Index("ind_lithash" + kb, tableLiteral.getTable().getColumn("hashcode")));
		// The hashcode index mirrors the one on the uri table, supporting lookup of literals by
		// hash before an exact comparison.
		tableNameMap.put("literal", tableLiteral);
		
		// create	"lit_number" table
		tableLiteralNumber = new ReadOnlyTransactionTable("lit_number" + kb, false);
		// Numeric literal values are kept as doubles with their own index on value, separate from
		// the lexical form in the literal table.
		tableLiteralNumber.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableLiteralNumber.addColumn("value", DatatypeFactory.createDouble(), false);
		tableLiteralNumber.setPrimaryKey("id");
		tables.addTable(tableLiteralNumber.getTable());
		// index
		tables.addIndex(new Index("ind_lit_num" + kb, tableLiteralNumber.getTable().getColumn("value")));
		tableNameMap.put("lit_number", tableLiteralNumber);

		// create	"lit_boolean" table
		tableLiteralBoolean = new ReadOnlyTransactionTable("lit_boolean" + kb, false);
		tableLiteralBoolean.addColumn("id", DatatypeFactory.createBigInt(), false);
		// Boolean literal values are stored as a small integer rather than a native boolean
		// column.
		tableLiteralBoolean.addColumn("value", DatatypeFactory.createSmallInt(), false);
		tableLiteralBoolean.setPrimaryKey("id");
		tables.addTable(tableLiteralBoolean.getTable());
		tableNameMap.put("lit_boolean", tableLiteralBoolean);
		
		// create	"lit_datetime" table
		tableLiteralDateTime = new ReadOnlyTransactionTable("lit_datetime" + kb, false);
		tableLiteralDateTime.addColumn("id", DatatypeFactory.createBigInt(), false);
		// Date-time literal values are stored as a big integer, and the index on value supports
		// comparisons on it.
		tableLiteralDateTime.addColumn("value", DatatypeFactory.createBigInt(), false);
		tableLiteralDateTime.setPrimaryKey("id");
		tables.addTable(tableLiteralDateTime.getTable());
		// index
		tables.addIndex(new Index("ind_lit_dt" + kb, tableLiteralDateTime.getTable().getColumn("value")));
		tableNameMap.put("lit_datetime", tableLiteralDateTime);
		
		// create	"intersection" table
		tableIntersection = new ReadOnlyTransactionTable("intersection" + kb, false);
		// Membership table for intersections: one row per (expression id, member id), so an
		// expression with three members has three rows. The same layout is used for union, oneof
		// and datarange; the memberid index supports finding the expressions a given member
		// belongs to.
		tableIntersection.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableIntersection.addColumn("memberid", DatatypeFactory.createBigInt(), false);
		tableIntersection.setPrimaryKey("id", "memberid");
		tables.addTable(tableIntersection.getTable());
		// index
		tables.addIndex(new Index("ind_intsect" + kb, tableIntersection.getTable().getColumn("memberid")));
		tableNameMap.put("intersection", tableIntersection);
		
		// create	"union" table
		tableUnion = new ReadOnlyTransactionTable("union" + kb, false);
		tableUnion.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableUnion.addColumn("memberid", DatatypeFactory.createBigInt(), false);
		tableUnion.setPrimaryKey("id", "memberid");
		tables.addTable(tableUnion.getTable());
		// index
		tables.addIndex(new Index("ind_union" + kb, tableUnion.getTable().getColumn("memberid")));
		tableNameMap.put("union", tableUnion);
		
		// create	"oneof" table
		tableOneOf = new ReadOnlyTransactionTable("oneof" + kb, false);
		tableOneOf.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableOneOf.addColumn("memberid", DatatypeFactory.createBigInt(), false);
		tableOneOf.setPrimaryKey("id", "memberid");
		tables.addTable(tableOneOf.getTable());
		// index
		tables.addIndex(new Index("ind_oneof" + kb, tableOneOf.getTable().getColumn("memberid")));
		tableNameMap.put("oneof", tableOneOf);
		
		// create "datarange" table
		tableDataRange = new ReadOnlyTransactionTable("datarange" + kb, false);
		tableDataRange.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableDataRange.addColumn("memberid", DatatypeFactory.createBigInt(), false);
		tableDataRange.setPrimaryKey("id", "memberid");
		tables.addTable(tableDataRange.getTable());
		// index
		tables.addIndex(new Index("ind_datarange" + kb, tableDataRange.getTable().getColumn("memberid")));
		tableNameMap.put("datarange", tableDataRange);
		
		// create	"complement" table
		tableComplement = new ReadOnlyTransactionTable("complement" + kb, false);
		tableComplement.addColumn("id", DatatypeFactory.createBigInt(), false);
		// Unlike the membership tables, a complement has exactly one target, so id alone is the
		// key.
		tableComplement.addColumn("targetid", DatatypeFactory.createBigInt(), false);
		tableComplement.setPrimaryKey("id");
		tables.addTable(tableComplement.getTable());
		tableNameMap.put("complement", tableComplement);
		
		// create	"somevaluesfrom" table
		tableSomeValuesFrom = new ReadOnlyTransactionTable("somevaluesfrom" + kb, false);
		tableSomeValuesFrom.addColumn("id", DatatypeFactory.createBigInt(), false);
		// Restriction tables hold one row per restriction id, naming the property and the target
		// id; hasvalue uses the same columns, where a negative targetid refers to a literal.
		tableSomeValuesFrom.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
		tableSomeValuesFrom.addColumn("targetid", DatatypeFactory.createBigInt(), false);
		tableSomeValuesFrom.setPrimaryKey("id");
		tables.addTable(tableSomeValuesFrom.getTable());
		tableNameMap.put("somevaluesfrom", tableSomeValuesFrom);
		
		// create	"allvaluesfrom" table
		tableAllValuesFrom = new ReadOnlyTransactionTable("allvaluesfrom" + kb, false);
		tableAllValuesFrom.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableAllValuesFrom.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
		tableAllValuesFrom.addColumn("targetid", DatatypeFactory.createBigInt(), false);
		tableAllValuesFrom.setPrimaryKey("id");
		tables.addTable(tableAllValuesFrom.getTable());
		tableNameMap.put("allvaluesfrom", tableAllValuesFrom);
	
		// create	"hasvalue" table
		tableHasValue = new ReadOnlyTransactionTable("hasvalue" + kb, false);
		tableHasValue.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableHasValue.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
		tableHasValue.addColumn("targetid", DatatypeFactory.createBigInt(), false);
		tableHasValue.setPrimaryKey("id");
		tables.addTable(tableHasValue.getTable());
		tableNameMap.put("hasvalue", tableHasValue);
		
		// create	"cardinality" table
		tableCardinality = new ReadOnlyTransactionTable("cardinality" + kb, false);
		tableCardinality.addColumn("id", DatatypeFactory.createBigInt(), false);
		// Cardinality restrictions store an integer count in place of a target; min and max
		// variants share this layout.
		tableCardinality.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
		tableCardinality.addColumn("cardinality", DatatypeFactory.createInt(), false);
		tableCardinality.setPrimaryKey("id");
		tables.addTable(tableCardinality.getTable());
		tableNameMap.put("cardinality", tableCardinality);
		
		// create	"mincardinality" table
		tableMinCardinality = new ReadOnlyTransactionTable("mincardinality" + kb, false);
		tableMinCardinality.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableMinCardinality.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
		tableMinCardinality.addColumn("cardinality", DatatypeFactory.createInt(), false);
		tableMinCardinality.setPrimaryKey("id");
		tables.addTable(tableMinCardinality.getTable());
		tableNameMap.put("mincardinality", tableMinCardinality);
		
		// create	"maxcardinality" table
		tableMaxCardinality = new ReadOnlyTransactionTable("maxcardinality" + kb, false);
		tableMaxCardinality.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableMaxCardinality.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
		tableMaxCardinality.addColumn("cardinality", DatatypeFactory.createInt(), false);
		tableMaxCardinality.setPrimaryKey("id");
		tables.addTable(tableMaxCardinality.getTable());
		tableNameMap.put("maxcardinality", tableMaxCardinality);
		
		// create	"subpropertyof" table
		tableSubPropertyOf = new ReadOnlyTransactionTable("subpropertyof" + kb, true);
		// The primary key starts with graphid, and the extra index on (graphid, superid) serves
		// lookups from the super side.
		tableSubPropertyOf.addColumn("subid", DatatypeFactory.createBigInt(), false);
		tableSubPropertyOf.addColumn("superid", DatatypeFactory.createBigInt(), false);
		tableSubPropertyOf.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableSubPropertyOf.setPrimaryKey("graphid", "subid", "superid");
		tables.addTable(tableSubPropertyOf.getTable());
		tables.addTable(tableSubPropertyOf.getTempTable());
		// index
		tables.addIndex(new Index("ind_sub_prop" + kb, tableSubPropertyOf.getTable().getColumn("graphid"), tableSubPropertyOf.getTable().getColumn("superid")));
		// Registered under "subpropertyof"; subclassof below repeats the same layout and indexing
		// for classes.
		tableNameMap.put("subpropertyof", tableSubPropertyOf);
		
		// create	"subclassof" table
		tableSubClassOf = new ReadOnlyTransactionTable("subclassof" + kb, true);
		tableSubClassOf.addColumn("subid", DatatypeFactory.createBigInt(), false);
		tableSubClassOf.addColumn("superid", DatatypeFactory.createBigInt(), false);
		tableSubClassOf.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableSubClassOf.setPrimaryKey("graphid", "subid", "superid");
		tables.addTable(tableSubClassOf.getTable());
		tables.addTable(tableSubClassOf.getTempTable());
		// index
		tables.addIndex(new Index("ind_sub_class" + kb, tableSubClassOf.getTable().getColumn("graphid"), tableSubClassOf.getTable().getColumn("superid")));
		tableNameMap.put("subclassof", tableSubClassOf);
		
		// create	"disjointclass" table
		tableDisjointClass = new ReadOnlyTransactionTable("disjointclass" + kb, true);
		// Disjointness and inverse-property pairs are stored as ordered pairs under a graph, keyed
		// on all three columns.
		tableDisjointClass.addColumn("classid1", DatatypeFactory.createBigInt(), false);
		tableDisjointClass.addColumn("classid2", DatatypeFactory.createBigInt(), false);
		tableDisjointClass.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableDisjointClass.setPrimaryKey("graphid", "classid1", "classid2");
		tables.addTable(tableDisjointClass.getTable());
		tables.addTable(tableDisjointClass.getTempTable());
		tableNameMap.put("disjointclass", tableDisjointClass);
		
		// create	"inversepropertyof" table
		tableInversePropertyOf = new ReadOnlyTransactionTable("inversepropertyof" + kb, true);
		tableInversePropertyOf.addColumn("propertyid1", DatatypeFactory.createBigInt(), false);
		tableInversePropertyOf.addColumn("propertyid2", DatatypeFactory.createBigInt(), false);
		tableInversePropertyOf.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableInversePropertyOf.setPrimaryKey("graphid", "propertyid1", "propertyid2");
		tables.addTable(tableInversePropertyOf.getTable());
		tables.addTable(tableInversePropertyOf.getTempTable());
		tableNameMap.put("inversepropertyof", tableInversePropertyOf);
		
		// create	"domain" table
		tableDomain = new ReadOnlyTransactionTable("domain" + kb, true);
		tableDomain.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
		tableDomain.addColumn("classid", DatatypeFactory.createBigInt(), false);
		tableDomain.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableDomain.setPrimaryKey("graphid", "propertyid", "classid");
		tables.addTable(tableDomain.getTable());
		tables.addTable(tableDomain.getTempTable());
		// index
		tables.addIndex(new Index("ind_domain" + kb, tableDomain.getTable().getColumn("graphid"), tableDomain.getTable().getColumn("classid")));
		tableNameMap.put("domain", tableDomain);
		
		// create	"range" table
		tableRange = new ReadOnlyTransactionTable("range" + kb, true);
		tableRange.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
		tableRange.addColumn("classid", DatatypeFactory.createBigInt(), false);
		tableRange.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableRange.setPrimaryKey("graphid", "propertyid", "classid");
		tables.addTable(tableRange.getTable());
		tables.addTable(tableRange.getTempTable());
		// index
		tables.addIndex(new Index("ind_range" + kb, tableRange.getTable().getColumn("graphid"), tableRange.getTable().getColumn("classid")));
		tableNameMap.put("range", tableRange);

		// create	"relationshipind" table
		tableRelationshipIndividual = new ReadOnlyTransactionTable("relationshipind" + kb, true);
		// Triples between resources. The key covers graph, subject, predicate and object, so an
		// identical triple can be stored only once per graph.
		tableRelationshipIndividual.addColumn("subjectid", DatatypeFactory.createBigInt(), false);
		tableRelationshipIndividual.addColumn("predicateid", DatatypeFactory.createBigInt(), false);
		tableRelationshipIndividual.addColumn("objectid", DatatypeFactory.createBigInt(), false);
		tableRelationshipIndividual.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableRelationshipIndividual.setPrimaryKey("graphid","subjectid","predicateid","objectid");
		// Dimensions are declared on graphid and predicateid for this table, whereas the literal
		// and utility triple tables declare predicateid alone.
		tableRelationshipIndividual.getTable().addDimension("graphid", "predicateid");
		tables.addTable(tableRelationshipIndividual.getTable());
		tables.addTable(tableRelationshipIndividual.getTempTable());
		// index
		index = new Index("ind_ri_po" + kb, tableRelationshipIndividual.getTable().getColumn("graphid"), tableRelationshipIndividual.getTable().getColumn("predicateid"), tableRelationshipIndividual.getTable().getColumn("objectid"));
		// The (graphid, predicateid, objectid) index is always added but is marked clustered only
		// when the database type is not 5.
		if (Config.getDatabaseType() != 5) {
			index.setClustered(true);
		}
		tables.addIndex(index);
		tableNameMap.put("relationshipind", tableRelationshipIndividual);

		// create	"relationshiplit" table
		tableRelationshipLiteral = new ReadOnlyTransactionTable("relationshiplit" + kb, true);
		tableRelationshipLiteral.addColumn("subjectid", DatatypeFactory.createBigInt(), false);
		tableRelationshipLiteral.addColumn("predicateid", DatatypeFactory.createBigInt(), false);
		tableRelationshipLiteral.addColumn("objectid", DatatypeFactory.createBigInt(), false);
		tableRelationshipLiteral.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableRelationshipLiteral.setPrimaryKey("graphid", "subjectid","predicateid","objectid");
		// This triple table declares only predicateid as a dimension, and its index below starts
		// with predicateid rather than graphid.
		tableRelationshipLiteral.getTable().addDimension("predicateid");
		tables.addTable(tableRelationshipLiteral.getTable());
		tables.addTable(tableRelationshipLiteral.getTempTable());
		// index
		index = new Index("ind_rl_po" + kb, tableRelationshipLiteral.getTable().getColumn("predicateid"), tableRelationshipLiteral.getTable().getColumn("objectid"));
		// As with the other triple tables, the index is marked clustered only when the database
		// type is not 5.
		if (Config.getDatabaseType() != 5) {
			index.setClustered(true);
		}
		tables.addIndex(index);
		tableNameMap.put("relationshiplit", tableRelationshipLiteral);

		// create	"typeof" table
		tableTypeOf = new ReadOnlyTransactionTable("typeof" + kb, true);
		tableTypeOf.addColumn("individualid", DatatypeFactory.createBigInt(), false);
		tableTypeOf.addColumn("classid", DatatypeFactory.createBigInt(), false);
		tableTypeOf.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableTypeOf.setPrimaryKey("graphid", "individualid", "classid");
		// Type assertions are keyed by graph, individual and class, with dimensions on graphid and
		// classid.
		tableTypeOf.getTable().addDimension("graphid", "classid");
		tables.addTable(tableTypeOf.getTable());
		tables.addTable(tableTypeOf.getTempTable());
		// index
		if (Config.getDatabaseType() != 5) {
			// Unlike the triple tables, the typeof index is not created at all when the database
			// type is 5, instead of being created unclustered.
			index = new Index("ind_to_c" + kb, tableTypeOf.getTable().getColumn("graphid"), tableTypeOf.getTable().getColumn("classid"));
			index.setClustered(true);
			tables.addIndex(index);
		}
		tableNameMap.put("typeof", tableTypeOf);

		// create	"sameindividual" table
		tableSameIndividual = new ReadOnlyTransactionTable("sameindividual" + kb, true);
		tableSameIndividual.addColumn("individualid1", DatatypeFactory.createBigInt(), false);
		tableSameIndividual.addColumn("individualid2", DatatypeFactory.createBigInt(), false);
		tableSameIndividual.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableSameIndividual.setPrimaryKey("graphid", "individualid1", "individualid2");
		tables.addTable(tableSameIndividual.getTable());
		tables.addTable(tableSameIndividual.getTempTable());
		tableNameMap.put("sameindividual", tableSameIndividual);
		
		// create	"differentindividual" table
		tableDifferentIndividual = new ReadOnlyTransactionTable("differentindividual" + kb, true);
		tableDifferentIndividual.addColumn("individualid1", DatatypeFactory.createBigInt(), false);
		tableDifferentIndividual.addColumn("individualid2", DatatypeFactory.createBigInt(), false);
		tableDifferentIndividual.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableDifferentIndividual.setPrimaryKey("graphid", "individualid1", "individualid2");
		tables.addTable(tableDifferentIndividual.getTable());
		tables.addTable(tableDifferentIndividual.getTempTable());
		tableNameMap.put("differentindividual", tableDifferentIndividual);
		
		// create	"utility" table
		tableUtility = new ReadOnlyTransactionTable("utility" + kb, true);
		// Same triple layout as relationshiplit, with its own clustered-unless-type-5 index on
		// (predicateid, objectid).
		tableUtility.addColumn("subjectid", DatatypeFactory.createBigInt(), false);
		tableUtility.addColumn("predicateid", DatatypeFactory.createBigInt(), false);
		tableUtility.addColumn("objectid", DatatypeFactory.createBigInt(), false);
		tableUtility.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableUtility.setPrimaryKey("graphid", "subjectid", "predicateid", "objectid");
		tableUtility.getTable().addDimension("predicateid");
		tables.addTable(tableUtility.getTable());
		tables.addTable(tableUtility.getTempTable());
		// index
		index = new Index("ind_utility_po" + kb, tableUtility.getTable().getColumn("predicateid"), tableUtility.getTable().getColumn("objectid"));
		if (Config.getDatabaseType() != 5) {
			index.setClustered(true);
		}
		tables.addIndex(index);
		tableNameMap.put("utility", tableUtility);
		
		// create	"runtime" table
		tableRuntime = new ReadOnlyTransactionTable("runtime" + kb, false);
		// Key-value table with string keys of at most 20 characters and big-integer values.
		tableRuntime.addColumn("rkey", DatatypeFactory.createVarChar(20), false);
		tableRuntime.addColumn("rvalue", DatatypeFactory.createBigInt(), false);
		tableRuntime.setPrimaryKey("rkey");
		tables.addTable(tableRuntime.getTable());
		tableNameMap.put("runtime", tableRuntime);

		// create	"resultstring" table
		tableResultString = new ReadOnlyTransactionTable("resultstring" + kb, false);
		// Result strings allow one character more than the 1950-character text columns used
		// elsewhere.
		tableResultString.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableResultString.addColumn("string", DatatypeFactory.createVarChar(1951), false);
		tableResultString.setPrimaryKey("id");
		tables.addTable(tableResultString.getTable());
		tableNameMap.put("resultstring", tableResultString);
		
		// create	"dummy" table
		tableDummy = new ReadOnlyTransactionTable("dummy"+kb, false);
		// The dummy table has no primary key, and both columns may be null.
		tableDummy.addColumn("dummyid", DatatypeFactory.createBigInt(), true);
		tableDummy.addColumn("dummystring", DatatypeFactory.createVarChar(10), true);
		tables.addTable(tableDummy.getTable());
		tableNameMap.put("dummy", tableDummy);		
		
		// create	"version" table
		tableVersion = new ReadOnlyTransactionTable("version" + kb, false);
		// Version rows carry a numeric stamp plus an optional property name and value.
		tableVersion.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableVersion.addColumn("vstamp", DatatypeFactory.createBigInt(), false);
		tableVersion.addColumn("vproperty", DatatypeFactory.createVarChar(768), true);
		tableVersion.addColumn("vpropertyval", DatatypeFactory.createVarChar(1950), true);
		tableVersion.setPrimaryKey("id");
		tables.addTable(tableVersion.getTable());
		tableNameMap.put("version", tableVersion);
		
		// create	"inferenceresult" table
		tableInferenceResult = new ReadOnlyTransactionTable("inferenceresult" + kb, false);
		// Keyed by (gsetid, rsetid); the three gid columns may be null.
		tableInferenceResult.addColumn("gsetid", DatatypeFactory.createBigInt(), false);
		tableInferenceResult.addColumn("rsetid", DatatypeFactory.createBigInt(), false);
		tableInferenceResult.addColumn("gid1", DatatypeFactory.createBigInt(), true);
		tableInferenceResult.addColumn("gid2", DatatypeFactory.createBigInt(), true);
		tableInferenceResult.addColumn("gid3", DatatypeFactory.createBigInt(), true);
		tableInferenceResult.setPrimaryKey("gsetid", "rsetid");
		tables.addTable(tableInferenceResult.getTable());
		tableNameMap.put("inferenceresult", tableInferenceResult);
		
		// create	"ruleset" table
		tableRuleset = new ReadOnlyTransactionTable("ruleset" + kb, false);
		tableRuleset.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableRuleset.addColumn("memberid", DatatypeFactory.createBigInt(), false);
		// The ruleset key is ordered (memberid, id), the reverse of the intersection, union, oneof
		// and datarange keys.
		tableRuleset.setPrimaryKey("memberid", "id");
		tables.addTable(tableRuleset.getTable());
		tableNameMap.put("ruleset", tableRuleset);
		
		// create	"rule" table
		tableRule = new ReadOnlyTransactionTable("rule" + kb, false);
		tableRule.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableRule.addColumn("rcontent", DatatypeFactory.createVarChar(1950), true);
		tableRule.setPrimaryKey("id");
		tables.addTable(tableRule.getTable());
		tableNameMap.put("rule", tableRule);
		
		// create	"graph" table
		tableGraph = new ReadOnlyTransactionTable("graph" + kb, false);
		// Graph ids and their URIs; entity tables refer to these ids through their graphid
		// columns.
		tableGraph.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableGraph.addColumn("uri", DatatypeFactory.createVarChar(768), false);
		tableGraph.setPrimaryKey("id");
		tables.addTable(tableGraph.getTable());
		tableNameMap.put("graph", tableGraph);
    }
	
    /**
     * Prepares the statements of every table registered in tableNameMap against the current
     * connection. It must run after initTableCollection and after getConnection; tables not
     * registered in the map, such as the kb table, are not prepared.
     */
    @Override
    protected void prepareStatement() throws SQLException {
        Iterator<AbstractTransactionTable> iter = tableNameMap.values().iterator();
        AbstractTransactionTable table;
        
        // Iteration order follows the HashMap and is not meaningful; each table prepares
        // independently.
        while (iter.hasNext()) {
        	table = ((AbstractTransactionTable)(iter.next()));
        	table.prepareStatement(conn);
        }
    }
 
    /**
     * Returns the individual for a URI in a graph, or null. With no version, the URI-and-graph
     * cache is tried first; with a version, the database is always queried and nothing is cached.
     * Cache keys combine URI and graph id, so the same URI in graphs 1 and 2 occupies two entries.
     */
    @Override
    synchronized public Individual checkIndividual(String uri, Graph graph, Version version) throws SQLException {
		if (version == null) {
			Individual cached = cacheURIAndGraphToIndividual.get(new URIAndGraph(uri, graph.getID()));
			if (cached != null) {
				return cached;
			}
			// When the cache reports itself complete, a miss means the individual does not exist,
			// and the method returns without touching the database.
			if (cacheURIAndGraphToIndividual.isComplete()) {
				return null;
			}
		}
		// first, get the id of individual entity
		ResultSet rs = tableURI.queryByHashcodeWithoutVersion(uri.hashCode());
		long id;
		String u;
		// Rows come back by hash only. For instance "Aa" and "BB" both have hashCode 2112, so a
		// lookup for "BB" may see the "Aa" row first; the equals test skips it and the loop
		// continues.
		while (rs.next()) {
			u = rs.getString("uri");
			if (u.equals(uri)){
				id = rs.getLong("id");
				// The hash result set is closed before the variable is reused for the second
				// query, since the method returns inside this branch and never reads it again.
				rs.close();
				// second, query to check if the individual exists
				rs=tableIndividual.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
				// Passing a null timestamp when no version is given lets the table method choose
				// the unversioned form of the query.
				if (rs.next()) {
					Individual i = new Individual(id, uri);	// got an individual!!
					// Only unversioned results are cached, so a cached entry never reflects a
					// historical version.
					if (version == null) {
						cacheURIAndGraphToIndividual.put(new URIAndGraph(uri, graph.getID()), i);
					}
					rs.close();
					return i;
				}
				rs.close();
				return null;
			}
		}
		// Reached when no row with this hash has exactly this URI: the URI is unknown, so null is
		// returned.
		rs.close();
		return null;
	}

    /**
     * Same two-step lookup as checkIndividual, against the ontology table and its cache: URI to id
     * by hash and exact match, then existence in the graph for the optional version.
     */
    @Override
    synchronized public Ontology checkOntology(String uri, Graph graph, Version version) throws SQLException {
		if (version == null) {
			Ontology cached = cacheURIAndGraphToOntology.get(new URIAndGraph(uri, graph.getID()));
			if (cached != null) {
				return cached;
			}
			if (cacheURIAndGraphToOntology.isComplete()) {
				return null;
			}
		}
		// first, get the id of the ontology entity
		ResultSet rs = tableURI.queryByHashcodeWithoutVersion(uri.hashCode());
		long id;
		String u;
		while (rs.next()) {
			u = rs.getString("uri");
			// Only the first row with an exactly matching URI is used; the method returns from
			// inside the loop either way.
			if (u.equals(uri)){
				id = rs.getLong("id");
				rs.close();
				// second, query to check if the ontology exists
	            rs = tableOntology.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
	            if (rs.next()) {
	            	Ontology o = new Ontology(id, u);	// got an ontology!!
	        		if (version == null) {
	        			// The key is built from u, which equals uri at this point, so the entry
	        			// matches later lookups by the same string.
	        			cacheURIAndGraphToOntology.put(new URIAndGraph(u, graph.getID()), o);
	        		}
	            	rs.close();
	            	return o;
	            }
	            rs.close();
	            return null;
			}
		}
		rs.close();
		return null;
	}

	/**
	 * Resolves a URI to a named class in a graph with the same hash-then-exact-match pattern as
	 * the other check methods.
	 */
	@Override
	synchronized public AtomicConcept checkPrimitiveClass(String uri, Graph graph, Version version) throws SQLException {
        // A null graph yields null before any cache is consulted, unlike the other check methods,
        // which call graph.getID() directly.
        if (graph == null)
            return null;
		if (version == null) {
			AtomicConcept cached = cacheURIAndGraphToPrimitiveClass.get(new URIAndGraph(uri, graph.getID()));
			if (cached != null) {
				return cached;
			}
			if (cacheURIAndGraphToPrimitiveClass.isComplete()) {
				return null;
			}
		}
		// first, get the id of the class entity
		ResultSet rs = tableURI.queryByHashcodeWithoutVersion(uri.hashCode());
		long id;
		String u;
		while (rs.next()) {
			u = rs.getString("uri");
			if (u.equals(uri)){
				id = rs.getLong("id");
				rs.close();
				// second, query to check if the class exists
				rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
				if (rs.next()) {
					AtomicConcept c = new AtomicConcept(id, u);	// got a class!!
					if (version == null) {
						// Both caches are filled, so a later selectPrimitiveClass for this id and
						// graph is answered from cacheIDAndGraphToConcept without a query.
						cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
						cacheURIAndGraphToPrimitiveClass.put(new URIAndGraph(uri, graph.getID()), c);
					}
					rs.close();
					return c;
				}
				rs.close();
				return null;
			}
		}
		rs.close();
		return null;
	}

	/**
	 * Resolves a URI to a property in a graph. Existence is decided by the general property table;
	 * the returned object's kind and characteristic flags come from getProperty.
	 */
	@Override
	synchronized public Property checkProperty(String uri, Graph graph, Version version) throws SQLException {
		if (version == null) {
			Property cached = cacheURIAndGraphToProperty.get(new URIAndGraph(uri, graph.getID()));
			if (cached != null) {
				return cached;
			}
			if (cacheURIAndGraphToProperty.isComplete()) {
				return null;
			}
		}
		// first, get the id of the property entity
		ResultSet rs = tableURI.queryByHashcodeWithoutVersion(uri.hashCode());
		long id;
		String u;
		while (rs.next()) {
			u = rs.getString("uri");
			if (u.equals(uri)){
				id = rs.getLong("id");
				rs.close();
				// second, query to check if the property exists
				rs = tableProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
				if (rs.next()) {
					// getProperty issues seven further queries, one per flag table, under the same
					// graph and version.
					Property p = getProperty(id, uri, graph, version);	// got a property!!
					if (version == null) {
						// Only the URI cache is filled here; the id cache is filled by
						// selectProperty.
						cacheURIAndGraphToProperty.put(new URIAndGraph(uri, graph.getID()), p);
					}
					rs.close();
					return p;
				}
				rs.close();
				return null;
			}
		}
		rs.close();
		return null;
	}

	/**
	 * Builds a Property with type 0 and turns on one flag for each flag table that has a row for
	 * this id in the graph under the given version. Flags are independent, so a property found in
	 * the object, transitive and functional tables gets all three. The result is never cached
	 * here; callers decide whether to cache it.
	 */
	synchronized Property getProperty(long id, String uri, Graph graph, Version version) throws SQLException {
		Property p = new Property(id, uri, (short) 0);
		// Each result set is closed before the next query reuses the variable; the seven checks
		// are identical apart from the table and the setter.
		ResultSet rs = tableObjectProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
		if (rs.next()) {
			p.setObjectProperty();
		}
		rs.close();

		rs = tableDatatypeProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
		if (rs.next()) {
			p.setDatatypeProperty();
		}
		rs.close();

		rs = tableAnnotationProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
		if (rs.next()) {
			p.setAnnotationProperty();
		}
		rs.close();

		rs = tableTransitiveProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
		if (rs.next()) {
			p.setTransitive();
		}
		rs.close();

		rs = tableSymmetricProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
		if (rs.next()) {
			p.setSymmetric();
		}
		rs.close();

		rs = tableFunctionalProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
		if (rs.next()) {
			p.setFunctional();
		}
		rs.close();

		rs = tableInverseFunctionalProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
		if (rs.next()) {
			p.setInverseFunctional();
		}
		rs.close();

		// A property with rows in none of the flag tables comes back with no flags set beyond its
		// type 0.
		return p;
	}

	// returns every kind of entity found for the URI in the given graph
	@Override
	synchronized public Entity[] checkTermByURI(String uri, Graph graph, Version version) throws SQLException {
		// Unlike the check methods, no cache is consulted for the URI itself; the id-based select
		// calls below may still answer from their caches. Entities are appended in the order
		// ontology, datatype, property, class, individual, and absent kinds are skipped.
		ArrayList<Entity> result = new ArrayList<Entity>();
		// first, get the id of the entity
		ResultSet rs = tableURI.queryByHashcodeWithoutVersion(uri.hashCode());
		long id;
		String u;
		// The URI is matched with the same hash-then-equals pattern as the check methods; the
		// first exact match ends the method.
		while (rs.next()) {
			u = rs.getString("uri");
			if (u.equals(uri)){
				id = rs.getLong("id");
				rs.close();
				
				// One id can play several roles at once, so every kind is tried rather than
				// stopping at the first hit.
				Ontology o = selectOntology(id, graph, version);
				if (o != null) {
					result.add(o);
				}
				// selectDatatype takes no graph or version, matching the datatype table, which has
				// neither.
				Datatype d = selectDatatype(id);
				if (d != null) {
					result.add(d);
				}
				// selectProperty may return the instance held in cacheIDAndGraphToProperty, so
				// flags set on p below are also seen by later cache hits for this id and graph.
				Property p = selectProperty(id, graph, version);
				if (p != null) {
		    		// A property already marked as a datatype property is checked against the
		    		// object-property table, and otherwise against the datatype-property table;
		    		// either way a second flag may be added.
		    		if (p.isDatatypeProperty()) {
		    			// Builds a one-off SELECT of id from the object-property table restricted
		    			// to this id and graph, run on a fresh Statement that is closed afterwards
		    			// instead of through the table's prepared statements.
		    			Table table = tableObjectProperty.getTable();
			            Statement stmt = conn.createStatement();
			            SelectStatementBasic selectStmt = new SelectStatementBasic();
			            selectStmt.addFrom(table);
			            selectStmt.addResult(table.getColumn("id"));
			            // set conditions
			            selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
			        										table.getColumn("id"),
			        										new SQLExpressionConstant(id)));
			            selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
			        										table.getColumn("graphid"),
			        										new SQLExpressionConstant(graph.getID())));
			            // The condition on hend depends on whether a version was given: an
			            // equality with SQLExpressionNull(1) when there is one, IS NULL otherwise.
			            if (version != null) {
			            	selectStmt.addWhere(
				            		new SQLExpressionBinary(SQLExpressionBinary.EQUAL, 
				            								table.getColumn("hend"), 
				            								new SQLExpressionNull(1))
				            		);
				        } else {
						    selectStmt.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, table.getColumn("hend")));
						}
			            
			            // Any returned row is enough; the single next() only tests for existence.
			            ResultSet rs2 = stmt.executeQuery(selectStmt.getSQL());
			            if (rs2.next()) {
			            	p.setObjectProperty();
			            }
			            rs2.close();
			            stmt.close();
	    			} else {
	    	            Table table = tableDatatypeProperty.getTable();
			            Statement stmt = conn.createStatement();
			            SelectStatementBasic selectStmt = new SelectStatementBasic();
			            selectStmt.addFrom(table);
			            selectStmt.addResult(table.getColumn("id"));
			            // set conditions
			            selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
			        										table.getColumn("id"),
			        										new SQLExpressionConstant(id)));
			            selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
			        										table.getColumn("graphid"),
			        										new SQLExpressionConstant(graph.getID())));
			            if (version != null) {
			            	selectStmt.addWhere(
				            		new SQLExpressionBinary(SQLExpressionBinary.EQUAL, 
				            								table.getColumn("hend"), 
				            								new SQLExpressionNull(1))
				            		);
				        } else {
						    selectStmt.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, table.getColumn("hend")));
						}
			            
			            ResultSet rs2 = stmt.executeQuery(selectStmt.getSQL());
			            if (rs2.next()) {
			            	p.setDatatypeProperty();
			            }
			            rs2.close();
			            stmt.close();
	    			}
					// The property is added after the extra check, so it carries whatever flag
					// that check set.
					result.add(p);
				}
				AtomicConcept c = selectPrimitiveClass(id, graph, version);
				if (c != null) {
					result.add(c);
				}
				Individual i = selectIndividual(id, graph, version);
				if (i != null) {
					result.add(i);
				}
				
				// The hash result set was closed before the entity queries, and the method returns
				// here without reading it again.
				return result.toArray(new Entity[result.size()]);
			}
		}
		rs.close();
		// No row has exactly this URI, so an empty array is returned rather than null.
		return new Entity[0];
	}
	
	/**
	 * Looks up an ontology by id in a graph and version, then fetches its URI. No cache is read,
	 * but an unversioned hit fills the URI-and-graph cache used by checkOntology.
	 */
	synchronized Ontology selectOntology(long id, Graph graph, Version version) throws SQLException {
        // query to check if the ontology exists
        ResultSet rs = tableOntology.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
        if (rs.next()) {
        	rs.close();
    		// finally, get the actual URI address of the entity
    		rs = tableURI.queryByIDWithoutVersion(id);
    		// The URI is read from the first row of the id lookup without checking next()'s
    		// result.
    		rs.next();
    		String uri = rs.getString("uri");
    		rs.close();
    		Ontology o = new Ontology(id, uri);	// got an ontology!!
			// Filling the URI cache here lets a later checkOntology for the same URI and graph
			// skip the database.
			if (version == null) {
				cacheURIAndGraphToOntology.put(new URIAndGraph(uri, graph.getID()), o);
			}
        	return o;
        }
        rs.close();
        return null;
	}
	
	/**
	 * Resolves an id to a named class in a graph. The id cache is shared by all concept kinds, so
	 * a cached entry of another kind answers null for this one.
	 */
	synchronized AtomicConcept selectPrimitiveClass(long id, Graph graph, Version version) throws SQLException {
		if (version == null) {
			Concept cached = cacheIDAndGraphToConcept.get(new IDAndGraph(id, graph.getID()));
			if (cached != null) {
				if (cached instanceof AtomicConcept) {
					return (AtomicConcept) cached;
				}
				return null;	// note: this "null" is correct because the "id" is of a specific type!!
			}
			// A complete cache with no entry for the id means no concept of any kind exists for
			// it, so no query is made.
			if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}
		// first, query to check if the class exists
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
		// Existence in the class table for the graph and version is checked before the URI is
		// read.
		if (!rs.next()) {
			rs.close();
			return null;
		}
		rs.close();
		// finally, get the actual URI address of the entity
		rs = tableURI.queryByIDWithoutVersion(id);
		// If the id has no URI row, the method returns null even though the class row exists.
		if (rs.next()) {
			String uri = rs.getString("uri");
			rs.close();
			AtomicConcept c = new AtomicConcept(id, uri);	// got a class!!
			// Both caches are filled, mirroring checkPrimitiveClass, so lookups by URI or by id
			// both hit afterwards.
			if (version == null) {
				cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
				cacheURIAndGraphToPrimitiveClass.put(new URIAndGraph(uri, graph.getID()), c);
			}
			return c;
		}
		rs.close();
		return null;
	}

	/**
	 * Resolves an id to a property in a graph, answering from the id cache when possible and
	 * otherwise confirming existence and building the full flag set through getProperty.
	 */
	synchronized Property selectProperty(long id, Graph graph, Version version) throws SQLException {
		if (version == null) {
			Property cached = cacheIDAndGraphToProperty.get(new IDAndGraph(id, graph.getID()));
			if (cached != null) {
				return cached;
			}
			if (cacheIDAndGraphToProperty.isComplete()) {
				return null;
			}
		}
		// first, query to check if the property exists
		ResultSet rs = tableProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
		if (!rs.next()) {
			rs.close();
			return null;
		}
		rs.close();
		// finally, get the actual URI address of the entity
		rs = tableURI.queryByIDWithoutVersion(id);
		// The URI is read from the first row of the id lookup without checking next()'s result.
		rs.next();
		String uri = rs.getString("uri");
		rs.close();
		Property p = getProperty(id, uri, graph, version);	// got a property!!
		// Both property caches receive the same instance, so checkProperty by URI and
		// selectProperty by id share it.
		if (version == null) {
			cacheURIAndGraphToProperty.put(new URIAndGraph(uri, graph.getID()), p);
			cacheIDAndGraphToProperty.put(new IDAndGraph(id, graph.getID()), p);
		}
		return p;
	}

	/**
	 * Looks up an individual by id in a graph and version and then reads its URI. The cache is
	 * written but not read, so each call queries the database.
	 */
	synchronized Individual selectIndividual(long id, Graph graph, Version version) throws SQLException {
        // first, query to check if the individual exists
        ResultSet rs = tableIndividual.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
        if (rs.next()) {
        	rs.close();
        	// finally, get the actual URI address of the entity
        	rs = tableURI.queryByIDWithoutVersion(id);
        	rs.next();
            String uri = rs.getString("uri");
            rs.close();
            Individual i = new Individual(id, uri);	// got an individual!!
            // Only the URI-keyed cache is filled; there is no id-keyed individual cache.
            if (version == null) {
            	cacheURIAndGraphToIndividual.put(new URIAndGraph(uri, graph.getID()), i);
            }
			return i;
        }
        rs.close();        
		return null;
	}

	/**
	 * Dispatches on the kind code returned by classifyID for the id; each case hands off to the
	 * builder for that kind, and codes outside 0 to 10 raise SORRuntimeException naming the id.
	 * The builders recurse back here for nested parts, so a restriction on an intersection
	 * resolves its members through further calls.
	 */
	@Override
	synchronized public Concept selectConcept(long id, Graph graph, Version version) throws SQLException {
		// The kind is taken from the id alone, before any database access for the graph or
		// version.
		switch(classifyID(id)) {
    		case 0:
    			return selectPrimitiveClass(id, graph, version);
    		case 1:
    			return selectAllValuesFromClass(id, graph, version);
    		case 2:
    			return selectSomeValuesFromClass(id, graph, version);
    		case 3:
    			return selectHasValueClass(id, graph, version);
    		case 4:
    			return selectMaxCardinalityClass(id, graph, version);
    		case 5:
    			return selectMinCardinalityClass(id, graph, version);
    		case 6:
    			return selectCardinalityClass(id, graph, version);
    		case 7:
    			return selectIntersectionClass(id, graph, version);
    		case 8:
    			return selectUnionClass(id, graph, version);
    		case 9:
    			return selectComplementClass(id, graph, version);
    		case 10:
    			return selectEnumeratedClass(id, graph, version);
    		// An unclassifiable id is treated as a programming error and raises an unchecked
    		// exception rather than returning null.
    		default:
    			throw new SORRuntimeException("ID is not a valid concept ID:" + id);
    	}
	}
	
	/**
	 * Builds the restriction concept stored under type code 400 for an id. A cached concept of
	 * another class or type code returns null.
	 */
	synchronized RestrictionConcept selectAllValuesFromClass(long id, Graph graph, Version version) throws SQLException {
		if (version == null) {
			Concept cached = cacheIDAndGraphToConcept.get(new IDAndGraph(id, graph.getID()));
			if (cached != null) {
				// The cached object must be a RestrictionConcept and carry type code 400; anything
				// else with this id is another kind of concept.
				if (cached instanceof RestrictionConcept && ((RestrictionConcept)cached).getType() == 400) {
					return (RestrictionConcept) cached;
				}
				return null;	// note: this "null" is correct because the "id" is of a specific type!!
			}
			if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}
		// first, query to check if the class exists
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
		// A missing class row for this graph and version returns null before the restriction table
		// is read.
		if (!rs.next()) {
			rs.close();
			return null;
		}
		rs.close();
		// then, query to check if an anonymous restriction exists
		rs = tableAllValuesFrom.queryByIDWithoutVersion(id);
		// The restriction row is fetched without a version, so only the class-table check above
		// depends on the version.
		if (rs.next()) {
			long propertyID = rs.getLong("propertyid");
			long targetID = rs.getLong("targetid");
			rs.close();
	        // The property and target are resolved recursively under the same graph and version;
	        // either comes back null when it is not found there, and the restriction is still
	        // built.
	        RestrictionConcept r = new RestrictionConcept(id, 400, selectProperty(propertyID, graph, version), selectConcept(targetID, graph, version));
			// The restriction is cached only after its parts are resolved, so a half-built concept
			// never appears in the cache.
			if (version == null) {
				cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), r);
			}
	        return r;
		}
		rs.close();
		return null;
	}

	/**
	 * Same pattern as selectAllValuesFromClass, with type code 401 and the somevaluesfrom table.
	 */
	synchronized RestrictionConcept selectSomeValuesFromClass(long id, Graph graph, Version version) throws SQLException {
		if (version == null) {
			Concept cached = cacheIDAndGraphToConcept.get(new IDAndGraph(id, graph.getID()));
			if (cached != null) {
				if (cached instanceof RestrictionConcept && ((RestrictionConcept)cached).getType() == 401) {
					return (RestrictionConcept) cached;
				}
				return null;	// note: this "null" is correct because the "id" is of a specific type!!
			}
			if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}
		// first, query to check if the class exists
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
		if (!rs.next()) {
			rs.close();
			return null;
		}
		rs.close();
        
		// then, query to check if an anonymous restriction exists
        rs = tableSomeValuesFrom.queryByIDWithoutVersion(id);
        if (rs.next()) {
        	long propertyID = rs.getLong("propertyid");
			long targetID = rs.getLong("targetid");
			rs.close();
        	// Property and target resolve recursively under the same graph and version before the
        	// restriction is cached.
        	RestrictionConcept r = new RestrictionConcept(id, 401, selectProperty(propertyID, graph, version), selectConcept(targetID, graph, version));
    		if (version == null) {
    			cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), r);
    		}
        	return r;
        }
        rs.close();
		return null;
	}
	
	/**
	 * Builds the restriction stored under type code 402 for an id; its target may be either a
	 * literal or an individual.
	 */
	synchronized RestrictionConcept selectHasValueClass(long id, Graph graph, Version version) throws SQLException {
		if (version == null) {
			Concept cached = cacheIDAndGraphToConcept.get(new IDAndGraph(id, graph.getID()));
			if (cached != null) {
				if (cached instanceof RestrictionConcept && ((RestrictionConcept)cached).getType() == 402) {
					return (RestrictionConcept) cached;
				}
				return null;	// note: this "null" is correct because the "id" is of a specific type!!
			}
			if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}
		// first, query to check if the class exists
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
		if (!rs.next()) {
			rs.close();
			return null;
		}
		rs.close();
        
		// then, query to check if an anonymous restriction exists
        rs = tableHasValue.queryByIDWithoutVersion(id);
        if (rs.next()) {
        	long propertyID = rs.getLong("propertyid");
			long targetID = rs.getLong("targetid");
			rs.close();
			RestrictionConcept r;
			// negative ids denote literals
			if (targetID < 0) {
				// Literal targets are resolved by id alone, without graph or version.
				r = new RestrictionConcept(id, 402, selectProperty(propertyID, graph, version), selectLiteral(targetID));
			} else {
	        	// Non-negative targets are resolved as individuals, not through selectConcept, so
	        	// a class id here would not be found.
	        	r = new RestrictionConcept(id, 402, selectProperty(propertyID, graph, version), selectIndividual(targetID, graph, version));
			}
    		if (version == null) {
    			cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), r);
    		}
        	return r;
        }
        rs.close();
		return null;
	}

	/**
	 * Builds the cardinality concept stored under type code 502 from the maxcardinality table,
	 * checking class existence for the graph and version first.
	 */
	synchronized CardinalityConcept selectMaxCardinalityClass(long id, Graph graph, Version version) throws SQLException {
		if (version == null) {
			Concept cached = cacheIDAndGraphToConcept.get(new IDAndGraph(id, graph.getID()));
			if (cached != null) {
				if (cached instanceof CardinalityConcept && ((CardinalityConcept)cached).getType() == 502) {
					return (CardinalityConcept) cached;
				}
				return null;	// note: this "null" is correct because the "id" is of a specific type!!
			}
			if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}
		// first, query to check if the class exists
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
		if (!rs.next()) {
			rs.close();
			return null;
		}
		rs.close();
        
		// then, query to check if an anonymous restriction exists
        rs = tableMaxCardinality.queryByIDWithoutVersion(id);
        if (rs.next()) {
        	long propertyID = rs.getLong("propertyid");
			// The cardinality is an int column; only the property is resolved further, since there
			// is no target concept.
			int cardinality = rs.getInt("cardinality");
			rs.close();
        	CardinalityConcept c = new CardinalityConcept(id, 502, selectProperty(propertyID, graph, version), cardinality);
    		if (version == null) {
    			cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
    		}
        	return c;
        }
        rs.close();
		return null;
	}

	/**
	 * Same as selectMaxCardinalityClass but with type code 501 and the mincardinality table.
	 */
	synchronized CardinalityConcept selectMinCardinalityClass(long id, Graph graph, Version version) throws SQLException {
		if (version == null) {
			Concept cached = cacheIDAndGraphToConcept.get(new IDAndGraph(id, graph.getID()));
			if (cached != null) {
				if (cached instanceof CardinalityConcept && ((CardinalityConcept)cached).getType() == 501) {
					return (CardinalityConcept) cached;
				}
				return null;	// note: this "null" is correct because the "id" is of a specific type!!
			}
			if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}
		// first, query to check if the class exists
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
		if (!rs.next()) {
			rs.close();
			return null;
		}
		rs.close();
        
		// then, query to check if an anonymous restriction exists
        rs = tableMinCardinality.queryByIDWithoutVersion(id);
        if (rs.next()) {
        	long propertyID = rs.getLong("propertyid");
			int cardinality = rs.getInt("cardinality");
			rs.close();
        	CardinalityConcept c = new CardinalityConcept(id, 501, selectProperty(propertyID, graph, version), cardinality);
    		if (version == null) {
    			cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
    		}
        	return c;
        }
        rs.close();
		return null;
	}

	/**
	 * Same as selectMaxCardinalityClass but with type code 500 and the cardinality table.
	 */
	synchronized CardinalityConcept selectCardinalityClass(long id, Graph graph, Version version) throws SQLException {
		if (version == null) {
			Concept cached = cacheIDAndGraphToConcept.get(new IDAndGraph(id, graph.getID()));
			if (cached != null) {
				if (cached instanceof CardinalityConcept && ((CardinalityConcept)cached).getType() == 500) {
					return (CardinalityConcept) cached;
				}
				return null;	// note: this "null" is correct because the "id" is of a specific type!!
			}
			if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}
		// first, query to check if the class exists
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
		if (!rs.next()) {
			rs.close();
			return null;
		}
		rs.close();
        
		// then, query to check if an anonymous restriction exists
        rs = tableCardinality.queryByIDWithoutVersion(id);
        if (rs.next()) {
        	long propertyID = rs.getLong("propertyid");
			int cardinality = rs.getInt("cardinality");
			rs.close();
        	CardinalityConcept c = new CardinalityConcept(id, 500, selectProperty(propertyID, graph, version), cardinality);
    		if (version == null) {
    			cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
    		}
        	return c;
        }
        rs.close();
		return null;
	}

	/**
	 * Builds the boolean concept stored under type code 300 from the members listed in the
	 * intersection table.
	 */
	synchronized BooleanConcept selectIntersectionClass(long id, Graph graph, Version version) throws SQLException {
		if (version == null) {
			Concept cached = cacheIDAndGraphToConcept.get(new IDAndGraph(id, graph.getID()));
			if (cached != null) {
				if (cached instanceof BooleanConcept && ((BooleanConcept)cached).getType() == 300) {
					return (BooleanConcept) cached;
				}
				return null;	// note: this "null" is correct because the "id" is of a specific type!!
			}
			if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}
		// first, query to check if the class exists
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
		if (!rs.next()) {
			rs.close();
			return null;
		}
		rs.close();
		// then, collect the members of the anonymous class
        rs = tableIntersection.queryByIDWithoutVersion(id);
        // All member ids are collected and the result set closed before any member is resolved, so
        // nested lookups that may query the same tables never run while this result set is still
        // open.
        ArrayList<Long> idList = new ArrayList<Long>();
        while (rs.next()) {
        	idList.add(new Long(rs.getLong("memberid")));
        }
        rs.close();
		// An intersection with no member rows returns null and is not cached, even though its
		// class row exists.
		if (idList.size() == 0) {
			return null;
		} else {		
        	BooleanConcept c = new BooleanConcept(id, 300);
        	// Members are added in the order the result set returned them, and a member that fails
        	// to resolve is added as null.
        	for (int i=0; i<idList.size(); i++) {
        		c.addMemberConcept(selectConcept((idList.get(i)).longValue(), graph, version));
        	}
    		if (version == null) {
    			cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
    		}
        	return c;
		}
	}	
	
	/**
	 * Builds the boolean concept stored under type code 301 from the union table, with the same
	 * collect-then-resolve order and empty-list rule as the intersection builder.
	 */
	synchronized BooleanConcept selectUnionClass(long id, Graph graph, Version version) throws SQLException {
		if (version == null) {
			Concept cached = cacheIDAndGraphToConcept.get(new IDAndGraph(id, graph.getID()));
			if (cached != null) {
				if (cached instanceof BooleanConcept && ((BooleanConcept)cached).getType() == 301) {
					return (BooleanConcept) cached;
				}
				return null;	// note: this "null" is correct because the "id" is of a specific type!!
			}
			if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}
		// first, query to check if the class exists
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
		if (!rs.next()) {
			rs.close();
			return null;
		}
		rs.close();
        // then, collect the members of the anonymous class
        rs = tableUnion.queryByIDWithoutVersion(id);
        ArrayList<Long> idList = new ArrayList<Long>();
        while (rs.next()) {
        	idList.add(Long.valueOf(rs.getLong("memberid")));
        }
        rs.close();
		if (idList.size() == 0) {
			return null;
		} else {
			BooleanConcept c = new BooleanConcept(id, 301);
			// Iteration follows the order the ids were read; each id is resolved recursively
			// through selectConcept.
			Iterator<Long> iter = idList.iterator();
			while (iter.hasNext()) {
				Long mID = (Long) iter.next();
        		c.addMemberConcept(selectConcept(mID.longValue(), graph, version));
        	}
    		if (version == null) {
    			cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
    		}
        	return c;
		}
	}
	
	/**
	 * Builds the boolean concept stored under type code 302 with a single member, the complemented
	 * concept named by targetid.
	 */
	synchronized BooleanConcept selectComplementClass(long id, Graph graph, Version version) throws SQLException {
		if (version == null) {
			Concept cached = cacheIDAndGraphToConcept.get(new IDAndGraph(id, graph.getID()));
			if (cached != null) {
				if (cached instanceof BooleanConcept && ((BooleanConcept)cached).getType() == 302) {
					return (BooleanConcept) cached;
				}
				return null;	// note: this "null" is correct because the "id" is of a specific type!!
			}
			if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}
		// first, query to check if the class exists
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
		if (!rs.next()) {
			rs.close();
			return null;
		}
		rs.close();        
		// then, query the complemented class
        rs = tableComplement.queryByIDWithoutVersion(id);
        if (rs.next()) {
        	long targetID = rs.getLong("targetid");
			rs.close();
        	BooleanConcept c = new BooleanConcept(id, 302);
    		// The target goes through selectConcept, so it can be any concept kind, including
    		// another complement.
    		c.addMemberConcept(selectConcept(targetID, graph, version));
    		if (version == null) {
    			cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
    		}
        	return c;        	
        }
        rs.close();
		return null;
	}
	
	/**
	 * Builds an enumerated concept from the oneof table. The cache check accepts any
	 * EnumeratedConcept without a type code, since this class carries none here.
	 */
	synchronized EnumeratedConcept selectEnumeratedClass(long id, Graph graph, Version version) throws SQLException {
		if (version == null) {
			Concept cached = cacheIDAndGraphToConcept.get(new IDAndGraph(id, graph.getID()));
			if (cached != null) {
				if (cached instanceof EnumeratedConcept) {
					return (EnumeratedConcept) cached;
				}
				return null;	// note: this "null" is correct because the "id" is of a specific type!!
			}
			if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}
		// first, query to check if the class exists
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : Long.valueOf(version.getTimestamp()));
		if (!rs.next()) {
			rs.close();
			return null;
		}
		rs.close();
        
		// then, collect the enumerated individuals
        rs = tableOneOf.queryByIDWithoutVersion(id);
        ArrayList<Long> idList = new ArrayList<Long>();
        while (rs.next()) {
        	idList.add(new Long(rs.getLong("memberid")));
        }
        rs.close();
		if (idList.size() == 0) {
			return null;
		} else {		
        	EnumeratedConcept e = new EnumeratedConcept(id);
        	for (int i=0; i<idList.size(); i++) {
        		// Each listed id is resolved with selectIndividual for the same graph and version;
        		// an individual absent from that graph is added as null.
        		e.addIndividual(selectIndividual(((Long)idList.get(i)).longValue(), graph, version));
        	}
    		if (version == null) {
    			cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), e);
    		}
        	return e;
		}
	}
	
}
