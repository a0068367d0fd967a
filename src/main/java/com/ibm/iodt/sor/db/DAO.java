/*
 * Keeps one data access object per named ontology store in a relational database. Static methods
 * install and remove the store catalogue and create, open and delete stores. Each instance builds
 * its store's schema, hands out term ids, reads and writes classes, properties, individuals,
 * literals and axioms, and mirrors writes into in-memory RETE graphs for rule reasoning. Reads try
 * per-graph caches before SQL; writes go through transaction tables, bump updateCount and, outside
 * a transaction, push the same tuple to every RETE graph reading that graph. commit() replays
 * staged temp-table rows into those graphs, while rollback() repairs the caches from them and
 * rolls every table back.
 */
package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.db.sql.AbstractTableSingle;
import com.ibm.iodt.sor.db.sql.CreatableTable;
import com.ibm.iodt.sor.db.sql.DatatypeFactory;
import com.ibm.iodt.sor.db.sql.DeleteStatement;
import com.ibm.iodt.sor.db.sql.Index;
import com.ibm.iodt.sor.db.sql.InsertStatementBasic;
import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionAggregate;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.db.sql.SQLExpressionUnary;
import com.ibm.iodt.sor.db.sql.SQLUtils;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.db.sql.TableCollection;
import com.ibm.iodt.sor.db.sql.UpdateStatement;
import com.ibm.iodt.sor.db.sql.View;
import com.ibm.iodt.sor.element.AtomicConcept;
import com.ibm.iodt.sor.element.BooleanConcept;
import com.ibm.iodt.sor.element.CardinalityConcept;
import com.ibm.iodt.sor.element.Concept;
import com.ibm.iodt.sor.element.DataRange;
import com.ibm.iodt.sor.element.Datatype;
import com.ibm.iodt.sor.element.Entity;
import com.ibm.iodt.sor.element.EnumeratedConcept;
import com.ibm.iodt.sor.element.Graph;
import com.ibm.iodt.sor.element.Individual;
import com.ibm.iodt.sor.element.Literal;
import com.ibm.iodt.sor.element.OWLAxiomAssertion;
import com.ibm.iodt.sor.element.Ontology;
import com.ibm.iodt.sor.element.Property;
import com.ibm.iodt.sor.element.Resource;
import com.ibm.iodt.sor.element.RestrictionConcept;
import com.ibm.iodt.sor.element.UtilityPropAssertion;
import com.ibm.iodt.sor.element.Version;
import com.ibm.iodt.sor.inference.TBoxEngine;
import com.ibm.iodt.sor.rete.ReteGraph;
import com.ibm.iodt.sor.rete.TupleMapping;
import com.ibm.iodt.sor.rule.Rule;
import com.ibm.iodt.sor.rule.RuleIndex;
import com.ibm.iodt.sor.rule.RuleSet;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORConcurrencyException;
import com.ibm.iodt.sor.utils.SORException;
import com.ibm.iodt.sor.utils.SORRuntimeException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;
import org.apache.log4j.Logger;

/**
 * DAO to the database storing ontology data.
 * <p>
 * One DAO per ontology store name, cached in kbObjectMap. Static methods synchronize on DAO.class
 * and instance methods on the instance, so they do not exclude each other.
 * <p>
 * Each lookup is synchronized and calls queryLock() first, so nested lookups re-enter the same
 * monitor, which Java monitors allow. Lookups with a null version use and fill the ID/URI caches.
 * Lookups with a version always go to the database and never touch the caches, so versioned
 * results never mix with current ones.
 * <p>
 * Data access object. Its lookup and check methods take the query lock, query the
 * database for individuals, classes, properties, ontologies and terms, and use
 * caches when no version is given.
 * <p>
 * Each add and delete method writes one tuple. It increments updateCount only when the table
 * reports a real change: an insert that returned true, or a delete that removed at least one row.
 * Outside a transaction it also passes the same tuple to the rete graph. The tuple array lists the
 * columns in insert order with the graph ID last.
 * <p>
 * Write side of the store. Every create method is synchronized and takes the query lock first. It
 * returns an existing element when its check method finds one, and otherwise inserts rows, caches
 * the element and adds its result string.
 * <p>
 * This is the DAO class that provides insert, delete and update methods. The
 * methods defined here update the {@link #updateCount}.
 * <p>
 * Every public method here is synchronized and calls queryLock() before it reads or writes a
 * table, so the overrides that only add that call still differ from the inherited methods.
 * <p>
 * Transactional DAO that forwards changes held in the temp tables to every registered rete graph
 * and, on rollback, repairs the lookup caches from those temp tables before rolling each table
 * back.
 * <p>
 * Every public method is synchronized and calls queryLock() first. Rete graphs for graph sets are
 * kept in memory in reteMap and in graphToReteGraphMap.
 * <p>
 * Manages rule indexes as RETE graphs on top of the query layer. reteMap caches one RETE graph per
 * key "Rete_" plus the first-level graph ID, so graph sets that share that ID share one graph.
 * graphToReteGraphMap lists, for each input graph ID, the RETE graphs that read it.
 */
public class DAO extends QueryDAOAdapter implements RuleIndex {

	private static Logger logger = Logger.getLogger(DAO.class);

    
    /**
     * Held by one thread from startTransaction() until commit() or rollback(). queryLock() makes
     * every other thread wait while it is held, and the holder passes straight through.
     * ReentrantLock.unlock() throws IllegalMonitorStateException when called by a thread that does
     * not hold it, so commit() and rollback() must run on the thread that started the transaction.
     */
    private ReentrantLock transactionLock = new ReentrantLock();	// This lock is used to manage threads' access to the transaction related methods
    /**
     * Shared by every instance. It stays null until obtainGlobalConnection() succeeds, and it is
     * reset to null when reading the catalogue fails, so the next call connects and reads again.
     */
    protected static Connection globalConnection = null;	// The connection used to connect to the global meta data
    
    /**
     * Catalogue table "kb" with columns id then name, built in the static block at the end of the
     * class. Its rows list every store and live outside any store's own tables, so they survive
     * clearAllTables().
     */
    protected static Table tableKB;							
    /**
     * Filled from the kb table by fillInKBNameMap() and obtainGlobalConnection(), and updated by
     * newOntologyStore(), createKB() and deleteOntologyStore(). Static methods touch it under the
     * DAO.class monitor, while the constructor and createKB() read and write it under an instance
     * monitor.
     */
    protected static HashMap<String, Integer> kbNameMap = new HashMap<String, Integer>();	// This map stores knowledge base names and their id
    /**
	 * All term tables used by the DAO, in a fixed order.
	 * All sub classes that contain implementation independent code shall 
	 * use this array to manipulate term table.
	 */
    protected AbstractTransactionTable[] termTables;
    /**
     * getInstance() returns the cached DAO for a name, so all callers in the JVM share one
     * instance per store, with one set of caches, one id keeper and one transaction lock.
     * deleteOntologyStore() and no other method removes entries.
     */
    protected static HashMap<String, DAO> kbObjectMap 
    		= new HashMap<String, DAO>();							// This map stores knowledge base names and their current DAO object
	
    // Constants for fetching new term ID
    protected static final int FREE_ID_BLOCK_LENGTH = 1000;		// The number of new term IDs fetched at a time
    /**
     * Index i matches termTables[i] and the type argument of getNextID(i); selectEntity's switch
     * shows the same number is the kind classifyID() returns, e.g. 1 for allValuesFrom and 12 for
     * literals. While maxID[i] is below ID_RANGE[i][1], new ids come from incrementing it; past
     * that point the gap list is used.
     */
    protected long[] maxID = new long[13];						// Used by each term type. The maximum term ID used in the table for the current knowledge base. In other words, new term ID should start from (maxID+1)
    /**
     * Where the gap scan in getNextID() resumes: counters up to this value have been checked.
     * initializeIDKeeper() sets it to ID_RANGE[i][0] - 1, and getNextID() resets it to that when a
     * scan pass finds nothing.
     */
    protected long[] lastFetchedID = new long[13];				// Used by each term type. The last fetched free ID for current knowledge base 
    /**
     * Number of valid entries in freeID[i]. getNextID() pops freeID[i][freeIDIndex[i] - 1], so
     * entries are handed out last found first, and zero means the next request past the range end
     * triggers a database scan.
     */
    protected int[] freeIDIndex = new int[13];					// Used by each term type. The store of free IDs. The current index to assign
    /**
     * Free counters found by the gap scan. The array is sized by FREE_ID_BLOCK_LENGTH, but
     * getNextID() compares freeIDIndex with the literal 1000, so the constant and that literal
     * must stay equal.
     */
    protected long[][] freeID = new long[13][FREE_ID_BLOCK_LENGTH];	// The store of free IDs
    
    // Variables used for transactions
    protected int updateCount = 0;
    /**
     * True between startTransaction() and commit() or rollback(). While it is set, add and delete
     * methods skip informAddedElement()/informRemovedElement() and tboxCommit() forwards the
     * staged rows instead; createGraph() records new graphs so rollback() can delete them.
     */
    protected boolean isInTransaction = false;	// Indicate whether the current DAO instance is in a transaction
    /**
     * Emptied by commit(), and by rollback() after each listed graph's row has been deleted.
     */
    protected ArrayList<Graph> graphsCreatedInTransaction = new ArrayList<Graph>();	// Graph rows are not staged, so rollback deletes these
    /**
     * Set through setBatchMode(). When true, rollback() first calls clearDuplicateFromTempTable()
     * on every table before reading the temp tables to repair the caches.
     */
    protected boolean isBatch = false;
    /**
     * Set by startTransaction(). getSystemTime() returns it while a transaction is open, so every
     * RETE output stamped from temp tables during one commit carries the same time.
     */
    protected long transactionTime;				// The transaction is started at this time
    
	/**
	 * The six extra indexes built by initExtraIndexCollection(). deleteExtraIndex() drops them
	 * before rule index work and createExtraIndex() builds them again in the finally blocks of
	 * createRuleIndex(), removeAllRuleIndex() and removeRuleIndex().
	 */
	protected TableCollection extraIndex = new TableCollection();
    /**
     * Built in the constructor around this DAO. It supplies the tuple mappings handed to RETE
     * graphs and creates, edits and removes RETE graphs and their production and intersection
     * rules.
     */
    protected ReteGraphUtil reteGraphUtil;
    /**
     * Keys are "Rete_" plus the gid1 id. In concurrency mode tboxCommit() clears it and reloads it
     * from the inference result table; isRuleIndexExisted() with no argument only asks whether it
     * is non-empty.
     */
    protected HashMap<String, ReteGraph> reteMap = new HashMap<String, ReteGraph>();
    /**
     * Read by informAddedElement(), informRemovedElement(), createIntersectionClass() and
     * deleteClass() to find the RETE graphs that must see a change in one graph. createRuleIndex()
     * and loadRuleIndex() append to the lists; updateGraphToReteMap() removes from them.
     */
    protected HashMap<Long, ArrayList<ReteGraph>> graphToReteGraphMap = new HashMap<Long, ArrayList<ReteGraph>>();
    /**
     * Fetched from Config anew on every doTBoxInference() call and cleared after the inference
     * runs.
     */
    protected TBoxEngine tboxEngine;
    /**
     * Created in the constructor only in concurrency mode, as an E latch outside WAS and an S
     * latch under WAS. lock() and unlock() use it only in that mode and otherwise do nothing.
     */
    protected Latch latch;
    
    // Runtime table key of the random flag
    protected static final String RUNTIME_KEY_RANDOM_FLAG = "randomFlag";	
    /**
     * Last value of the runtime key "randomFlag" this instance has seen. initMap() sets it to
     * Long.MAX_VALUE, so the first synchronizeIdKeeper() reloads the id counters unless the stored
     * value happens to equal that; updateIdKeeper() stores a fresh random value here and in the
     * table.
     */
    protected long localRuntime;
    /**
     * get kb name map
     * 
     * @return kbnameMap
     * @throws SORException
     */
    public static synchronized HashMap<String, Integer> getKBNameMap () throws SORException {
		// Connects and reads the names on the first call only; later calls return what the map
		// holds without reading the kb table again.
		obtainGlobalConnection();
		// A copy is returned, so changes made by the caller do not reach the shared map.
		return new HashMap<String, Integer>(kbNameMap);
    }
    
    /**
     * Initiate global connection if it is not initiated yet.
     * Also get all knowledge base names from the meta data table
     * and store them in the local cache.
     * 
     * @throws SORException 
     */
	protected static synchronized void obtainGlobalConnection () throws SORException {
		// Only the first call, or the first after a failed read, connects and reloads the names;
		// once the connection exists the method does nothing.
		if (globalConnection == null) {
	    	try {
				globalConnection = Config.getConnection();
			} catch (SQLException e) {
				throw new SORException("Cannot get global connection.", e);
			}
			// Cleared first so the map ends up holding exactly the rows read below.
			kbNameMap.clear();
			// Get knowledge base names from global meta data table.
			SelectStatementBasic s = new SelectStatementBasic();
			s.addFrom(tableKB);
			s.addResult(tableKB.getColumn("id"));
			s.addResult(tableKB.getColumn("name"));
			Statement stmt = null;
		    try {
		    	stmt = globalConnection.createStatement();
		    	ResultSet rs = stmt.executeQuery(s.getSQL());
		    	// Each row maps a name to its id; a name present twice keeps the id of the last
		    	// row read.
		    	while (rs.next()) {
		    		int id = rs.getInt(1);
		    		String name = rs.getString(2);
		    		kbNameMap.put(name, new Integer(id));
		    	}
		    	rs.close();
		    	stmt.close();
		    }
			catch (SQLException e) {
				// Read errors are swallowed rather than thrown. The statement is closed and the
				// connection closed and set to null, so the map may hold part of the catalogue
				// until a later call reads it again.
				if (stmt != null) {
					try {stmt.close();} catch (SQLException e1) {}
				}
				// The next call connects and reads the names again.
				try {globalConnection.close();} catch (SQLException e1) {}
				globalConnection = null;
			}
		}
	}
	
	// Initialize extra index collection; indexes are clustered unless the database type is 5
    private synchronized void initExtraIndexCollection() {
    	// Called from the constructor after initTableCollection(), because it takes columns from
    	// tableRelationshipIndividual and tableTypeOf. Each index name ends with the store id kb,
    	// e.g. ind_ext_ind3 for store 3, and each index is marked clustered unless the database
    	// type is 5.
    	queryLock();
    	// Clearing first lets a second call rebuild the same six indexes instead of adding them
    	// twice.
    	extraIndex.clear();
    	
	    Table table = null;
	    Index index = null;
	    
		table = tableRelationshipIndividual.getTable();
		// Four indexes on relationshipind lead with objectid, subjectid or predicateid (twice), so
		// triple lookups from either end or by predicate can be served from an index.
		index = new Index("ind_ext_ind" + kb, table.getColumn("objectid"), table.getColumn("predicateid"),table.getColumn("hend"),table.getColumn("subjectid"),table.getColumn("graphid"));
		if (Config.getDatabaseType() != 5)
			index.setClustered(true);
		extraIndex.addIndex(index);
		
		index = new Index("ind_ext2_ind" + kb, table.getColumn("subjectid"), table.getColumn("predicateid"),table.getColumn("hend"),table.getColumn("objectid"),table.getColumn("graphid"));
		if (Config.getDatabaseType() != 5)
			index.setClustered(true);
		extraIndex.addIndex(index);
		
		index = new Index("ind_ext3_ind" + kb, table.getColumn("predicateid"), table.getColumn("objectid"));
		if (Config.getDatabaseType() != 5)
			index.setClustered(true);
		extraIndex.addIndex(index);
		
		index = new Index("ind_ext4_ind" + kb, table.getColumn("predicateid"), table.getColumn("hend"),table.getColumn("objectid"),table.getColumn("subjectid"),table.getColumn("graphid"));
		if (Config.getDatabaseType() != 5)
			index.setClustered(true);
		extraIndex.addIndex(index);
		
		table = tableTypeOf.getTable();
		// Two indexes on typeof, one led by individualid and one by classid, covering lookups of
		// an individual's classes and of a class's members.
		index = new Index("ind_ext_typeof" + kb, table.getColumn("individualid"), table.getColumn("classid"),table.getColumn("hend"),table.getColumn("graphid"));
		if (Config.getDatabaseType() != 5)
			index.setClustered(true);
		extraIndex.addIndex(index);
		
		index = new Index("ind_ext2_typeof" + kb, table.getColumn("classid"),table.getColumn("hend"), table.getColumn("individualid"),table.getColumn("graphid"));
		if (Config.getDatabaseType() != 5)
			index.setClustered(true);
		extraIndex.addIndex(index);
    } 
	

    
    
    /**
     * Initialize the table collection 
     */
    @Override protected synchronized void initTableCollection() {
    	// Rebuilds the table objects of this store: each TransactionTable gets its columns and
    	// primary key, its main table (and its temp table when the second constructor argument is
    	// true) is registered in tables for creation and dropping, and it is recorded in
    	// tableNameMap under its base name for getTableByName() and prepareStatement(). Table
    	// names carry the store id kb as suffix.
    	Index ind = null;
        // Both collections are cleared so that a repeated call leaves no stale tables behind.
        tables.clear();
        tableNameMap.clear();

        //latch is only created in concurrency mode
        if (Config.getConcurrencyMode()){
            // The latch table holds a single row with locked = 0, which createKB() inserts in
            // concurrency mode.
            tableLatch = new TransactionTable("latch" + kb, false, this);
            tableLatch.addColumn("locked", DatatypeFactory.createInt(), false);
            tableLatch.setPrimaryKey("locked");
            tables.addTable(tableLatch.getTable());
            tableNameMap.put("latch", tableLatch);
        }
        
		// Maps URI text to a term id. Lookups go through the hashcode index and then compare the
		// text, since different strings can share a String.hashCode.
		tableURI = new TransactionTable("uri" + kb, false, this);	//map URI string to integer
		tableURI.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableURI.addColumn("uri", DatatypeFactory.createVarChar(768), false);
		tableURI.addColumn("hashcode", DatatypeFactory.createInt(), false);
		tableURI.setPrimaryKey("id");
		tables.addTable(tableURI.getTable());
		tables.addIndex(new Index("ind_uri_hash" + kb, tableURI.getTable().getColumn("hashcode")));
		tableNameMap.put("uri", tableURI);

        // Tables built with true keep a staging temp table next to the main one; both are
        // registered, and commit() and rollback() read the staged rows. Keys lead with graphid, so
        // one element can exist once per graph.
        tableOntology = new TransactionTable("ontology" + kb, true, this);		//list of ontology
        tableOntology.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableOntology.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableOntology.setPrimaryKey("graphid", "id");
		tables.addTable(tableOntology.getTable());
		tables.addTable(tableOntology.getTempTable());
        tableNameMap.put("ontology", tableOntology);

		// One row per class id per graph. Restriction and boolean classes also get their row here;
		// their details live in id-keyed tables without a graphid, which is why the class row
		// alone decides graph membership.
		tableClass = new TransactionTable("class" + kb, true, this);		//list of class
		tableClass.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableClass.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableClass.setPrimaryKey("graphid", "id");
		tables.addTable(tableClass.getTable());
		tables.addTable(tableClass.getTempTable());
		tableNameMap.put("class", tableClass);

		// Every property has a row here. The seven type tables below each hold a row only when the
		// property has that type; getProperty() reads them and updatePropertyType() writes them.
		tableProperty = new TransactionTable("property" + kb, true, this);	//all type of properties
		tableProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableProperty.setPrimaryKey("graphid", "id");
		tables.addTable(tableProperty.getTable());
		tables.addTable(tableProperty.getTempTable());
		tableNameMap.put("property", tableProperty);

		tableObjectProperty = new TransactionTable("property_obj" + kb, true, this);		//object properties
		tableObjectProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableObjectProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableObjectProperty.setPrimaryKey("graphid", "id");
		tables.addTable(tableObjectProperty.getTable());
		tables.addTable(tableObjectProperty.getTempTable());
		tableNameMap.put("property_obj", tableObjectProperty);

		tableDatatypeProperty = new TransactionTable("property_dat" + kb, true, this);	//datatype properties
		tableDatatypeProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableDatatypeProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableDatatypeProperty.setPrimaryKey("graphid", "id");
		tables.addTable(tableDatatypeProperty.getTable());
		tables.addTable(tableDatatypeProperty.getTempTable());
		tableNameMap.put("property_dat", tableDatatypeProperty);

		tableAnnotationProperty = new TransactionTable("property_ann" + kb, true, this);	//annotation properties
        tableAnnotationProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableAnnotationProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableAnnotationProperty.setPrimaryKey("graphid", "id");
        tables.addTable(tableAnnotationProperty.getTable());
        tables.addTable(tableAnnotationProperty.getTempTable());
        tableNameMap.put("property_ann", tableAnnotationProperty);
		
		tableTransitiveProperty = new TransactionTable("property_tra" + kb, true, this);	//transitive properties
		tableTransitiveProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableTransitiveProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableTransitiveProperty.setPrimaryKey("graphid", "id");
		tables.addTable(tableTransitiveProperty.getTable());
		tables.addTable(tableTransitiveProperty.getTempTable());
		tableNameMap.put("property_tra", tableTransitiveProperty);
		
		tableSymmetricProperty = new TransactionTable("property_sym" + kb, true, this);	//symmetric properties
        tableSymmetricProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableSymmetricProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableSymmetricProperty.setPrimaryKey("graphid", "id");
        tables.addTable(tableSymmetricProperty.getTable());
        tables.addTable(tableSymmetricProperty.getTempTable());
        tableNameMap.put("property_sym", tableSymmetricProperty);
        
        tableFunctionalProperty = new TransactionTable("property_fun" + kb, true, this);	//functional properties
        tableFunctionalProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableFunctionalProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableFunctionalProperty.setPrimaryKey("graphid", "id");
        tables.addTable(tableFunctionalProperty.getTable());
        tables.addTable(tableFunctionalProperty.getTempTable());
        tableNameMap.put("property_fun", tableFunctionalProperty);

        tableInverseFunctionalProperty = new TransactionTable("property_inf" + kb, true, this);	//inverse functional properties
        tableInverseFunctionalProperty.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableInverseFunctionalProperty.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableInverseFunctionalProperty.setPrimaryKey("graphid", "id");
        tables.addTable(tableInverseFunctionalProperty.getTable());
        tables.addTable(tableInverseFunctionalProperty.getTempTable());
        tableNameMap.put("property_inf", tableInverseFunctionalProperty);

        // No temp table and no graphid: datatypes are shared by all graphs of the store.
        tableDatatype = new TransactionTable("datatype" + kb, false, this);		//list of datatype
        tableDatatype.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableDatatype.addColumn("uri", DatatypeFactory.createVarChar(768), false);
        tableDatatype.setPrimaryKey("id");
		tables.addTable(tableDatatype.getTable());
		tableNameMap.put("datatype", tableDatatype);
		
		tableIndividual = new TransactionTable("individual" + kb, true, this);		//list of individual
		tableIndividual.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableIndividual.addColumn("graphid", DatatypeFactory.createBigInt(), false);
		tableIndividual.setPrimaryKey("graphid", "id");
		tables.addTable(tableIndividual.getTable());
		tables.addTable(tableIndividual.getTempTable());
		tableNameMap.put("individual", tableIndividual);

		// Literals are shared by all graphs. lexical and lang may be null only on database type 3;
		// createLiteral() cuts lexical to 1950 characters to fit the column and stores
		// lexical.hashCode() for the index below.
		tableLiteral = new TransactionTable("literal" + kb, false, this);		//list of literal
		tableLiteral.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableLiteral.addColumn("lexical", DatatypeFactory.createVarChar(1950), Config.getDatabaseType() == 3);	//nullable only for database type 3
		tableLiteral.addColumn("lang", DatatypeFactory.createVarChar(100), Config.getDatabaseType() == 3);	//nullable only for database type 3
		tableLiteral.addColumn("datatypeid", DatatypeFactory.createBigInt(), true);
		tableLiteral.addColumn("hashcode", DatatypeFactory.createInt(), false);	//use for fast index
		tableLiteral.setPrimaryKey("id");
		tables.addTable(tableLiteral.getTable());
		tables.addIndex(new Index("ind_lithash" + kb, tableLiteral.getTable().getColumn("hashcode")));
		tableNameMap.put("literal", tableLiteral);

		// Side tables keyed by literal id hold parsed values of numeric, boolean and dateTime
		// literals; createLiteral() writes them for XML Schema datatypes, and the value indexes
		// allow range lookups.
		tableLiteralNumber = new TransactionTable("lit_number" + kb, false, this);	//numeric literal values
		tableLiteralNumber.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableLiteralNumber.addColumn("value", DatatypeFactory.createDouble(), false);
		tableLiteralNumber.setPrimaryKey("id");
		tables.addTable(tableLiteralNumber.getTable());
		tables.addIndex(new Index("ind_lit_num" + kb, tableLiteralNumber.getTable().getColumn("value")));
		tableNameMap.put("lit_number", tableLiteralNumber);

		tableLiteralBoolean = new TransactionTable("lit_boolean" + kb, false, this);//boolean literal values
		tableLiteralBoolean.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableLiteralBoolean.addColumn("value", DatatypeFactory.createSmallInt(), false);
		tableLiteralBoolean.setPrimaryKey("id");
		tables.addTable(tableLiteralBoolean.getTable());
		tableNameMap.put("lit_boolean", tableLiteralBoolean);

		tableLiteralDateTime = new TransactionTable("lit_datetime" + kb, false, this);//DateTime literal values
		tableLiteralDateTime.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableLiteralDateTime.addColumn("value", DatatypeFactory.createBigInt(), false);
		tableLiteralDateTime.setPrimaryKey("id");
		tables.addTable(tableLiteralDateTime.getTable());
		tables.addIndex(new Index("ind_lit_dt" + kb, tableLiteralDateTime.getTable().getColumn("value")));
		tableNameMap.put("lit_datetime", tableLiteralDateTime);

		// Member tables hold one row per (set id, member id) with an index on memberid. The set id
		// comes from getNextID() for the kind, and queryByAllMembersWithoutVersion() finds a set
		// by its complete member list.
		tableIntersection = new TransactionTable("intersection" + kb, false, this);	//intersectionOf
		tableIntersection.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableIntersection.addColumn("memberid", DatatypeFactory.createBigInt(), false);
		tableIntersection.setPrimaryKey("id", "memberid");
		tables.addTable(tableIntersection.getTable());
		tables.addIndex(new Index("ind_intsect" + kb, tableIntersection.getTable().getColumn("memberid")));
		tableNameMap.put("intersection", tableIntersection);
        
		tableUnion = new TransactionTable("union" + kb, false, this);			//unionOf
        tableUnion.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableUnion.addColumn("memberid", DatatypeFactory.createBigInt(), false);
        tableUnion.setPrimaryKey("id", "memberid");
        tables.addTable(tableUnion.getTable());
		tables.addIndex(new Index("ind_union" + kb, tableUnion.getTable().getColumn("memberid")));
        tableNameMap.put("union", tableUnion);
        
		tableOneOf = new TransactionTable("oneof" + kb, false, this);			//oneOf
        tableOneOf.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableOneOf.addColumn("memberid", DatatypeFactory.createBigInt(), false);
        tableOneOf.setPrimaryKey("id", "memberid");
        tables.addTable(tableOneOf.getTable());
		tables.addIndex(new Index("ind_oneof" + kb, tableOneOf.getTable().getColumn("memberid")));
        tableNameMap.put("oneof", tableOneOf);
        
		tableDataRange = new TransactionTable("datarange" + kb, false, this);				//dataRange
        tableDataRange.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableDataRange.addColumn("memberid", DatatypeFactory.createBigInt(), false);
        tableDataRange.setPrimaryKey("id", "memberid");
        tables.addTable(tableDataRange.getTable());
		tables.addIndex(new Index("ind_datarange" + kb, tableDataRange.getTable().getColumn("memberid")));
        tableNameMap.put("datarange", tableDataRange);
        
		// A complement has exactly one target, so the key is id alone.
		tableComplement = new TransactionTable("complement" + kb, false, this);		//complementOf
        tableComplement.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableComplement.addColumn("targetid", DatatypeFactory.createBigInt(), false);
        tableComplement.setPrimaryKey("id");
        tables.addTable(tableComplement.getTable());
        tableNameMap.put("complement", tableComplement);

		// Restriction tables are keyed by id alone with propertyid and targetid. The create
		// methods reuse an existing row with the same property and target from any graph and only
		// add a class row for the new graph.
		tableSomeValuesFrom = new TransactionTable("somevaluesfrom" + kb, false, this);		//someValuesFrom
        tableSomeValuesFrom.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableSomeValuesFrom.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
        tableSomeValuesFrom.addColumn("targetid", DatatypeFactory.createBigInt(), false);
        tableSomeValuesFrom.setPrimaryKey("id");
        tables.addTable(tableSomeValuesFrom.getTable());
        tableNameMap.put("somevaluesfrom", tableSomeValuesFrom);
        
		tableAllValuesFrom = new TransactionTable("allvaluesfrom" + kb, false, this);		//allValuesFrom
        tableAllValuesFrom.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableAllValuesFrom.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
        tableAllValuesFrom.addColumn("targetid", DatatypeFactory.createBigInt(), false);
        tableAllValuesFrom.setPrimaryKey("id");
        tables.addTable(tableAllValuesFrom.getTable());
        tableNameMap.put("allvaluesfrom", tableAllValuesFrom);

		tableHasValue = new TransactionTable("hasvalue" + kb, false, this);		//hasValue
        tableHasValue.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableHasValue.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
        tableHasValue.addColumn("targetid", DatatypeFactory.createBigInt(), false);
        tableHasValue.setPrimaryKey("id");
        tables.addTable(tableHasValue.getTable());
        tableNameMap.put("hasvalue", tableHasValue);

		// Cardinality tables have the same shape as the restriction tables, with an int
		// cardinality in place of the target.
		tableCardinality = new TransactionTable("cardinality" + kb, false, this);		//cardinality
        tableCardinality.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableCardinality.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
        tableCardinality.addColumn("cardinality", DatatypeFactory.createInt(), false);
        tableCardinality.setPrimaryKey("id");
        tables.addTable(tableCardinality.getTable());
        tableNameMap.put("cardinality", tableCardinality);

        tableMinCardinality = new TransactionTable("mincardinality" + kb, false, this);		//minCardinality
        tableMinCardinality.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableMinCardinality.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
        tableMinCardinality.addColumn("cardinality", DatatypeFactory.createInt(), false);
        tableMinCardinality.setPrimaryKey("id");
        tables.addTable(tableMinCardinality.getTable());
        tableNameMap.put("mincardinality", tableMinCardinality);
        
        tableMaxCardinality = new TransactionTable("maxcardinality" + kb, false, this);		//maxCardinality
        tableMaxCardinality.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableMaxCardinality.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
        tableMaxCardinality.addColumn("cardinality", DatatypeFactory.createInt(), false);
        tableMaxCardinality.setPrimaryKey("id");
        tables.addTable(tableMaxCardinality.getTable());
        tableNameMap.put("maxcardinality", tableMaxCardinality);
        
		// Axiom tables carry graphid, so one axiom can be stated in several graphs; the extra
		// (graphid, superid) index serves lookups by the super element.
		tableSubPropertyOf = new TransactionTable("subpropertyof" + kb, true, this);		//rdfs:subPropertyOf
        tableSubPropertyOf.addColumn("subid", DatatypeFactory.createBigInt(), false);
        tableSubPropertyOf.addColumn("superid", DatatypeFactory.createBigInt(), false);
        tableSubPropertyOf.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableSubPropertyOf.setPrimaryKey("graphid", "subid", "superid");
        tables.addTable(tableSubPropertyOf.getTable());
        tables.addTable(tableSubPropertyOf.getTempTable());
        tables.addIndex(new Index("ind_sub_prop"+kb, tableSubPropertyOf.getTable().getColumn("graphid"), tableSubPropertyOf.getTable().getColumn("superid")));
        tableNameMap.put("subpropertyof", tableSubPropertyOf);

		tableSubClassOf = new TransactionTable("subclassof" + kb, true, this);			//rdfs:subClassOf
        tableSubClassOf.addColumn("subid", DatatypeFactory.createBigInt(), false);
        tableSubClassOf.addColumn("superid", DatatypeFactory.createBigInt(), false);
        tableSubClassOf.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableSubClassOf.setPrimaryKey("graphid", "subid", "superid");
        tables.addTable(tableSubClassOf.getTable());
        tables.addTable(tableSubClassOf.getTempTable());
        tables.addIndex(new Index("ind_sub_class"+kb, tableSubClassOf.getTable().getColumn("graphid"), tableSubClassOf.getTable().getColumn("superid")));
        tableNameMap.put("subclassof", tableSubClassOf);

        tableDisjointClass = new TransactionTable("disjointclass" + kb, true, this);			//disjointWith
        tableDisjointClass.addColumn("classid1", DatatypeFactory.createBigInt(), false);
        tableDisjointClass.addColumn("classid2", DatatypeFactory.createBigInt(), false);
        tableDisjointClass.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableDisjointClass.setPrimaryKey("graphid", "classid1", "classid2");
        tables.addTable(tableDisjointClass.getTable());
        tables.addTable(tableDisjointClass.getTempTable());
        tableNameMap.put("disjointclass", tableDisjointClass);

        tableInversePropertyOf = new TransactionTable("inversepropertyof" + kb, true, this);			//inverseOf
        tableInversePropertyOf.addColumn("propertyid1", DatatypeFactory.createBigInt(), false);
        tableInversePropertyOf.addColumn("propertyid2", DatatypeFactory.createBigInt(), false);
        tableInversePropertyOf.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableInversePropertyOf.setPrimaryKey("graphid", "propertyid1", "propertyid2");
        tables.addTable(tableInversePropertyOf.getTable());
        tables.addTable(tableInversePropertyOf.getTempTable());
        tableNameMap.put("inversepropertyof", tableInversePropertyOf);

        tableDomain = new TransactionTable("domain" + kb, true, this);			//rdfs:domain
        tableDomain.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
        tableDomain.addColumn("classid", DatatypeFactory.createBigInt(), false);
        tableDomain.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableDomain.setPrimaryKey("graphid", "propertyid", "classid");
        tables.addTable(tableDomain.getTable());
        tables.addTable(tableDomain.getTempTable());
        tables.addIndex(new Index("ind_domain"+kb, tableDomain.getTable().getColumn("graphid"), tableDomain.getTable().getColumn("classid")));
        tableNameMap.put("domain", tableDomain);

        tableRange = new TransactionTable("range" + kb, true, this);			//rdfs:range
        tableRange.addColumn("propertyid", DatatypeFactory.createBigInt(), false);
        tableRange.addColumn("classid", DatatypeFactory.createBigInt(), false);
        tableRange.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableRange.setPrimaryKey("graphid", "propertyid", "classid");
        tables.addTable(tableRange.getTable());
        tables.addTable(tableRange.getTempTable());
        tables.addIndex(new Index("ind_range"+kb, tableRange.getTable().getColumn("graphid"), tableRange.getTable().getColumn("classid")));
        tableNameMap.put("range", tableRange);

		// Object property triples. The (graphid, predicateid, objectid) index is created in every
		// case but marked clustered only when the database type is not 5.
		tableRelationshipIndividual = new TransactionTable("relationshipind" + kb, true, this);			//relationship between individuals
        tableRelationshipIndividual.addColumn("subjectid", DatatypeFactory.createBigInt(), false);
        tableRelationshipIndividual.addColumn("predicateid", DatatypeFactory.createBigInt(), false);
        tableRelationshipIndividual.addColumn("objectid", DatatypeFactory.createBigInt(), false);
        tableRelationshipIndividual.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableRelationshipIndividual.setPrimaryKey("graphid", "subjectid", "predicateid", "objectid");
        tableRelationshipIndividual.getTable().addDimension("graphid", "predicateid");
        tables.addTable(tableRelationshipIndividual.getTable());
        tables.addTable(tableRelationshipIndividual.getTempTable());
        ind = new Index("ind_ri_po"+kb, tableRelationshipIndividual.getTable().getColumn("graphid"), tableRelationshipIndividual.getTable().getColumn("predicateid"), tableRelationshipIndividual.getTable().getColumn("objectid"));
        if (Config.getDatabaseType() != 5){
        	ind.setClustered(true);
        }
        tables.addIndex(ind);
        tableNameMap.put("relationshipind", tableRelationshipIndividual);

		// Triples whose object is a literal id; the (predicateid, objectid) index is clustered
		// except on database type 5.
		tableRelationshipLiteral = new TransactionTable("relationshiplit" + kb, true, this);			//relationship individual to literal
        tableRelationshipLiteral.addColumn("subjectid", DatatypeFactory.createBigInt(), false);
        tableRelationshipLiteral.addColumn("predicateid", DatatypeFactory.createBigInt(), false);
        tableRelationshipLiteral.addColumn("objectid", DatatypeFactory.createBigInt(), false);
        tableRelationshipLiteral.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableRelationshipLiteral.setPrimaryKey("graphid", "subjectid", "predicateid", "objectid");
        tableRelationshipLiteral.getTable().addDimension("predicateid");
        tables.addTable(tableRelationshipLiteral.getTable());
        tables.addTable(tableRelationshipLiteral.getTempTable());
        ind = new Index("ind_rl_po"+kb, tableRelationshipLiteral.getTable().getColumn("predicateid"), tableRelationshipLiteral.getTable().getColumn("objectid"));
        if (Config.getDatabaseType() != 5){
        	ind.setClustered(true);
        }
        tables.addIndex(ind);
        tableNameMap.put("relationshiplit", tableRelationshipLiteral);

		// Individual-to-class memberships. Unlike the tables above, the (graphid, classid) index
		// is only created when the database type is not 5.
		tableTypeOf = new TransactionTable("typeof" + kb, true, this);			//individual and its type
        tableTypeOf.addColumn("individualid", DatatypeFactory.createBigInt(), false);
        tableTypeOf.addColumn("classid", DatatypeFactory.createBigInt(), false);
        tableTypeOf.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableTypeOf.setPrimaryKey("graphid", "individualid", "classid");
        tableTypeOf.getTable().addDimension("graphid", "classid");
        tables.addTable(tableTypeOf.getTable());
        tables.addTable(tableTypeOf.getTempTable());
        if (Config.getDatabaseType() != 5){
            ind = new Index("ind_to_c"+kb, tableTypeOf.getTable().getColumn("graphid"), tableTypeOf.getTable().getColumn("classid"));
            ind.setClustered(true);
            tables.addIndex(ind);
        }
        tableNameMap.put("typeof", tableTypeOf);
        
        // Both individual tables store a pair only in the order it was written; nothing here adds
        // the reversed pair.
        tableSameIndividual = new TransactionTable("sameindividual" + kb, true, this);			//owl:sameAs
        tableSameIndividual.addColumn("individualid1", DatatypeFactory.createBigInt(), false);
        tableSameIndividual.addColumn("individualid2", DatatypeFactory.createBigInt(), false);
        tableSameIndividual.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableSameIndividual.setPrimaryKey("graphid", "individualid1", "individualid2");
        tables.addTable(tableSameIndividual.getTable());
        tables.addTable(tableSameIndividual.getTempTable());
        tableNameMap.put("sameindividual", tableSameIndividual);

        tableDifferentIndividual = new TransactionTable("differentindividual" + kb, true, this);			//owl:differentFrom
        tableDifferentIndividual.addColumn("individualid1", DatatypeFactory.createBigInt(), false);
        tableDifferentIndividual.addColumn("individualid2", DatatypeFactory.createBigInt(), false);
        tableDifferentIndividual.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableDifferentIndividual.setPrimaryKey("graphid", "individualid1", "individualid2");
        tables.addTable(tableDifferentIndividual.getTable());
        tables.addTable(tableDifferentIndividual.getTempTable());
        tableNameMap.put("differentindividual", tableDifferentIndividual);

        //for storing internal graph informations.
        tableUtility = new TransactionTable("utility" + kb, true, this);			
        // addUtilityPropAssertion() writes here every triple whose property flags or entity kinds
        // do not fit relationshipind or relationshiplit, for example annotation values.
        tableUtility.addColumn("subjectid", DatatypeFactory.createBigInt(), false);
        tableUtility.addColumn("predicateid", DatatypeFactory.createBigInt(), false);
        tableUtility.addColumn("objectid", DatatypeFactory.createBigInt(), false);
        tableUtility.addColumn("graphid", DatatypeFactory.createBigInt(), false);
        tableUtility.setPrimaryKey("graphid", "subjectid", "predicateid", "objectid");
        tableUtility.getTable().addDimension("predicateid");
        tables.addTable(tableUtility.getTable());
        tables.addTable(tableUtility.getTempTable());
        ind = new Index("ind_utility_po"+kb, tableUtility.getTable().getColumn("predicateid"), tableUtility.getTable().getColumn("objectid"));
        if (Config.getDatabaseType() != 5){
        	ind.setClustered(true);
        }
        tables.addIndex(ind);
        tableNameMap.put("utility", tableUtility);

        //internal use only!
        tableRuntime = new TransactionTable("runtime" + kb, false, this);
        // Key/value table shared by every process using the store. A "randomFlag" value different
        // from an instance's localRuntime makes its synchronizeIdKeeper() reload the id counters.
        tableRuntime.addColumn("rkey", DatatypeFactory.createVarChar(20), false);
        tableRuntime.addColumn("rvalue", DatatypeFactory.createBigInt(), false);
        tableRuntime.setPrimaryKey("rkey");
        tables.addTable(tableRuntime.getTable());
        tableNameMap.put("runtime", tableRuntime);

        //internal use only!
        tableResultString = new TransactionTable("resultstring" + kb, false, this);
        // addResultString() writes each created element's text here keyed by its id, cut to the
        // 1951-character column width.
        tableResultString.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableResultString.addColumn("string", DatatypeFactory.createVarChar(1951), false);
        tableResultString.setPrimaryKey("id");
        tables.addTable(tableResultString.getTable());
        tableNameMap.put("resultstring", tableResultString);

		// Has no key; createKB() inserts one row into it.
		tableDummy = new TransactionTable("dummy" + kb, false, this);			//dummy table without primary key
        tableDummy.addColumn("dummyid", DatatypeFactory.createBigInt(), true);
		tableDummy.addColumn("dummystring", DatatypeFactory.createVarChar(10), true);
        tables.addTable(tableDummy.getTable());
        tableNameMap.put("dummy", tableDummy);
        
		// createVersion() stores named versions here keyed by the id of the version name URI, with
		// vstamp holding the version's timestamp.
		tableVersion = new TransactionTable("version" + kb, false, this);
		tableVersion.addColumn("id", DatatypeFactory.createBigInt(), false);
		tableVersion.addColumn("vstamp", DatatypeFactory.createBigInt(), false);
		tableVersion.addColumn("vproperty", DatatypeFactory.createVarChar(768), true);
		tableVersion.addColumn("vpropertyval", DatatypeFactory.createVarChar(1950), true);
        tableVersion.setPrimaryKey("id");
		tables.addTable(tableVersion.getTable());
        tableNameMap.put("version", tableVersion);
        
        // One row per (graph set, rule set) index. gsetid is the URI id of a graph set string such
        // as "3,7", rsetid the URI id of the rule set (or of "null"), and gid1 to gid3 the derived
        // output graphs; initMap() and loadRuleIndex() rebuild RETE graphs from these rows.
        tableInferenceResult = new TransactionTable("inferenceresult" + kb, false, this);
        tableInferenceResult.addColumn("gsetid", DatatypeFactory.createBigInt(), false);
        tableInferenceResult.addColumn("rsetid", DatatypeFactory.createBigInt(), false);
        tableInferenceResult.addColumn("gid1", DatatypeFactory.createBigInt(), true);
        tableInferenceResult.addColumn("gid2", DatatypeFactory.createBigInt(), true);
        tableInferenceResult.addColumn("gid3", DatatypeFactory.createBigInt(), true);
        tableInferenceResult.setPrimaryKey("gsetid", "rsetid");
        tables.addTable(tableInferenceResult.getTable());
        tableNameMap.put("inferenceresult", tableInferenceResult);
        
        // The key starts with memberid, so deleteRule()'s lookup of rule sets by rule id can use
        // it.
        tableRuleset = new TransactionTable("ruleset" + kb, false, this);			
        tableRuleset.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableRuleset.addColumn("memberid", DatatypeFactory.createBigInt(), false);
        tableRuleset.setPrimaryKey("memberid", "id");	//inverted key
        tables.addTable(tableRuleset.getTable());
        tableNameMap.put("ruleset", tableRuleset);
        
        // rcontent holds the serialized rule; createRule() refuses rules of 1950 characters or
        // more to fit it.
        tableRule = new TransactionTable("rule" + kb, false, this);			
        tableRule.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableRule.addColumn("rcontent", DatatypeFactory.createVarChar(1950), true);
        tableRule.setPrimaryKey("id");
        tables.addTable(tableRule.getTable());
        tableNameMap.put("rule", tableRule);

        // Graph rows are not staged in a temp table, so rollback() has to delete the rows of
        // graphs created during a transaction itself.
        tableGraph = new TransactionTable("graph" + kb, false, this);			//named graph
        tableGraph.addColumn("id", DatatypeFactory.createBigInt(), false);
        tableGraph.addColumn("uri", DatatypeFactory.createVarChar(768), false);
        tableGraph.setPrimaryKey("id");
        tables.addTable(tableGraph.getTable());
        tableNameMap.put("graph", tableGraph);

        //register all term tables, maintain the order
    	termTables = new AbstractTransactionTable[]{
    		tableURI,tableAllValuesFrom,tableSomeValuesFrom,tableHasValue,tableMaxCardinality,tableMinCardinality,tableCardinality,
            tableIntersection,tableUnion,tableComplement,tableOneOf,tableDataRange,
            tableLiteral
    	};
    }
   
	
	

	
	

	
	
	
	
	/**
	 * @see QueryDAOAdapter#getTableByName(java.lang.String)
	 */
	@Override
	public synchronized AbstractTransactionTable getTableByName(String name) {
		// The overrides in this class that only call queryLock() and the inherited method differ
		// from it in one way: they wait while another thread holds the transaction lock.
		queryLock();
		return super.getTableByName(name);
	}

	/**
	 * @see QueryDAOAdapter#getViewByName(java.lang.String)
	 */
	@Override
	public synchronized View getViewByName(String name) {
		queryLock();
		return super.getViewByName(name);
	}
	/**
	 * Get the property type resource of the given name.
	 */
	@Override
	public Resource getPropertyTypeResource(String resourceName){
		// Not synchronized itself; only queryLock() takes the monitor, and the map read happens
		// after it returns.
		queryLock();
		return propertyTypeResourceMap.get(resourceName);
	}
	 
	/**
	 * Constructor. Try to read cache instantly.
	 * @param kb, the kb id.
	 * @param kbName, the kb name.
	 * @param fillCache, if cache constructed instantly.
	 * @throws SQLException, database error.
	 * @throws SORException, database error.
	 */
	protected DAO(int kb, String kbName, boolean fillCache) throws SQLException, SORException{
		// Order matters here. The table objects must exist before initExtraIndexCollection() reads
		// their columns, and the connection must be open before caches, rule indexes or id
		// counters are loaded. isExist comes from kbNameMap, so the static map must already be
		// filled when a DAO is built.
		this.kb = kb;
		this.kbName = kbName;
		this.isExist = kbNameMap.containsKey(kbName);
		this.initTableCollection();
		this.initExtraIndexCollection();
		this.reteGraphUtil = new ReteGraphUtil(this);
		getConnection();
		// In concurrency mode the caches always start empty and initializeIDKeeper() is not called
		// here; rule indexes are still rebuilt for an existing store.
		if (Config.getConcurrencyMode()) {
			if (!Config.isWAS()) {
				latch = LatchFactory.newELatch(kbName);
			} else {
				latch = LatchFactory.newSLatch(kbName);
			}
			initCacheEmpty();
			if (isExist) {
				initMap();
			}
		} else if (isExist){
			// fillCache picks between loading the caches fully and starting them empty; either way
			// rule indexes and id counters are then loaded.
			if (fillCache) {
				initCache();
			} else {
				initCacheEmpty();
			}
			initMap();
			initializeIDKeeper();
		} else{
			// A store missing from the catalogue only gets empty caches; createKB() loads the rest
			// once its tables exist.
			initCacheEmpty();
		}
	}
	
	/**
	 * @see QueryDAOAdapter#classifyID(long)
	 */
	@Override
	protected synchronized int classifyID(long id) {
		queryLock();
		return super.classifyID(id);
	}
	
	
	
	/**
	 * Fill in the KBNameMap from the database.
	 */
	protected static synchronized void fillInKBNameMap() throws SORException {
		// Unlike obtainGlobalConnection(), this opens a new connection every time, rereads the
		// whole catalogue and throws on a read error. The finally block closes the connection, and
		// a close failure is itself thrown as SORException.
		Connection con = null;
		try {
			con = Config.getConnection();
			/*
			 * Clear existing map.
			 */
			kbNameMap.clear();
			SelectStatementBasic s = new SelectStatementBasic();
			s.addFrom(tableKB);
			s.addResult(tableKB.getColumn("id"));
			s.addResult(tableKB.getColumn("name"));
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(s.getSQL());
			while (rs.next()) {
				int id = rs.getInt(1);
				String name = rs.getString(2);
				kbNameMap.put(name, new Integer(id));
			}
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			throw new SORException("Database error occured", e);
		} finally{
			try {
				if (con != null) {
					logger.info("closing connection " + Integer.toHexString(System.identityHashCode(con)));
					con.close();
				}
			} catch (SQLException e1) {
				logger.warn("SQLException when closing connection.", e1);
				throw new SORException("SQL Exception when closing connection.", e1);
			}
		}
	}

	/**
	 * Create the tables of the KB and insert its record into the KB table.
	 * @throws SQLException, database error.
	 */
	protected synchronized void createKB() throws SQLException
	{
		// Outside WAS, autocommit is switched off so the drops, creates and catalogue inserts
		// commit or roll back together; under WAS this method issues no commit or rollback.
		queryLock();
		try
		{
			if (!Config.isWAS()) {
				conn.setAutoCommit(false);
			}
			/*
			 * Drop tables and create tables.
			 */
			Statement stmt = conn.createStatement();
			// Any existing tables of this store are dropped before creation, so the new store
			// starts with empty tables.
			tables.dropTables(stmt, true);
			tables.createTables(stmt);
			/*
			 * Insert as the first record.
			 */
			InsertStatementBasic s = new InsertStatementBasic(tableKB);
			// tableKB's columns are id then name, so values 0 and 1 fill them in that order.
			s.setValue(0, this.kb);
			s.setValue(1, this.kbName);
			stmt.executeUpdate(s.getSQL());
			/*
			*Insert as the first record in Dummy Table.
			*/
			s = new InsertStatementBasic(tableDummy.getTable());
			s.setValue(0, 0);
			s.setValue(1, "");
			stmt.executeUpdate(s.getSQL());
			/*
			 * Insert a 0 in latch table if the KB has to be concurrent.
			 */
			if (Config.getConcurrencyMode()) {
				// The latch row starts unlocked with the value 0.
				s = new InsertStatementBasic(tableLatch.getTable());
				s.setValue(0, 0);
				stmt.executeUpdate(s.getSQL());
			}
			stmt.close();
			if (!Config.isWAS()) {
				conn.commit();
				conn.setAutoCommit(true);
			}
			// Only after the commit are the name recorded and the prepared statements, caches,
			// rule map and id counters set up, since all of them read the new tables.
			kbNameMap.put(this.kbName, new Integer(this.kb));
			this.prepareStatement();
			this.initCache();
			this.initMap();
			this.initializeIDKeeper();
			this.isExist = true;    
			
			// The built-in datatypes and resources are created through the normal create methods
			// after isExist is set, so each takes a term id and writes a result string row.
			createDatatype("http://www.w3.org/2001/XMLSchema#string");
			createDatatype("http://www.w3.org/2001/XMLSchema#datetime");
			createDatatype("http://www.w3.org/2001/XMLSchema#boolean");
			createDatatype("http://www.w3.org/2001/XMLSchema#float");
			createDatatype("http://www.w3.org/2001/XMLSchema#double");
			createDatatype("http://www.w3.org/2001/XMLSchema#decimal");
			createDatatype("http://www.w3.org/2001/XMLSchema#integer");
			createDatatype("http://www.w3.org/2001/XMLSchema#nonPositiveInteger");
			createDatatype("http://www.w3.org/2001/XMLSchema#negativeInteger");
			createDatatype("http://www.w3.org/2001/XMLSchema#nonNegativeInteger");
			createDatatype("http://www.w3.org/2001/XMLSchema#positiveInteger");
			createDatatype("http://www.w3.org/2001/XMLSchema#unsignedLong");
			createDatatype("http://www.w3.org/2001/XMLSchema#unsignedInt");
			createDatatype("http://www.w3.org/2001/XMLSchema#unsignedShort");
			createDatatype("http://www.w3.org/2001/XMLSchema#unsignedByte");
			createDatatype("http://www.w3.org/2001/XMLSchema#long");
			createDatatype("http://www.w3.org/2001/XMLSchema#int");
			createDatatype("http://www.w3.org/2001/XMLSchema#short");
			createDatatype("http://www.w3.org/2001/XMLSchema#byte");
			createResource("http://www.w3.org/2002/07/owl#Class");
			createResource("http://www.w3.org/2002/07/owl#Ontology");
			createResource("http://www.w3.org/2000/01/rdf-schema#Datatype");
			
			// propertyTypeResourceMap links each property-type URI to its resource;
			// getPropertyTypeResource() reads it back.
			propertyTypeResourceMap.put("http://www.w3.org/1999/02/22-rdf-syntax-ns#Property", createResource("http://www.w3.org/1999/02/22-rdf-syntax-ns#Property"));
			propertyTypeResourceMap.put("http://www.w3.org/2002/07/owl#TransitiveProperty", createResource("http://www.w3.org/2002/07/owl#TransitiveProperty"));
			propertyTypeResourceMap.put("http://www.w3.org/2002/07/owl#FunctionalProperty", createResource("http://www.w3.org/2002/07/owl#FunctionalProperty"));
			propertyTypeResourceMap.put("http://www.w3.org/2002/07/owl#SymmetricProperty", createResource("http://www.w3.org/2002/07/owl#SymmetricProperty"));
			propertyTypeResourceMap.put("http://www.w3.org/2002/07/owl#InverseFunctionalProperty", createResource("http://www.w3.org/2002/07/owl#InverseFunctionalProperty"));
			propertyTypeResourceMap.put("http://www.w3.org/2002/07/owl#DatatypeProperty", createResource("http://www.w3.org/2002/07/owl#DatatypeProperty"));
			propertyTypeResourceMap.put("http://www.w3.org/2002/07/owl#ObjectProperty", createResource("http://www.w3.org/2002/07/owl#ObjectProperty"));

			logger.info("Ontology store \"" + this.kbName + "\" has been successfully created.");
		} catch (SQLException e) {
			// On failure the transaction is rolled back outside WAS and the error rethrown; a
			// SORException is wrapped in SQLException, so callers only see SQLException.
			try {
				logger.error("Ontology store \"" + this.kbName + "\" has not been created.", e);
				if (!Config.isWAS()) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				//do nothing
			}
			throw e;
		} catch (SORException e) {
			try {
				logger.error("Unexpected exception caught when creating KB \"" + this.kbName + "\":", e);
				if (!Config.isWAS()) {
					conn.rollback();
				}
			} catch (SQLException e1) {
				//do nothing
			}
			throw new SQLException("Ontology store \"" + this.kbName + "\" has not been created.", e);
		}
	}

	/**
	 * New ontology store.
	 * @param name, the ontology store name.
	 * @return TRUE if the store exists or has been created, FALSE otherwise.
	 */
	public static synchronized boolean newOntologyStore(String name) {
		/*
		 * Fill in the map.
		 */
		try {
			// Rereads the catalogue first so a store created by another process is found before a
			// new id is picked.
			fillInKBNameMap();
		} catch (SORException e) {
			logger.error("Database error when creating KB.", e);
			return false;
		}
		// An existing name counts as success; nothing is created and the cached instance, if any,
		// is left as it is.
		if (kbNameMap.containsKey(name)) {
			return true;
		}
		// Picks the smallest unused id. With n stores, ids 0 to n cannot all be taken, so n + 1
		// flags suffice. Example: ids {0, 1, 3} give four flags with slots 0, 1 and 3 set, and the
		// loop picks 2; ids {0, 1, 2} give 3.
		boolean[] flag = new boolean[kbNameMap.size() + 1];
		int id = 0;
		Iterator<Integer> iter = kbNameMap.values().iterator();
		while (iter.hasNext()) {
			id = iter.next().intValue();
			// An id at or above flag.length cannot be the smallest free one and is skipped.
			if (id < flag.length) {
				flag[id] = true;
			}
		}
		for (int i = 0; i < flag.length; i++) {
			if (!flag[i]) {
				id = i;
				break;
			}
		}
		/*
		 * Prepare to create a DAO object.
		 */
		try {
			// The instance is built before the store exists, so isExist is false and its caches
			// start empty; createKB() then creates the tables and loads everything.
			DAO instance = new DAO(id, name, true);
			instance.createKB();
			// createKB() already recorded the name; here the instance is also cached so
			// getInstance() hands out this object.
			kbNameMap.put(name, new Integer(id));
			kbObjectMap.put(name, instance);
		} catch (SQLException e) {
			logger.error("Database error when creating KB.", e);
			return false;
		} catch (SORException e) {
			logger.error("SOR error when creating KB.", e);
			return false;
		}
		return true;
	}

	/**
	 * Delete ontology store.
	 * @param name, the ontology store name.
	 * @return TRUE if the store is gone, FALSE on error.
	 */
	public static synchronized boolean deleteOntologyStore(String name) {
		// Uses the cached instance if there is one, else builds one without filling caches.
		// Through it, every recorded rule index is removed, its tables dropped and its connection
		// closed; the catalogue row is then deleted on a separate connection. A name that is not
		// in the catalogue counts as already deleted.
		Connection con = null;
		try {
			DAO instance;
			fillInKBNameMap();
			if (!kbNameMap.containsKey(name)) {
				logger.warn("Ontology store " + name + " doesn't exist.");
				return true;
			}
			int id = kbNameMap.get(name).intValue();
			if (kbObjectMap.containsKey(name)) {
				instance = kbObjectMap.get(name);
			} else {
				instance = new DAO(id, name, false);
			}
			con = Config.getConnection();
			Statement stmt = con.createStatement();
			/*
			 * remove all graphs from inference engine.
			 */
			SelectStatementBasic s = new SelectStatementBasic();
			Table inferenceTable = instance.tableInferenceResult.getTable();
			s.setDistinct(true);
			s.addFrom(inferenceTable);
			s.addResult(inferenceTable.getColumn("gsetid"));
			ResultSet rs = stmt.executeQuery(s.getSQL());
			while (rs.next()) {
				// Each distinct gsetid is turned back into graph URIs and passed as an array,
				// which reaches removeAllRuleIndex(String...) rather than the single-String
				// overload taking a rule set.
				instance.removeAllRuleIndex(instance.getGraphURIs(instance.selectURI(rs.getLong("gsetid"))));
			}
			rs.close();
			instance.tables.dropTables(stmt, true);
			instance.isExist = false;
			instance.closeConnection();
			/*
			 * Delete the KB record in the KB table
			 */
			DeleteStatement d = new DeleteStatement(tableKB);
			d.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tableKB.getColumn("id"), new SQLExpressionConstant(id)));
			stmt.executeUpdate(d.getSQL());
			stmt.close();
			// The maps are updated only after the catalogue row is gone, so a failure above leaves
			// the store listed.
			kbNameMap.remove(name);
			kbObjectMap.remove(name);
		} catch (SQLException e) {
			logger.error("DB error when deleting ontology store " + name, e);
			return false;
		} catch (SORException e) {
			logger.error("DB error when deleting ontology store " + name, e);
			return false;
		} finally {
			try {
				if (con != null) {
					logger.info("closing connection " + Integer.toHexString(System.identityHashCode(con)));
					con.close();
				}
			} catch (SQLException e) {
				logger.warn("DB error when closing connection.", e);
			}
		}
		return true;
	}

	/**
	 * Close the connections of all DAO objects to release resources.
	 */
	public synchronized void closeAllDAO() throws SORException {
		// An instance method, yet it walks the static kbObjectMap and closes the connection of
		// every store. The instances stay cached, and getInstance() calls getConnection() on one
		// before handing it out again.
		queryLock();
		Iterator<String> iter = kbObjectMap.keySet().iterator();
		while(iter.hasNext()){
			String name = iter.next();
			DAO instance = kbObjectMap.get(name);
			if(instance != null){
				instance.closeConnection();
			}
		}
	}

	/**
	 * @see QueryDAOAdapter#getConnection()
	 */
	@Override
	public synchronized void getConnection() throws SORException {
		queryLock();
		super.getConnection();
	}
	
	/**
	 * @see QueryDAOAdapter#closeConnection()
	 */
	@Override
	public synchronized void closeConnection() throws SORException {
		queryLock();
		super.closeConnection();
	}
	
	/**
	 * Get an instance of KB Object.
	 * @param kbName, the kb name.
	 * @return the DAO object.
	 * @throws SORException, database error.
	 */
	public static synchronized DAO getInstance(String kbName) throws SORException {
		// The catalogue is read only while the map is empty, so a store created by another process
		// later is not seen until newOntologyStore(), deleteOntologyStore() or uninstall() rereads
		// it.
		if (DAO.kbNameMap.size() == 0) {
			DAO.fillInKBNameMap();
		}
		if (!DAO.kbNameMap.containsKey(kbName)) {
			throw new SORException("Ontology Store: " + kbName + " does not exist.");
		}
		try {
			
			// A cached instance gets getConnection() called again before it is returned.
			if (DAO.kbObjectMap.containsKey(kbName)) {
				DAO instance = DAO.kbObjectMap.get(kbName);
				instance.getConnection();
				return instance;
			}
			// Config.isFillCache() decides whether the new instance loads its caches fully or
			// starts them empty.
			DAO instance = new DAO(DAO.kbNameMap.get(kbName).intValue(), kbName, Config.isFillCache());
			DAO.kbObjectMap.put(kbName, instance);
			return instance;
		} catch (SQLException e) {
			logger.fatal("Database error occured.", e);
			throw new SORException("Database error occured.", e);
		}
	}

	/**
	 * Install SOR in the database. Create the KB table in the database. If it already exists, then return TRUE.
	 * @return TRUE if succeed, FALSE otherwise.
	 */
	public static synchronized boolean install() {
		Connection con = null;
		try {
			con = Config.getConnection();
			Statement stmt = con.createStatement();
			/*
			 * Try to create kb table.
			 */
			try {
				// A failing CREATE of the catalogue table is taken to mean it already exists;
				// install() then returns true without creating the default store.
				stmt.executeUpdate(tableKB.getCreateSQL());
			} catch (SQLException e) {
				logger.warn("Ontology store has already been created.");
				return true;
			}
			// After the statement is closed, a store named "default" is created through
			// newOntologyStore(), whose boolean result is not checked.
			stmt.close();
			/*
			 * try to install default kb.
			 */
			newOntologyStore("default");
		} catch (SQLException e) {
			logger.fatal("Install failed.", e);
			return false;
		} catch (SORException e) {
			logger.fatal("Install failed.", e);
			return false;
		} finally {
			try {
				if (con != null) {
					logger.info("closing connection " + Integer.toHexString(System.identityHashCode(con)));
					con.close();
				}
			} catch (SQLException e) {
				logger.warn("SQLException when closing connection.", e);
			}
		}
		return true;
	}

	/**
	 * Uninstall SOR.
	 * @return TRUE for succes, FALSE for fail.
	 */
	public static synchronized boolean uninstall() {
		// Deletes every store in a freshly read catalogue, then drops the catalogue table.
		// deleteOntologyStore() results are ignored, so the table is dropped even when a store
		// failed to delete.
		Connection con = null;
		try {
			fillInKBNameMap();
			ArrayList<String> names = new ArrayList<String>(); //in order to sidestep ConcurrentModifiedException
			names.addAll(kbNameMap.keySet());
			for (int i = 0; i < names.size(); i++) {
				deleteOntologyStore(names.get(i));
			}
			con = Config.getConnection();
			Statement stmt = con.createStatement();
			stmt.execute(tableKB.getDropSQL());
			stmt.close();
		} catch (SQLException e) {
			logger.error("Encounting database error when uninstall the SOR.", e);
			return false;
		} catch (SORException e) {
			logger.error("Encounting SOR error when uninstall the SOR.", e);
			return false;
		} finally {
			try {
				if (con != null) {
					logger.info("closing connection " + Integer.toHexString(System.identityHashCode(con)));
					con.close();
				}
			} catch (SQLException e) {
				logger.warn("SQLException when closing connection.", e);
			}
		}
		return true;
	}

	/**
	 * @see QueryDAOAdapter#initCacheEmpty()
	 */
	@Override
	protected synchronized void initCacheEmpty() {
		queryLock();
		super.initCacheEmpty();
	}
	
	
	/**
	 * init map for rule index
	 */
	protected synchronized void initMap() throws SQLException, SORException {
		// Called from the constructor and from createKB() without queryLock(). It resets
		// localRuntime and rebuilds each recorded rule index by calling createRuleIndex(), which
		// finds the record and only loads it into memory. createRuleIndex() throws when
		// WithReasoning is false, so this throws if rows exist while reasoning is off.
		try {
			// synchronizeIdKeeper() compares the stored flag with this value; a stored 0 or any
			// random value differs, so the first sync reloads the id counters.
			localRuntime = Long.MAX_VALUE;
			Statement stmt = conn.createStatement();
			SelectStatementBasic s = new SelectStatementBasic();
			Table inferenceTable = tableInferenceResult.getTable();
			s.addFrom(inferenceTable);
			s.addResult(inferenceTable.getColumn("rsetid"));
			s.addResult(inferenceTable.getColumn("gsetid"));
			s.addResult(inferenceTable.getColumn("gid1"));
			ResultSet rs = stmt.executeQuery(s.getSQL());
			while (rs.next()) {
				// rsetid and gsetid are URI ids: selectURI() yields the rule set URI and a graph
				// set string like "3,7", which getGraphURIs() expands to graph URIs.
				this.createRuleIndex(this.selectURI(rs.getLong("rsetid")), this.getGraphURIs(this.selectURI(rs.getLong("gsetid"))));
			}
			rs.close();
			stmt.close();
		} catch (SQLException e) {
			logger.fatal("Init map failed.", e);
			throw e;
		}
	}
	
	/**
	 * initialize the IDKeeper and get the max ID of each category.
	 */
	protected synchronized void initializeIDKeeper() throws SQLException{
		// For each of the 13 term kinds, reads the largest counter in use (the meaning the maxID
		// field gives) through the aggregate picked by the factor ID_RANGE[i][2], multiplied by
		// that factor. An empty table or a value below the range start sets maxID[i] to
		// ID_RANGE[i][0] - 1, so the next getNextID(i) returns the range start times the factor.
		// Example, for a range starting at 1 with factor 1: an empty table gives maxID 0 and next
		// id 1; a stored 41 gives 42 next.
		queryLock();
		try {
			Statement stmt = conn.createStatement();
			for (int i = 0; i < 13; i++) {
				SelectStatementBasic s = new SelectStatementBasic();
				s.addFrom(this.termTables[i].getTable());
				s.addResult(new SQLExpressionAggregate(ID_RANGE[i][2] == 1 ? 303 : 302, this.termTables[i].getTable().getColumn("id")), "v");
				ResultSet rs = stmt.executeQuery(s.getSQL());
				if (rs.next() && rs.getLong(1) * ID_RANGE[i][2] >= ID_RANGE[i][0]) {
					this.maxID[i] = rs.getLong(1) * ID_RANGE[i][2];
				} else {
					this.maxID[i] = ID_RANGE[i][0] - 1;
				}
				rs.close();
				// The gap scan restarts at the range start, and any free ids collected before are
				// discarded by resetting freeIDIndex.
				this.lastFetchedID[i] = ID_RANGE[i][0] - 1;
				this.freeIDIndex[i] = 0;
			}
			stmt.close();
		} catch (SQLException e) {
			logger.fatal("Cannot get/set maximum IDs.", e);
			throw e;
		}
	}
	/**
	 * @see QueryDAOAdapter#getInformationWithURIColumn(Table, Statement)
	 */
	@Override
	protected synchronized ResultSet getInformationWithURIColumn(Table t, Statement stmt) throws SQLException {
		queryLock();
		return super.getInformationWithURIColumn(t, stmt);
	}

	/**
	 * Clear all tables. It won't delete kbs in kb table
	 * @throws SQLException
	 * @throws SORException 
	 */
	public synchronized void clearAllTables() throws SQLException, SORException {
		// Refused inside a transaction. Deletes the rows of every table returned by
		// getTableList(false) while keeping the tables, empties the caches, then seeds the same
		// built-in datatypes and resources as createKB(). The id counters and rule index maps are
		// not touched here.
		queryLock();
		if (this.isInTransaction) {
			throw new SORException("Command Not allowed in Transaction.");
		}
		/*
		 * Delete all rows instead of dropping and creating tables again.
		 */
		Statement stmt = conn.createStatement();
		Iterator<Table> iter = tables.getTableList(false).iterator();
		while (iter.hasNext()) {
			String sql = new DeleteStatement(iter.next()).getSQL();
			stmt.executeUpdate(sql);
		}
		stmt.close();
		/*
		 * to clear hashMaps.
		 */
		this.initCacheEmpty();
		
		/*
		 * re-add build-in datatypes and resources.
		 */
		createDatatype("http://www.w3.org/2001/XMLSchema#string");
		// The datatypes and resources are recreated through the create methods, so they receive
		// ids from the current counters rather than their earlier ids.
		createDatatype("http://www.w3.org/2001/XMLSchema#datetime");
		createDatatype("http://www.w3.org/2001/XMLSchema#boolean");
		createDatatype("http://www.w3.org/2001/XMLSchema#float");
		createDatatype("http://www.w3.org/2001/XMLSchema#double");
		createDatatype("http://www.w3.org/2001/XMLSchema#decimal");
		createDatatype("http://www.w3.org/2001/XMLSchema#integer");
		createDatatype("http://www.w3.org/2001/XMLSchema#nonPositiveInteger");
		createDatatype("http://www.w3.org/2001/XMLSchema#negativeInteger");
		createDatatype("http://www.w3.org/2001/XMLSchema#nonNegativeInteger");
		createDatatype("http://www.w3.org/2001/XMLSchema#positiveInteger");
		createDatatype("http://www.w3.org/2001/XMLSchema#unsignedLong");
		createDatatype("http://www.w3.org/2001/XMLSchema#unsignedInt");
		createDatatype("http://www.w3.org/2001/XMLSchema#unsignedShort");
		createDatatype("http://www.w3.org/2001/XMLSchema#unsignedByte");
		createDatatype("http://www.w3.org/2001/XMLSchema#long");
		createDatatype("http://www.w3.org/2001/XMLSchema#int");
		createDatatype("http://www.w3.org/2001/XMLSchema#short");
		createDatatype("http://www.w3.org/2001/XMLSchema#byte");
		createResource("http://www.w3.org/2002/07/owl#Class");
		createResource("http://www.w3.org/2002/07/owl#Ontology");
		createResource("http://www.w3.org/2000/01/rdf-schema#Datatype");

		propertyTypeResourceMap.put("http://www.w3.org/1999/02/22-rdf-syntax-ns#Property", createResource("http://www.w3.org/1999/02/22-rdf-syntax-ns#Property"));
		propertyTypeResourceMap.put("http://www.w3.org/2002/07/owl#TransitiveProperty", createResource("http://www.w3.org/2002/07/owl#TransitiveProperty"));
		propertyTypeResourceMap.put("http://www.w3.org/2002/07/owl#FunctionalProperty", createResource("http://www.w3.org/2002/07/owl#FunctionalProperty"));
		propertyTypeResourceMap.put("http://www.w3.org/2002/07/owl#SymmetricProperty", createResource("http://www.w3.org/2002/07/owl#SymmetricProperty"));
		propertyTypeResourceMap.put("http://www.w3.org/2002/07/owl#InverseFunctionalProperty", createResource("http://www.w3.org/2002/07/owl#InverseFunctionalProperty"));
		propertyTypeResourceMap.put("http://www.w3.org/2002/07/owl#DatatypeProperty", createResource("http://www.w3.org/2002/07/owl#DatatypeProperty"));
		propertyTypeResourceMap.put("http://www.w3.org/2002/07/owl#ObjectProperty", createResource("http://www.w3.org/2002/07/owl#ObjectProperty"));

	}
	
	/**
	 * Create the extra indexes.
	 * @throws SQLException
	 * @throws SORException 
	 */
	private synchronized void createExtraIndex() throws SQLException, SORException {
		// Builds the indexes of extraIndex through createTables(); the statement is closed even
		// when the build fails.
		queryLock();
		logger.info("Extra Indexes are building for query performance...");
		Statement stmt = conn.createStatement();
		try {
			this.extraIndex.createTables(stmt);
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * Delete the extra indexes.
	 * @throws SQLException 
	 * @throws SORException 
	 */
	private synchronized void deleteExtraIndex() throws SQLException, SORException {
		// Called before TBox inference and RETE edits; callers rebuild the indexes in their
		// finally blocks only when this has run.
		queryLock();
		logger.info("Extra Indexes are deleting for inference performance...");
		Statement stmt = conn.createStatement();
		try {
			this.extraIndex.dropIndex(stmt, true);
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * Prepared in prepareStatement(): select rvalue by rkey, insert (rkey, rvalue), and update
	 * rvalue by rkey. Parameter indexes follow registration order, which getRuntimeValue() and
	 * updateRuntimeValue() rely on.
	 */
	private SelectStatementBasic selectRuntime=null;
	private InsertStatementBasic insertRuntime=null;
	private UpdateStatement updateRuntime=null;
	
	

	/**
	 * createKB() calls this once the tables exist. Each TransactionTable prepares its own
	 * statements first, then the three runtime statements are prepared on the same connection.
	 */
	@Override
	protected synchronized void prepareStatement() throws SQLException {

		/*
		 * Prepare each statement in each instance of TransactionTable.
		 */
		for (final AbstractTransactionTable table : tableNameMap.values()) {
			table.prepareStatement(conn);
		}

		SQLExpressionConstant para1 = null;
		SQLExpressionConstant para2 = null;
		Table table = tableRuntime.getTable();

		// Select
		selectRuntime = new SelectStatementBasic();
		selectRuntime.addFrom(table);
		selectRuntime.addResult(table.getColumn("rvalue"));
		// The constant is the parameter slot for rkey at index 0, filled by setValue(0, key)
		// before each run.
		selectRuntime.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
				table.getColumn("rkey"), para1 = new SQLExpressionConstant("")));
		selectRuntime.registerParameter(para1);
		selectRuntime.prepareStatement(conn);

		// Insert
		insertRuntime = new InsertStatementBasic(table);
		insertRuntime.prepareStatement(conn);

		// Update
		updateRuntime = new UpdateStatement(table);
		updateRuntime
				.addSetValue("rvalue", para1 = new SQLExpressionConstant(0));
		updateRuntime.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
				table.getColumn("rkey"), para2 = new SQLExpressionConstant("")));
		// Registered in the order value, key, so setValue(0, value) fills the SET part and
		// setValue(1, key) the WHERE part.
		updateRuntime.registerParameter(para1);
		updateRuntime.registerParameter(para2);
		updateRuntime.prepareStatement(conn);
	}
	
	/**
	 * Dispatches on the kind classifyID() returns for the id. Kind 0 is the URI range shared by
	 * datatypes, ontologies, properties, primitive classes and individuals, so one id can yield
	 * several entities; every other kind yields at most one. Kinds 11 and 12, data ranges and
	 * literals, are looked up without graph or version. Any other kind throws SORRuntimeException.
	 */
	public synchronized Entity[] selectEntity(final long id, final Graph graph,
			final Version version) throws SQLException {
		queryLock();
		final ArrayList<Entity> result = new ArrayList<Entity>();

		switch (classifyID(id)) {
		// Tried in a fixed order, so the array starts with a datatype and ends with an individual
		// when several match.
		case 0:
			Entity e = selectDatatype(id);
			if (e != null) {
				result.add(e);
			}
			e = selectOntology(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			e = selectProperty(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			e = selectPrimitiveClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			e = selectIndividual(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;
			
		case 1:
			e = selectAllValuesFromClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;

		case 2:
			e = selectSomeValuesFromClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;
		
		case 3:
			e = selectHasValueClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;
			
		case 4:
			e = selectMaxCardinalityClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;
			
		case 5:
			e = selectMinCardinalityClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;

		case 6:
			e = selectCardinalityClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;

		case 7:
			e = selectIntersectionClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;

		case 8:
			e = selectUnionClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;

		case 9:
			e = selectComplementClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;

		case 10:
			e = selectEnumeratedClass(id, graph, version);
			if (e != null) {
				result.add(e);
			}
			break;

		case 11:
			e = selectDataRange(id);
			if (e != null) {
				result.add(e);
			}
			break;

		case 12:
			e = selectLiteral(id);
			if (e != null) {
				result.add(e);
			}
			break;

		default:
			throw new SORRuntimeException("ID is not valid: " + id);
		}

		return result.toArray(new Entity[] {});
	}
	
	/**
	 * Like selectEntity() but only for class kinds 0 to 10; kind 0 is read only as a primitive
	 * class, and data range or literal ids throw SORRuntimeException.
	 */
	@Override
	public synchronized Concept selectConcept(final long id, final Graph graph,
			final Version version) throws SQLException {
		queryLock();

		switch (classifyID(id)) {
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

		default:
			throw new SORRuntimeException("ID is not a valid concept ID:"
					+ id);
		}
	}
	
	/**
	 * With no version the concept cache answers first: a cached entry of another type gives null,
	 * and a miss in a cache marked complete gives null without a query. Otherwise the class row
	 * must exist in the graph at the version, and the id-keyed allValuesFrom row supplies property
	 * and target, each resolved recursively in the same graph and version. Only unversioned
	 * results are cached.
	 */
	public synchronized RestrictionConcept selectAllValuesFromClass(final long id,
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				// 400 is the type code this method and createAllValuesFromClass() use for
				// allValuesFrom restrictions; another restriction type under this id is not
				// returned here.
				if (cc instanceof RestrictionConcept
						&& ((RestrictionConcept) cc).getType() == 400) {
					return (RestrictionConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get AllValuesFromSet
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null? null : Long.valueOf(version.getTimestamp()));
		if (rs.next()) {
			rs.close();
			// The restriction row itself has no graph or version columns; the class row found
			// above is what ties it to the graph.
			rs = tableAllValuesFrom.queryByIDWithoutVersion(id);
			if (rs.next()) {
				final long propertyID = rs.getLong("propertyid");
				final long targetID = rs.getLong("targetid");
				rs.close();
				// The result set is closed before selectProperty() and selectConcept() run, since
				// they issue further queries; nested class expressions are resolved by that
				// recursion.
				final RestrictionConcept r = new RestrictionConcept(id, 400, 
						selectProperty(propertyID, graph, version), selectConcept(targetID, graph, version));
				if (version == null) {
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), r);
				}
				return r;
			} else {
				rs.close();
				return null;
			}
		} else {
			rs.close();
			return null;
		}
	}
	
	/**
	 * Same flow as selectAllValuesFromClass() with type 401 and the someValuesFrom table.
	 */
	public synchronized RestrictionConcept selectSomeValuesFromClass(final long id,
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				if (cc instanceof RestrictionConcept
						&& ((RestrictionConcept) cc).getType() == 401) {
					return (RestrictionConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get SomeValuesFromSet
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null? null : version.getTimestamp());
		if (rs.next()) {
			rs.close();
			rs = tableSomeValuesFrom.queryByIDWithoutVersion(id);
			if (rs.next()) {
				final long propertyID = rs.getLong("propertyid");
				final long targetID = rs.getLong("targetid");
				rs.close();
				final RestrictionConcept r = new RestrictionConcept(id, 401, 
						selectProperty(propertyID, graph, version), 
						selectConcept(targetID, graph, version));
				if (version == null) {
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), r);
				}
				return r;
			} else {
				rs.close();
				return null;
			}
		} else {
			rs.close();
			return null;
		}
	}

	/**
	 * Same flow with type 402 and the hasValue table; the target becomes a literal or an
	 * individual depending on the sign of targetid.
	 */
	public synchronized RestrictionConcept selectHasValueClass(final long id,
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				if (cc instanceof RestrictionConcept
						&& ((RestrictionConcept) cc).getType() == 402) {
					return (RestrictionConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get HasValueSet
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null? null : version.getTimestamp());
		if (rs.next()) {
			rs.close();
			rs = tableHasValue.queryByIDWithoutVersion(id);
			if (rs.next()) {
				final long propertyID = rs.getLong("propertyid");
				final long targetID = rs.getLong("targetid");
				rs.close();
				final RestrictionConcept r;
				// negative target IDs denote literals, others individuals
				if (targetID < 0) {
					// Example: targetid -5 is resolved by selectLiteral(-5) without graph or
					// version, while targetid 5 is resolved by selectIndividual(5, graph,
					// version).
					r = new RestrictionConcept(id, 402, 
							selectProperty(propertyID, graph, version), 
							selectLiteral(targetID));
				} else {
					r = new RestrictionConcept(id, 402, 
						selectProperty(propertyID, graph, version), 
						selectIndividual(targetID, graph, version));
				}
				if (version == null) {
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), r);
				}
				return r;
			} else {
				rs.close();
				return null;
			}
		} else {
			rs.close();
			return null;
		}
	}
	
	/**
	 * Same flow with type 502 and the maxCardinality table; the cardinality is a plain int, so
	 * only the property is resolved.
	 */
	public synchronized CardinalityConcept selectMaxCardinalityClass(final long id,
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				if (cc instanceof CardinalityConcept
						&& ((CardinalityConcept) cc).getType() == 502) {
					return (CardinalityConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get MaxCardinalitySet
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null? null : version.getTimestamp());
		if (rs.next()) {
			rs.close();
			rs = tableMaxCardinality.queryByIDWithoutVersion(id);
			if (rs.next()) {
				final long propertyID = rs.getLong("propertyid");
				final int cardinality = rs.getInt("cardinality");
				rs.close();
				final CardinalityConcept c = new CardinalityConcept(id, 502, 
						selectProperty(propertyID, graph, version), cardinality);
				if (version == null) {
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
				}
				return c;
			} else {
				rs.close();
				return null;
			}
		} else {
			rs.close();
			return null;
		}
	}
	
	/**
	 * Same flow with type 501 and the minCardinality table.
	 */
	public synchronized CardinalityConcept selectMinCardinalityClass(final long id,
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				if (cc instanceof CardinalityConcept
						&& ((CardinalityConcept) cc).getType() == 501) {
					return (CardinalityConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get MinCardinalitySet
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null? null : version.getTimestamp());
		if (rs.next()) {
			rs.close();
			rs = tableMinCardinality.queryByIDWithoutVersion(id);
			if (rs.next()) {
				final long propertyID = rs.getLong("propertyid");
				final int cardinality = rs.getInt("cardinality");
				rs.close();
				final CardinalityConcept c = new CardinalityConcept(id, 501, 
						selectProperty(propertyID, graph, version), cardinality);
				if (version == null) {
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
				}
				return c;
			} else {
				rs.close();
				return null;
			}
		} else {
			rs.close();
			return null;
		}
	}
	
	/**
	 * Same flow with type 500 and the cardinality table.
	 */
	public synchronized CardinalityConcept selectCardinalityClass(final long id,
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				if (cc instanceof CardinalityConcept
						&& ((CardinalityConcept) cc).getType() == 500) {
					return (CardinalityConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get CardinalitySet
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null? null : version.getTimestamp());
		if (rs.next()) {
			rs.close();
			rs = tableCardinality.queryByIDWithoutVersion(id);
			if (rs.next()) {
				final long propertyID = rs.getLong("propertyid");
				final int cardinality = rs.getInt("cardinality");
				rs.close();
				final CardinalityConcept c = new CardinalityConcept(id, 500, 
						selectProperty(propertyID, graph, version), cardinality);
				if (version == null) {
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
				}
				return c;
			} else {
				rs.close();
				return null;
			}
		} else {
			rs.close();
			return null;
		}
	}
	
	/**
	 * Member ids are collected and the result set closed before they are resolved, because
	 * selectConcept() runs its own queries. Type 300; members are resolved as concepts in the same
	 * graph and version.
	 */
	public synchronized BooleanConcept selectIntersectionClass(final long id,
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				if (cc instanceof BooleanConcept
						&& ((BooleanConcept) cc).getType() == 300) {
					return (BooleanConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get IntersectionSet
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null? null : version.getTimestamp());
		if (rs.next()) {
			rs.close();
			rs = tableIntersection.queryByIDWithoutVersion(id);
			final ArrayList<Long> idList = new ArrayList<Long>();
			while (rs.next()) {
				idList.add(new Long(rs.getLong("memberid")));
			}
			rs.close();
			// Without member rows there is no intersection for this id, even when a class row
			// exists.
			if (idList.size() == 0) {
				return null;
			}
			final BooleanConcept c = new BooleanConcept(id, 300);
			for (int i = 0; i < idList.size(); i++) {
				c.addMemberConcept(selectConcept(idList.get(i).longValue(),
						graph, version));
			}
			if (version == null) {
				cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
			}
			return c;
		} else {
			rs.close();
			return null;
		}
	}
	
	/**
	 * Same flow as selectIntersectionClass() with type 301 and the union table.
	 */
	public synchronized BooleanConcept selectUnionClass(final long id,
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				if (cc instanceof BooleanConcept
						&& ((BooleanConcept) cc).getType() == 301) {
					return (BooleanConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get UnionSet
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(),
			version == null ? null : Long.valueOf(version.getTimestamp()));
		if (rs.next()) {
			rs.close();
			rs = tableUnion.queryByIDWithoutVersion(id);
			final ArrayList<Long> idList = new ArrayList<Long>();
			while (rs.next()) {
				idList.add(Long.valueOf(rs.getLong("memberid")));
			}
			rs.close();
			if (idList.size() == 0) {
				return null;
			}
			final BooleanConcept c = new BooleanConcept(id, 301);
			for (final Long mID : idList) {
				c.addMemberConcept(selectConcept(mID.longValue(), graph, version));
			}
			if (version == null) {
				cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
			}
			return c;
		} else {
			rs.close();
			return null;
		}
	}

	@Override
	public synchronized DataRange selectDataRange(final long id) throws SQLException {
		queryLock();

		return super.selectDataRange(id);
	}

	/**
	 * A complement has one target, stored as the single member of a type 302 boolean concept.
	 */
	public synchronized BooleanConcept selectComplementClass(final long id,
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				if (cc instanceof BooleanConcept
						&& ((BooleanConcept) cc).getType() == 302) {
					return (BooleanConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get ComplementSet
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null? null : version.getTimestamp());
		if (rs.next()) {
			rs.close();
			rs = tableComplement.queryByIDWithoutVersion(id);
			if (rs.next()) {
				final long targetID = rs.getLong("targetid");
				rs.close();
				final BooleanConcept c = new BooleanConcept(id, 302);
				c.addMemberConcept(selectConcept(targetID, graph, version));
				if (version == null) {
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
				}
				return c;
			} else {
				rs.close();
				return null;
			}
		} else {
			rs.close();
			return null;
		}
	}

	/**
	 * Members come from the oneOf table and are resolved as individuals; the cache check accepts
	 * any EnumeratedConcept because enumerations have no type code here.
	 */
	public synchronized EnumeratedConcept selectEnumeratedClass(final long id,
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				if (cc instanceof EnumeratedConcept) {
					return (EnumeratedConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get Class
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null? null : version.getTimestamp());
		if (rs.next()) {
			rs.close();
			rs = tableOneOf.queryByIDWithoutVersion(id);
			final ArrayList<Long> idList = new ArrayList<Long>();
			while (rs.next()) {
				idList.add(new Long(rs.getLong("memberid")));
			}
			rs.close();
			if (idList.size() == 0) {
				return null;
			}
			final EnumeratedConcept e = new EnumeratedConcept(id);
			for (int i = 0; i < idList.size(); i++) {
				e.addIndividual(selectIndividual(idList.get(i).longValue(),
						graph, version));
			}
			if (version == null) {
				cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), e);
			}
			return e;
		} else {
			rs.close();
			return null;
		}
	}

	/**
	 * On an unversioned hit both the id cache and the URI cache for primitive classes are filled,
	 * so later checkPrimitiveClass() calls can answer from memory.
	 */
	public synchronized AtomicConcept selectPrimitiveClass(final long id, 
			final Graph graph, final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Concept cc = cacheIDAndGraphToConcept.get
				(new IDAndGraph(id, graph.getID()));
			if (cc != null) {
				if (cc instanceof AtomicConcept) {
					return (AtomicConcept) cc;
				} else {
					return null;
				}
			} else if (cacheIDAndGraphToConcept.isComplete()) {
				return null;
			}
		}

		// Get PrimitiveClass
		ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null? null : version.getTimestamp());
		if (rs.next()) {
			rs.close();
			// A class row without a uri row yields null, since only primitive classes have their
			// id in the uri table.
			rs = tableURI.queryByIDWithoutVersion(id);
			if (rs.next()) {
				final String uri = rs.getString("uri");
				rs.close();
				final AtomicConcept c = new AtomicConcept(id, uri);
				if (version == null) {
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
					cacheURIAndGraphToPrimitiveClass.put
						(new URIAndGraph(uri, graph.getID()), c);
				}
				return c;
			} else {
				rs.close();
				return null;
			}
		} else {
			rs.close();
			return null;
		}
	}

	/**
	 * Uses the property cache pair rather than the concept cache. On a miss the property row
	 * decides membership, and getProperty() assembles the type bits from the seven type tables.
	 */
	public synchronized Property selectProperty(final long id, final Graph graph,
			final Version version) throws SQLException {
		queryLock();

		if (version == null) {
			final Property pp = cacheIDAndGraphToProperty.get
				(new IDAndGraph(id, graph.getID()));
			if (pp != null) {
				return pp;
			} else if (cacheIDAndGraphToProperty.isComplete()) {
				return null;
			}
		}

		// Get Property
		ResultSet rs = tableProperty.queryByIDAndGraphWithVersion
			(id, graph.getID(), version == null? null: version.getTimestamp());
		if (rs.next()) {
			rs.close();
			rs = tableURI.queryByIDWithoutVersion(id);		
			// rs.next() is not checked here, so every property id must have a uri row.
			rs.next();
			final String uri = rs.getString("uri");
			rs.close();
			final Property p = getProperty(id, uri, graph, version);
			if (version == null) {
				cacheURIAndGraphToProperty.put
					(new URIAndGraph(uri, graph.getID()), p);
				cacheIDAndGraphToProperty.put(new IDAndGraph(id, graph.getID()), p);
			}
			return p;
		} else {
			rs.close();
			return null;
		}
	}

	@Override
	public synchronized Literal selectLiteral(long id) throws SQLException
	{
		queryLock();
		return super.selectLiteral(id);
	}
	
	@Override
	public synchronized Datatype selectDatatype(long id) throws SQLException
	{
		queryLock();
		return super.selectDatatype(id);
	}
	
	/**
	 * Reads no cache, only fills the URI cache on an unversioned hit; the individual row at the
	 * version decides the result.
	 */
	public synchronized Individual selectIndividual(long id, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableIndividual.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
		if (rs.next())
		{
			rs.close();

			rs = tableURI.queryByIDWithoutVersion(id);
			rs.next();
			String uri = rs.getString("uri");
			rs.close();
			Individual i = new Individual(id, uri);

			if (version == null)
				cacheURIAndGraphToIndividual.put(new URIAndGraph(uri, graph.getID()), i);

			return i;
		}
		else
		{
			rs.close();
			return null;
		}
	}
		
	@Override
	public synchronized String selectURI(long id) throws SQLException
	{
		queryLock();
		return super.selectURI(id);
	}

	/**
	 * Finds the restriction by property and target ids in the id-keyed table, shared by all
	 * graphs, then confirms a class row for that id in the graph. The returned concept reuses the
	 * caller's property and target objects rather than reading them back.
	 */
	public synchronized RestrictionConcept checkAllValuesFromClass(Property property, Concept target, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableAllValuesFrom.queryByPropertyAndTargetIDWithoutVersion(property.getID(), target.getID());
		if (rs.next())
		{
			long id = rs.getLong("id");
			rs.close();
			rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				RestrictionConcept r = new RestrictionConcept(id, 400, property, target);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), r);

				return r;
			}
			else
			{
				rs.close();
				return null;
			}
		}
		else
		{
			rs.close();
			return null;
		}
	}

	/**
	 * Same shape as checkAllValuesFromClass(), keyed by property id and cardinality in the
	 * cardinality table.
	 */
	public synchronized CardinalityConcept checkCardinalityClass(Property property, int cardinality, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableCardinality.queryByPropetyAndCardinalityWithoutVersion(property.getID(), cardinality);
		if (rs.next())
		{
			long id = rs.getLong("id");
			rs.close();
			rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				CardinalityConcept c = new CardinalityConcept(id, 500, property, cardinality);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);

				return c;
			}
			else
			{
				rs.close();
				return null;
			}
		}
		else
		{
			rs.close();
			return null;
		}
	}

	/**
	 * Keyed by the complemented class's id; the result carries the given concept as its single
	 * member.
	 */
	public synchronized BooleanConcept checkComplementClass(Concept complementClass, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableComplement.queryByTargetIDWithoutVersion(complementClass.getID());
		if (rs.next())
		{
			long id = rs.getLong("id");
			rs.close();
			rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				BooleanConcept b = new BooleanConcept(id, 302);
				b.addMemberConcept(complementClass);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), b);

				return b;
			}
			else
			{
				rs.close();
				return null;
			}
		}
		else
		{
			rs.close();
			return null;
		}
	}

	@Override
	public synchronized Datatype checkDatatype(String uri) throws SQLException
	{
		queryLock();
		return super.checkDatatype(uri);
	}

	@Override
	public synchronized DataRange checkDataRange(Collection<Literal> literals) throws SQLException
	{
		queryLock();
		return super.checkDataRange(literals);
	}
	
	/**
	 * queryByAllMembersWithoutVersion() returns the id of the oneOf set whose members match these
	 * individual ids, or null; the class row then decides membership in the graph.
	 */
	public synchronized EnumeratedConcept checkEnumeratedClass(Collection<Individual> individuals, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ArrayList<Long> individualIDs = new ArrayList<Long>();
		for (Individual individual : individuals)
			individualIDs.add(Long.valueOf(individual.getID()));

		Long id = tableOneOf.queryByAllMembersWithoutVersion(individualIDs);
		if (id == null)
			return null;
		else
		{
			ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				EnumeratedConcept c = new EnumeratedConcept(id);
				c.addIndividuals(individuals);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);

				return c;
			}
			else
			{
				rs.close();

				return null;
			}
		}
	}

	public synchronized RestrictionConcept checkHasValueClass(Property property, Individual target, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableHasValue.queryByPropertyAndTargetIDWithoutVersion(property.getID(), target.getID());
		if (rs.next())
		{
			long id = rs.getLong("id");
			rs.close();
			rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				RestrictionConcept r = new RestrictionConcept(id, 402, property, target);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), r);

				return r;
			}
			else
			{
				rs.close();
				return null;
			}
		}
		else
		{
			rs.close();
			return null;
		}
	}

	public synchronized RestrictionConcept checkHasValueClass(Property property, Literal target, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableHasValue.queryByPropertyAndTargetIDWithoutVersion(property.getID(), target.getID());
		if (rs.next())
		{
			long id = rs.getLong("id");
			rs.close();
			rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				RestrictionConcept r = new RestrictionConcept(id, 402, property, target);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), r);

				return r;
			}
			else
			{
				rs.close();
				return null;
			}
		}
		else
		{
			rs.close();
			return null;
		}
	}
	
	/**
	 * Unversioned lookups go to the cache first. Otherwise candidate rows come from the hashcode
	 * index and the text is compared, because distinct URIs can share a hashcode: "Aa" and "BB"
	 * both hash to 2112. A URI is stored once, so the first text match decides, and if that id has
	 * no individual row in the graph the answer is null.
	 */
	@Override
	public synchronized Individual checkIndividual(String uri, Graph graph, Version version) throws SQLException
	{
		queryLock();

		if (version == null)
		{
			Individual cachedIndividual = cacheURIAndGraphToIndividual.get(new URIAndGraph(uri, graph.getID()));
			if (cachedIndividual != null)
				return cachedIndividual;
			else if (cacheURIAndGraphToIndividual.isComplete())
				return null;
		}

		ResultSet rs = tableURI.queryByHashcodeWithoutVersion(uri.hashCode());
		while (rs.next())
		{
			String u = rs.getString("uri");
			if (u.equals(uri))
			{
				long id = rs.getLong("id");
				rs.close();
				rs = tableIndividual.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
				if (rs.next())
				{
					rs.close();

					Individual i = new Individual(id, uri);

					if (version == null)
						cacheURIAndGraphToIndividual.put(new URIAndGraph(uri, graph.getID()), i);

					return i;
				}
				else
				{
					rs.close();
					return null;
				}
			}
		}

		rs.close();

		return null;
	}
	
	/**
	 * Existence test on the typeof table for individual, class and graph, with the version's
	 * timestamp passed as the version filter; no cache is used.
	 */
	public synchronized boolean checkInstanceOf(Individual individual, Concept clazz, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableTypeOf.queryByAllWithVersion
		(
			new ParameterPair[]
			{
				new ParameterPair("individualid", individual.getID()) ,
				new ParameterPair("classid", clazz.getID()) ,
				new ParameterPair("graphid", graph.getID())
			},
			version == null ? null : version.getTimestamp()
		);

		boolean b = rs.next();
		rs.close();
		return b;
	}

	/**
	 * Same as checkEnumeratedClass() but over the intersection member table; the result carries
	 * the given classes as members.
	 */
	public synchronized BooleanConcept checkIntersectionClass(Collection<Concept> classes, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ArrayList<Long> idList = new ArrayList<Long>();
		for (Concept c : classes)
			idList.add(c.getID());

		Long id = tableIntersection.queryByAllMembersWithoutVersion(idList);
		if (id == null)
			return null;
		else
		{
			ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				BooleanConcept c = new BooleanConcept(id, 300);
				c.addMemberConcepts(classes);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);

				return c;
			}
			else
			{
				rs.close();

				return null;
			}
		}
	}

	@Override
	public synchronized Literal checkLiteral(String lexical, String langTag, Datatype datatype) throws SQLException
	{
		queryLock();
		return super.checkLiteral(lexical, langTag, datatype);
	}
	
	/**
	 * Same shape as checkCardinalityClass() in the maxCardinality table, with type 502.
	 */
	public synchronized CardinalityConcept checkMaxCardinalityClass(Property property, int cardinality, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableMaxCardinality.queryByPropetyAndCardinalityWithoutVersion(property.getID(), cardinality);
		if (rs.next())
		{
			long id = rs.getLong("id");
			rs.close();
			rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				CardinalityConcept c = new CardinalityConcept(id, 502, property, cardinality);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);

				return c;
			}
			else
			{
				rs.close();
				return null;
			}
		}
		else
		{
			rs.close();
			return null;
		}
	}

	/**
	 * Same shape in the minCardinality table, with type 501.
	 */
	public synchronized CardinalityConcept checkMinCardinalityClass(Property property, int cardinality, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableMinCardinality.queryByPropetyAndCardinalityWithoutVersion(property.getID(), cardinality);
		if (rs.next())
		{
			long id = rs.getLong("id");
			rs.close();
			rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				CardinalityConcept c = new CardinalityConcept(id, 501, property, cardinality);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);

				return c;
			}
			else
			{
				rs.close();
				return null;
			}
		}
		else
		{
			rs.close();
			return null;
		}
	}
	
	/**
	 * Same hashcode-then-text scan as checkIndividual(), confirmed against the ontology table and
	 * cached under the URI.
	 */
	@Override
	public synchronized Ontology checkOntology(String uri, Graph graph, Version version) throws SQLException
	{
		queryLock();

		if (version == null)
		{
			Ontology cachedOntology = cacheURIAndGraphToOntology.get(new URIAndGraph(uri, graph.getID()));
			if (cachedOntology != null)
				return cachedOntology;
			else if (cacheURIAndGraphToOntology.isComplete())
				return null;
		}

		ResultSet rs = tableURI.queryByHashcodeWithoutVersion(uri.hashCode());
		while (rs.next())
		{
			String u = rs.getString("uri");
			if (u.equals(uri))
			{
				long id = rs.getLong("id");
				rs.close();
				rs = tableOntology.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
				if (rs.next())
				{
					rs.close();

					Ontology o = new Ontology(id, u);

					if (version == null)
						cacheURIAndGraphToOntology.put(new URIAndGraph(u, graph.getID()), o);

					return o;
				}
				else
				{
					rs.close();
					return null;
				}
			}
		}
		rs.close();

		return null;
	}
	
	/**
	 * On an unversioned hit both concept caches are filled, matching what selectPrimitiveClass()
	 * stores.
	 */
	@Override
	public synchronized AtomicConcept checkPrimitiveClass(String uri, Graph graph, Version version) throws SQLException
	{
		queryLock();

		if (version == null)
		{
			AtomicConcept cachedPrimitive = cacheURIAndGraphToPrimitiveClass.get(new URIAndGraph(uri, graph.getID()));
			if (cachedPrimitive != null)
				return cachedPrimitive;
			else if (cacheURIAndGraphToPrimitiveClass.isComplete())
				return null;
		}

		ResultSet rs = tableURI.queryByHashcodeWithoutVersion(uri.hashCode());
		while (rs.next())
		{
			String u = rs.getString("uri");
			if (uri.equals(u))
			{
				long id = rs.getLong("id");
				rs.close();

				rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
				if (rs.next())
				{
					rs.close();

					AtomicConcept c = new AtomicConcept(id, u);

					if (version == null)
					{
						cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
						cacheURIAndGraphToPrimitiveClass.put(new URIAndGraph(uri, graph.getID()), c);
					}

					return c;
				}
				else
				{
					rs.close();
					return null;
				}
			}
		}
		rs.close();

		return null;
	}
	
	/**
	 * Only the URI cache is written on a hit here; selectProperty() fills the id cache as well.
	 */
	@Override
	public synchronized Property checkProperty(String uri, Graph graph, Version version) throws SQLException
	{
		queryLock();

		if (version == null)
		{
			Property cachedProperty = cacheURIAndGraphToProperty.get(new URIAndGraph(uri, graph.getID()));
			if (cachedProperty != null)
				return cachedProperty;
			else if (cacheURIAndGraphToProperty.isComplete())
				return null;
		}

		ResultSet rs = tableURI.queryByHashcodeWithoutVersion(uri.hashCode());
		while (rs.next())
		{
			String u = rs.getString("uri");
			if (uri.equals(u))
			{
				long id = rs.getLong("id");
				rs.close();
				rs = tableProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
				if (rs.next())
				{
					rs.close();

					Property p = getProperty(id, uri, graph, version);

					if (version == null)
						cacheURIAndGraphToProperty.put(new URIAndGraph(uri, graph.getID()), p);

					return p;
				}
				else
				{
					rs.close();
					return null;
				}
			}
		}
		rs.close();

		return null;
	}
	
	/**
	 * Exact match on all four columns; no cache is used.
	 */
	public synchronized boolean checkRelationship(Individual subject, Property predicate, Individual object, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableRelationshipIndividual.queryByAllWithVersion
		(
			new ParameterPair[]
			{
				new ParameterPair("subjectid", subject.getID()),
				new ParameterPair("predicateid", predicate.getID()),
				new ParameterPair("objectid", object.getID()),
				new ParameterPair("graphid", graph.getID())
			},
			version == null ? null : version.getTimestamp()
		);

		boolean b = rs.next();
		rs.close();
		return b;
	}

	public synchronized boolean checkRelationship(Individual subject, Property predicate, Literal object, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableRelationshipLiteral.queryByAllWithVersion
		(
			new ParameterPair[]
			{
				new ParameterPair("subjectid", subject.getID()),
				new ParameterPair("predicateid", predicate.getID()),
				new ParameterPair("objectid", object.getID()),
				new ParameterPair("graphid", graph.getID())
			},
			version == null ? null : version.getTimestamp()
		);

		boolean b = rs.next();
		rs.close();
		return b;
	}
	
	/**
	 * Same shape as checkAllValuesFromClass() in the someValuesFrom table, with type 401.
	 */
	public synchronized RestrictionConcept checkSomeValuesFromClass(Property property, Concept target, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ResultSet rs = tableSomeValuesFrom.queryByPropertyAndTargetIDWithoutVersion(property.getID(), target.getID());
		if (rs.next())
		{
			long id = rs.getLong("id");
			rs.close();
			rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				RestrictionConcept r = new RestrictionConcept(id, 401, property, target);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), r);

				return r;
			}
			else
			{
				rs.close();
				return null;
			}
		}
		else
		{
			rs.close();
			return null;
		}
	}
	
	/**
	 * Same as checkIntersectionClass() over the union member table, with type 301.
	 */
	public synchronized BooleanConcept checkUnionClass(Collection<Concept> classes, Graph graph, Version version) throws SQLException
	{
		queryLock();
		
		ArrayList<Long> idList = new ArrayList<Long>();
		for (Concept concept : classes)
			idList.add(concept.getID());

		Long id = tableUnion.queryByAllMembersWithoutVersion(idList);
		if (id == null)
			return null;
		else
		{
			ResultSet rs = tableClass.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
			if (rs.next())
			{
				rs.close();

				BooleanConcept c = new BooleanConcept(id, 301);
				c.addMemberConcepts(classes);

				if (version == null)
					cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);

				return c;
			}
			else
			{
				rs.close();
				return null;
			}
		}
	}

	/**
	 * Finds the id of the URI and collects every entity using it in this graph: ontology,
	 * datatype, property, primitive class and individual. For a property, the type table opposite
	 * to the kind getProperty() reported is queried too, and the matching kind bit is set on the
	 * property when a row is found there. An unknown URI gives an empty array.
	 */
	@Override
	public synchronized Entity[] checkTermByURI(String uri, Graph graph, Version version) throws SQLException
	{
		queryLock();

		ArrayList<Entity> result = new ArrayList<Entity>();

		ResultSet rs = tableURI.queryByHashcodeWithoutVersion(uri.hashCode());
		while (rs.next())
		{
			String u = rs.getString("uri");

			if (u.equals(uri))
			{
				long id = rs.getLong("id");
				rs.close();

				Ontology o = selectOntology(id, graph, version);
				if (o != null)
					result.add(o);

				Datatype d = selectDatatype(id);
				if (d != null)
					result.add(d);
				
				Property p = selectProperty(id, graph, version);
				if (p != null)
				{
					if (p.isDatatypeProperty())
					{
						Table table = tableObjectProperty.getTable();
						Statement stmt = conn.createStatement();
						SelectStatementBasic selectStmt = new SelectStatementBasic();
						selectStmt.addFrom(table);
						selectStmt.addResult(table.getColumn("id"));
						selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, table.getColumn("id"), new SQLExpressionConstant(id)));
						selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, table.getColumn("graphid"), new SQLExpressionConstant(graph.getID())));
						// Versioned calls compare hend with a null expression, while unversioned
						// calls require hend IS NULL.
						if (version != null)
							selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, table.getColumn("hend"), new SQLExpressionNull(1)));
						else
							selectStmt.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, table.getColumn("hend")));
						ResultSet rs2 = stmt.executeQuery(selectStmt.getSQL());
						if (rs2.next())
							p.setObjectProperty();
						rs2.close();
						stmt.close();
					}
					else
					{
						Table table = tableDatatypeProperty.getTable();
						Statement stmt = conn.createStatement();
						SelectStatementBasic selectStmt = new SelectStatementBasic();
						selectStmt.addFrom(table);
						selectStmt.addResult(table.getColumn("id"));
						selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, table.getColumn("id"), new SQLExpressionConstant(id)));
						selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, table.getColumn("graphid"), new SQLExpressionConstant(graph.getID())));
						if (version != null)
							selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, table.getColumn("hend"), new SQLExpressionNull(1)));
						else
							selectStmt.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, table.getColumn("hend")));
						ResultSet rs2 = stmt.executeQuery(selectStmt.getSQL());
						if (rs2.next())
							p.setDatatypeProperty();
						rs2.close();
						stmt.close();
					}
					result.add(p);
				}

				AtomicConcept c = selectPrimitiveClass(id, graph, version);
				if (c != null)
					result.add(c);

				Individual i = selectIndividual(id, graph, version);
				if (i != null)
					result.add(i);

				// Returns from inside the loop because each URI has one row; the hashcode result
				// set was closed when the match was found.
				return result.toArray(new Entity[result.size()]);
			}
		}
		rs.close();

		return new Entity[0];
	}
	
	@Override
	public synchronized Graph checkGraph(String uri) throws SQLException
	{
		queryLock();
		return super.checkGraph(uri);
	}


	
	/**
	 * Same shape as selectIndividual(): the ontology row at the version decides, and an
	 * unversioned hit fills the ontology URI cache.
	 */
	public synchronized Ontology selectOntology(long id, Graph graph,
			Version version) throws SQLException {
		queryLock();
		
		ResultSet result = tableOntology.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());	
		if(result.next()){
			result.close();
			result = tableURI.queryByIDWithoutVersion(id);
			result.next();
			String uri = result.getString("uri");
			result.close();
			
			Ontology so = new Ontology(id, uri);
			
			if (version == null)
				cacheURIAndGraphToOntology.put(new URIAndGraph(uri, graph.getID()), so);
			
			return so;
		}else{
			result.close();
			return null;
		}
	}
	
	/**
	 * Writes one row and counts it when inserted; no RETE graph is told about different-individual
	 * facts.
	 */
	public synchronized void addDifferentIndividual(
			Individual individual1, Individual individual2, Graph graph) throws SQLException, SORException {
		queryLock();
		boolean added = tableDifferentIndividual.insertTuple(
				new ParameterPair[] {
						new ParameterPair("individualid1", individual1.getID()),
						new ParameterPair("individualid2", individual2.getID()),
						new ParameterPair("graphid", graph.getID()) });
		if (added)
			updateCount++;
	}

	public synchronized boolean checkDifferentIndividual(Individual individual1,
			Individual individual2, Graph graph, Version version) throws SQLException, SORException {
		queryLock();
		ResultSet result = tableDifferentIndividual.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("individualid1", individual1.getID()),
						new ParameterPair("individualid2", individual2.getID()),
						new ParameterPair("graphid", graph.getID()), }, version == null ? null : version.getTimestamp());
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	/**
	 * Counts a delete only when a row was removed; no RETE graph is informed.
	 */
	public synchronized void deleteDifferentIndividual(
			Individual individual1, Individual individual2, Graph graph) throws SORException, SQLException {
		queryLock();
		int deleted = tableDifferentIndividual.deleteTupleByAll(
				new ParameterPair[] { new ParameterPair("individualid1", individual1.getID()),
						new ParameterPair("individualid2", individual2.getID()),
						new ParameterPair("graphid", graph.getID()), });
		if (deleted != 0)
			updateCount++;
	}
	
	/**
	 * No RETE graph is informed about disjoint classes, whether inside a transaction or not.
	 */
	public synchronized void addDisjointClass(Concept class1, Concept class2,
			Graph graph) throws SQLException {
		queryLock();
		boolean added = tableDisjointClass.insertTuple(
				new ParameterPair[] {
						new ParameterPair("classid1", class1.getID()),
						new ParameterPair("classid2", class2.getID()),
						new ParameterPair("graphid", graph.getID()) });
		if (added)
			updateCount++;
	}
	
	public synchronized boolean checkDisjointClass(Concept class1, Concept class2,
			Graph graph, Version version) throws SQLException {
		queryLock();
		ResultSet result = tableDisjointClass.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("classid1", class1.getID()),
						new ParameterPair("classid2", class2.getID()),
						new ParameterPair("graphid", graph.getID()), }, version == null ? null : version.getTimestamp());
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	/**
	 * Outside a transaction the tuple {individual, class, graph} goes at once to every RETE graph
	 * reading this graph; inside one, tboxCommit() forwards it later from the typeof temp table.
	 */
	public synchronized void addInstanceOf(Individual individual, Concept clazz,
			Graph graph) throws SQLException, SORException {
		queryLock();
		boolean added = tableTypeOf.insertTuple(
				new ParameterPair[] {
						new ParameterPair("individualid", individual.getID()),
						new ParameterPair("classid", clazz.getID()),
						new ParameterPair("graphid", graph.getID()) });
		if (added) {
			updateCount++;
			if(!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleTypeOf , 
					new long[]{individual.getID(), clazz.getID(), graph.getID()});
		}
	}
	
	/**
	 * Delegates to the id variant below; both take queryLock(), which the monitor lets the same
	 * thread re-enter.
	 */
	public synchronized void addInverseProperty(Property property1,
			Property property2, Graph graph) throws SQLException {
		queryLock();
		addInverseProperty(property1.getID(), property2.getID(), graph);
	}
	
	public synchronized void addInverseProperty(long property1,
			long property2, Graph graph) throws SQLException {
		queryLock();
		boolean added = tableInversePropertyOf.insertTuple(
				new ParameterPair[] {
						new ParameterPair("propertyid1", property1),
						new ParameterPair("propertyid2", property2),
						new ParameterPair("graphid", graph.getID()) });
		if (added){
			updateCount++;
			if(!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleInversePropertyOf , new long[]{property1, property2, graph.getID()});
		}
	}
	
	/**
	 * Removal is forwarded with the same tuple order as the insert, {property1, property2, graph}.
	 */
	public synchronized void deleteInversePropertyOf(Property property1, Property property2, Graph g)throws SQLException, SORException{
		queryLock();
		int deleted = tableInversePropertyOf.deleteTupleByAll( new ParameterPair [] {
				new ParameterPair("propertyid1", property1.getID()),
				new ParameterPair("propertyid2", property2.getID()),
				new ParameterPair("graphid", g.getID()) } );
		if (0 != deleted){
			updateCount++;
			if(!isInTransaction){
				informRemovedElement(g, reteGraphUtil.tupleInversePropertyOf , 
					new long[]{property1.getID(), property2.getID(), g.getID()});
			}
		}
	}
	
	public synchronized boolean checkInverseProperty(Property property1,
			Property property2, Graph graph, Version version) throws SQLException {
		queryLock();
		ResultSet result = tableInversePropertyOf.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("propertyid1", property1.getID()),
						new ParameterPair("propertyid2", property2.getID()),
						new ParameterPair("graphid", graph.getID()), }, version == null ? null : version.getTimestamp());
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	/**
	 * Tuple order for RETE is {property, class, graph}, matching the columns tboxCommit() reads
	 * from the domain temp table.
	 */
	public synchronized void addPropertyDomain(Property property, Concept clazz,
			Graph graph) throws SQLException {
		queryLock();
		boolean added = tableDomain.insertTuple(
				new ParameterPair[] {
						new ParameterPair("propertyid", property.getID()),
						new ParameterPair("classid", clazz.getID()),
						new ParameterPair("graphid", graph.getID()) });
		if (added){
			updateCount++;
			if(!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleDomain , 
					new long[]{property.getID(), clazz.getID(), graph.getID()});
		}
	}
	
	public synchronized boolean checkPropertyDomain(Property property, Concept clazz,
			Graph graph, Version version) throws SQLException {
		queryLock();
		ResultSet result = tableDomain.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("propertyid", property.getID()),
						new ParameterPair("classid", clazz.getID()),
						new ParameterPair("graphid", graph.getID()), }, version == null ? null : version.getTimestamp());
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	public synchronized void deletePropertyDomain(Property property, Concept clazz, Graph g)throws SQLException, SORException{
		queryLock();
		int deleted = tableDomain.deleteTupleByAll(new ParameterPair [] {
				new ParameterPair("propertyid", property.getID()),
				new ParameterPair("classid", clazz.getID()),
				new ParameterPair("graphid", g.getID()) });
		if (0 != deleted){
			updateCount++;
			if(!isInTransaction){
				informRemovedElement(g, reteGraphUtil.tupleDomain , 
					new long[]{property.getID(), clazz.getID(), g.getID()});
			}
		}
	}
	
	/**
	 * The range table's classid column also takes data range and datatype ids through the
	 * overloads below; all three send the same tupleRange mapping.
	 */
	public synchronized void addPropertyRange(Property property, Concept clazz,
			Graph graph) throws SQLException {
		queryLock();
		boolean added = tableRange.insertTuple(
				new ParameterPair[] {
						new ParameterPair("propertyid", property.getID()),
						new ParameterPair("classid", clazz.getID()),
						new ParameterPair("graphid", graph.getID()) });
		if (added){
			updateCount++;
			if(!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleRange , 
					new long[]{property.getID(), clazz.getID(), graph.getID()});
		}
	}
	
	public synchronized boolean checkPropertyRange(Property property, Concept clazz,
			Graph graph, Version version) throws SQLException {
		queryLock();
		ResultSet result = tableRange.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("propertyid", property.getID()),
						new ParameterPair("classid", clazz.getID()),
						new ParameterPair("graphid", graph.getID()), }, version == null ? null : version.getTimestamp());
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	public synchronized void deletePropertyRange(Property property, Concept clazz, Graph g) throws SQLException, SORException{
		queryLock();
		int deleted = tableRange.deleteTupleByAll(new ParameterPair [] {
				new ParameterPair("propertyid", property.getID()),
				new ParameterPair("classid", clazz.getID()),
				new ParameterPair("graphid", g.getID()) });
		if (0 != deleted){
			updateCount++;
			if(!isInTransaction){
				informRemovedElement(g, reteGraphUtil.tupleRange , 
					new long[]{property.getID(), clazz.getID(), g.getID()});
			}
		}
	}
	
	/**
	 * A data range id is stored in classid and forwarded exactly like a class range.
	 */
	public synchronized void addPropertyRange(Property property, DataRange dataRange,
			Graph graph) throws SQLException {
		queryLock();
		boolean added = tableRange.insertTuple(
				new ParameterPair[] {
						new ParameterPair("propertyid", property.getID()),
						new ParameterPair("classid", dataRange.getID()),
						new ParameterPair("graphid", graph.getID()) });
		if (added){
			updateCount++;
			if(!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleRange , 
					new long[]{property.getID(), dataRange.getID(), graph.getID()});
		}
	}
	
	public synchronized boolean checkPropertyRange(Property property, DataRange dataRange,
			Graph graph, Version version) throws SQLException {
		queryLock();
		ResultSet result = tableRange.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("propertyid", property.getID()),
						new ParameterPair("classid", dataRange.getID()),
						new ParameterPair("graphid", graph.getID()), }, version == null ? null : version.getTimestamp());
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	public synchronized void deletePropertyRange(Property property, DataRange dataRange, Graph g)throws SQLException, SORException{
		queryLock();
		int deleted = tableRange.deleteTupleByAll(new ParameterPair [] {
				new ParameterPair("propertyid", property.getID()),
				new ParameterPair("classid", dataRange.getID()),
				new ParameterPair("graphid", g.getID()) });
		if (0 != deleted){
			updateCount++;
			if(!isInTransaction){
				informRemovedElement(g, reteGraphUtil.tupleRange , 
					new long[]{property.getID(), dataRange.getID(), g.getID()});
			}
		}
	}
	
	/**
	 * A datatype id is stored in classid as well.
	 */
	public synchronized void addPropertyRange(Property property, Datatype datatype,
			Graph graph) throws SQLException {
		queryLock();
		boolean added = tableRange.insertTuple(
				new ParameterPair[] {
						new ParameterPair("propertyid", property.getID()),
						new ParameterPair("classid", datatype.getID()),
						new ParameterPair("graphid", graph.getID()) });
		if (added){
			updateCount++;
			if(!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleRange , 
					new long[]{property.getID(), datatype.getID(), graph.getID()});
		}
	}
	
	public synchronized boolean checkPropertyRange(Property property, Datatype datatype,
			Graph graph, Version version) throws SQLException {
		queryLock();
		ResultSet result = tableRange.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("propertyid", property.getID()),
						new ParameterPair("classid", datatype.getID()),
						new ParameterPair("graphid", graph.getID()), }, version == null ? null : version.getTimestamp());
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	public synchronized void deletePropertyRange(Property property, Datatype datatype, Graph g)throws SQLException, SORException{
		queryLock();
		int deleted = tableRange.deleteTupleByAll(new ParameterPair [] {
				new ParameterPair("propertyid", property.getID()),
				new ParameterPair("classid", datatype.getID()),
				new ParameterPair("graphid", g.getID()) });
		if (0 != deleted){
			updateCount++;
			if(!isInTransaction){
				informRemovedElement(g, reteGraphUtil.tupleRange , 
					new long[]{property.getID(), datatype.getID(), g.getID()});
			}
		}
	}
	
	/**
	 * Outside RDF mode a datatype property is refused with a warning. A property without the
	 * object flag goes to addUtilityPropAssertion(), which only calls back here when that flag is
	 * set, so the two cannot loop. Only an object property writes relationshipind. Returns whether
	 * a row was added.
	 */
	public synchronized boolean addRelationship(Individual subject,
			Property predicate, Individual object, Graph graph) throws SQLException {
		queryLock();
		if(predicate.isDatatypeProperty() && ! Config.isRDF()){
			logger.warn("Datatype property is given when calling addRelationship on object property. No triple is added.");
			return false;
		}
		else if(! predicate.isObjectProperty()){
			return addUtilityPropAssertion(subject, predicate, object, graph);
		}else{
			boolean added = tableRelationshipIndividual.insertTuple(
					new ParameterPair[] {
							new ParameterPair("subjectid", subject.getID()),
							new ParameterPair("predicateid", predicate.getID()),
							new ParameterPair("objectid", object.getID()),
							new ParameterPair("graphid", graph.getID()) });
			if (added){
				updateCount++;
				if(!isInTransaction)
					informAddedElement(graph, reteGraphUtil.tupleRelationshipIndividual , 
						new long[]{subject.getID(), predicate.getID(), object.getID(), graph.getID()});
			}
			return added;
		}
	}
	
	/**
	 * Mirror of the individual-object version: outside RDF mode an object property is refused, and
	 * a property without the datatype flag goes to the utility table.
	 */
	public synchronized boolean addRelationship(Individual subject,
			Property predicate, Literal object, Graph graph) throws SQLException {
		queryLock();
		if(predicate.isObjectProperty() && ! Config.isRDF()){
			logger.warn("Object property is given when calling addRelationship on datatype property. No triple is added.");
			return false;
		}
		if(! predicate.isDatatypeProperty())
			return addUtilityPropAssertion(subject, predicate, object, graph);
		else{
			boolean added = tableRelationshipLiteral.insertTuple(
					new ParameterPair[] {
							new ParameterPair("subjectid", subject.getID()),
							new ParameterPair("predicateid", predicate.getID()),
							new ParameterPair("objectid", object.getID()),
							new ParameterPair("graphid", graph.getID()) });
			if (added){
				updateCount++;
				if(!isInTransaction)
					informAddedElement(graph, reteGraphUtil.tupleRelationshipLiteral , 
					new long[]{subject.getID(), predicate.getID(), object.getID(), graph.getID()});
			}
			return added;
		}
	}
	
	/**
	 * Tuple order is {individual1, individual2, graph}; the reversed pair is neither stored nor
	 * forwarded.
	 */
	public synchronized void addSameIndividual(Individual individual1,
			Individual individual2, Graph graph) throws SQLException {
		queryLock();
		boolean added = tableSameIndividual.insertTuple(
				new ParameterPair[] {
						new ParameterPair("individualid1", individual1.getID()),
						new ParameterPair("individualid2", individual2.getID()),
						new ParameterPair("graphid", graph.getID()) });
		if (added){
			updateCount++;
			if(!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleSameIndividual , 
					new long[]{individual1.getID(), individual2.getID(), graph.getID()});
		}
	}
	
	public synchronized boolean checkSameIndividual(Individual individual1,
			Individual individual2, Graph graph, Version version) throws SQLException {
		queryLock();
		ResultSet result = tableSameIndividual.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("individualid1", individual1.getID()),
						new ParameterPair("individualid2", individual2.getID()),
						new ParameterPair("graphid", graph.getID()), }, version == null ? null : version.getTimestamp());
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	public synchronized void deleteSameIndividual(
			Individual individual1, Individual individual2, Graph g)throws SQLException, SORException {
		queryLock();
		int deleted = tableSameIndividual.deleteTupleByAll(new ParameterPair [] {
				new ParameterPair("individualid1", individual1.getID()),
				new ParameterPair("individualid2", individual2.getID()),
				new ParameterPair("graphid", g.getID()) });
		if (0 != deleted){
			updateCount++;
			if(!isInTransaction){
				informRemovedElement(g, reteGraphUtil.tupleSameIndividual , 
					new long[]{individual1.getID(), individual2.getID(), g.getID()});
			}
		}
	}
	
	/**
	 * Returns whether a new row was inserted; the RETE graphs only see new rows.
	 */
	public synchronized boolean addSubClassOf(Concept subClass,
			Concept superClass, Graph graph) throws SQLException {
		queryLock();
		boolean added = tableSubClassOf.insertTuple( 
				new ParameterPair[] {
						new ParameterPair("subid", subClass.getID()),
						new ParameterPair("superid", superClass.getID()),
						new ParameterPair("graphid", graph.getID()) });
		if (added){
			updateCount++;
			if(!isInTransaction){
				informAddedElement(graph, reteGraphUtil.tupleSubClassOf , 
					new long[]{subClass.getID(), superClass.getID(), graph.getID()});
			}
		}
		return added;
	}
	
	public synchronized void addSubClassOf(
			long subClass, long superClass, Graph graph) throws SQLException {
		queryLock();
		// Existence is checked first against unversioned rows, then the row is inserted and,
		// outside a transaction, forwarded.
		if(! checkSubClassOf(subClass, superClass, graph)){
			boolean added = tableSubClassOf.insertTuple( 
					new ParameterPair[] {
							new ParameterPair("subid", subClass),
							new ParameterPair("superid", superClass),
							new ParameterPair("graphid", graph.getID()) });
			if (added){
				updateCount++;
				if(!isInTransaction)
					informAddedElement(graph, reteGraphUtil.tupleSubClassOf , 
						new long[]{subClass, superClass, graph.getID()});
			}
		}
	}
	
	public synchronized boolean checkSubClassOf(Concept subClass,
			Concept superClass, Graph graph, Version version) throws SQLException {
		queryLock();
		ResultSet result = tableSubClassOf.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("subid", subClass.getID()),
						new ParameterPair("superid", superClass.getID()),
						new ParameterPair("graphid", graph.getID()), }, version == null ? null : version.getTimestamp());
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	/**
	 * Id-only existence check with a null version, used by the id variants of addSubClassOf().
	 */
	private synchronized boolean checkSubClassOf(
			long subClass, long superClass, Graph graph) throws SQLException {
		queryLock();
		ResultSet result = tableSubClassOf.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("subid", subClass),
						new ParameterPair("superid", superClass),
						new ParameterPair("graphid", graph.getID()), }, null);
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	/**
	 * Unlike the id variant below, this inserts without checking first and relies on insertTuple()
	 * reporting whether a row was added.
	 */
	public synchronized void addSubPropertyOf(Property subProperty,
			Property superProperty, Graph graph) throws SQLException {
		queryLock();
		boolean added = tableSubPropertyOf.insertTuple(
				new ParameterPair[] {
						new ParameterPair("subid", subProperty.getID()),
						new ParameterPair("superid", superProperty.getID()),
						new ParameterPair("graphid", graph.getID()) });
		if (added){
			updateCount++;
			if(!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleSubPropertyOf , 
					new long[]{subProperty.getID(), superProperty.getID(), graph.getID()});
		}
	}

	/**
	 * Checks unversioned rows first, then inserts and forwards a new row.
	 */
	public synchronized void addSubPropertyOf(long subProperty, long superProperty,
			Graph graph) throws SQLException {
		queryLock();
		if(! checkSubPropertyOf(subProperty, superProperty, graph)){
			boolean added = tableSubPropertyOf.insertTuple(
					new ParameterPair[] {
							new ParameterPair("subid", subProperty),
							new ParameterPair("superid", superProperty),
							new ParameterPair("graphid", graph.getID()) });
			if (added){
				updateCount++;
				if(!isInTransaction)
					informAddedElement(graph, reteGraphUtil.tupleSubPropertyOf , 
						new long[]{subProperty, superProperty, graph.getID()});
			}
		}
	}

	public synchronized boolean checkSubPropertyOf(Property subProperty,
			Property superProperty, Graph graph, Version version) throws SQLException {
		queryLock();
		ResultSet result = tableSubPropertyOf.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("subid", subProperty.getID()),
						new ParameterPair("superid", superProperty.getID()),
						new ParameterPair("graphid", graph.getID()), }, version == null ? null : version.getTimestamp());
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	private synchronized boolean checkSubPropertyOf(long subProperty,
			long superProperty, Graph graph) throws SQLException {
		queryLock();
		ResultSet result = tableSubPropertyOf.queryByAllWithVersion(
				new ParameterPair[] { new ParameterPair("subid", subProperty),
						new ParameterPair("superid", superProperty),
						new ParameterPair("graphid", graph.getID()), }, null);
		
		boolean find = result.next();
		result.close();
		return find;
	}
	
	/**
	 * Forwards the removal only when a row was deleted and no transaction is open.
	 */
	public synchronized void deleteSubPropertyOf(
			Property subProperty, Property superProperty, Graph g)throws SQLException, SORException {
		queryLock();
		int deleted = tableSubPropertyOf.deleteTupleByAll( new ParameterPair [] {
				new ParameterPair("subid", subProperty.getID()),
				new ParameterPair("superid", superProperty.getID()),
				new ParameterPair("graphid", g.getID()) } );
		if (0 != deleted){
			updateCount++;
			if(!isInTransaction){
				informRemovedElement(g, reteGraphUtil.tupleSubPropertyOf , 
					new long[]{subProperty.getID(), superProperty.getID(), g.getID()});		
			}
		}
	}
	
	/**
	 * Id-only variant used by deleteInferenceResultWithGID1(); the Graph needed by
	 * informRemovedElement() is looked up with selectGraph(gid).
	 */
	private synchronized void deleteSubPropertyOf(
			long subId, long superId, long gid)throws SQLException, SORException {
		queryLock();
		int deleted = tableSubPropertyOf.deleteTupleByAll( new ParameterPair [] {
				new ParameterPair("subid", subId),
				new ParameterPair("superid", superId),
				new ParameterPair("graphid", gid) } );
		if (0 != deleted){
			updateCount++;
			if(!isInTransaction){
				this.informRemovedElement(selectGraph(gid), reteGraphUtil.tupleSubPropertyOf , 
					new long[]{subId, superId, gid});		
			}
		}
	}
	



    /**
     * Routes to addRelationship() when the property flags and entity kinds fit relationshipind or
     * relationshiplit. Everything else lands in the utility table, whose rows are not forwarded to
     * any RETE graph.
     */
    public synchronized boolean addUtilityPropAssertion(Entity subject, Property predicate, Entity object, Graph graph) throws SQLException {
        queryLock();
        if (predicate.isObjectProperty() && subject instanceof Individual && object instanceof Individual) {
            return addRelationship((Individual)subject, predicate, (Individual)object, graph);
        }
        else if (predicate.isDatatypeProperty() && subject instanceof Individual && object instanceof Literal) {
            return addRelationship((Individual)subject, predicate, (Literal)object, graph);
        }
        else {
            boolean added = tableUtility.insertTuple(new ParameterPair("subjectid", subject.getID()),
                    new ParameterPair("predicateid", predicate.getID()), new ParameterPair("objectid", object.getID()),
                    new ParameterPair("graphid", graph.getID()));
            if (added) {
                updateCount++;
            }
            return added;
        }
    }

    /**
     * Existence check on the utility table only; triples stored in the relationship tables are not
     * found here.
     */
    public synchronized boolean checkUtilityPropAssertion(Entity subject, Property predicate, Entity object, Graph graph, Version version) throws SQLException {
        queryLock();
        ResultSet rs = tableUtility.queryByAllWithVersion(new ParameterPair[] {new ParameterPair("subjectid", subject.getID()), new ParameterPair("predicateid", predicate.getID()),
                new ParameterPair("objectid", object.getID()), new ParameterPair("graphid", graph.getID())}, (version == null) ? null : Long.valueOf(version.getTimestamp()));
        boolean b = rs.next();
        rs.close();
        return b;
    }

    /**
     * Returns the existing concept when this graph already has it. Otherwise reuses an
     * allValuesFrom row with the same property and target from any graph, or takes a new id and
     * inserts one; either way a class row links the id to this graph. updateCount and RETE graphs
     * are touched only when a new restriction row was written, so reusing a row in a second graph
     * informs no RETE graph.
     */
    public synchronized RestrictionConcept createAllValuesFromClass(Property property, Concept target, Graph graph) throws SQLException, SORException {
        queryLock();
        RestrictionConcept c = checkAllValuesFromClass(property, target, graph, null);
        if (c != null) {
            return c;
        }
        ResultSet rs = tableAllValuesFrom.queryByPropertyAndTargetIDWithoutVersion(property.getID(), target.getID());
        long id;
        boolean added = false;
        if (!rs.next()) {
            rs.close();
            // Index 1 is the allValuesFrom slot of termTables, matching classifyID() kind 1.
            id = getNextID(1);
            added = tableAllValuesFrom.insertTuple(new ParameterPair("id", id), new ParameterPair("propertyid", property.getID()),
                    new ParameterPair("targetid", target.getID()));
        } else {
            id = rs.getLong("id");
            rs.close();
        }
        tableClass.insertTuple(new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()));
        if (added) {
            updateCount++;
            if (!isInTransaction) {
                // Tuple order is {id, property, target, graph}, the same columns tboxCommit()
                // reads for allValuesFrom from the temp tables.
                informAddedElement(graph, reteGraphUtil.tupleAllValuesFrom, new long[] {id, property.getID(), target.getID(), graph.getID()});
            }
        }
        c = new RestrictionConcept(id, 400, property, target);
        cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
        // The result string is written whenever this graph gets the concept, including when the
        // restriction row was reused from another graph.
        addResultString(c);
        return c;
    }

    /**
     * Same reuse pattern as createAllValuesFromClass(), keyed by property and cardinality, with
     * ids from getNextID(6).
     */
    public synchronized CardinalityConcept createCardinalityClass(Property property, int cardinality, Graph graph) throws SQLException, SORException {
        queryLock();
        CardinalityConcept c = checkCardinalityClass(property, cardinality, graph, null);
        if (c != null) {
            return c;
        }
        boolean added = false;
        ResultSet rs = tableCardinality.queryByPropetyAndCardinalityWithoutVersion(property.getID(), cardinality);
        long id;
        if (!rs.next()) {
            rs.close();
            id = getNextID(6);
            added = tableCardinality.insertTuple(new ParameterPair("id", id), new ParameterPair("propertyid", property.getID()),
                    new ParameterPair("cardinality", cardinality));
        } else {
            id = rs.getLong("id");
            rs.close();
        }
        tableClass.insertTuple(new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()));
        if (added) {
            updateCount++;
            if (!isInTransaction) {
                // The cardinality travels in the target position of the tuple: {id, property,
                // cardinality, graph}.
                informAddedElement(graph, reteGraphUtil.tupleCardinality, new long[] {id, property.getID(), cardinality, graph.getID()});
            }
        }
        c = new CardinalityConcept(id, 500, property, cardinality);
        cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
        addResultString(c);
        return c;
    }

    /**
     * Same reuse pattern keyed by the complemented class, with ids from getNextID(9); no RETE
     * graph is informed here.
     */
    public synchronized BooleanConcept createComplementClass(Concept complementClass, Graph graph) throws SQLException, SORException {
        queryLock();
        BooleanConcept c = checkComplementClass(complementClass, graph, null);
        if (c != null) {
            return c;
        }
        boolean added = false;
        ResultSet rs = tableComplement.queryByTargetIDWithoutVersion(complementClass.getID());
        long id;
        if (!rs.next()) {
            rs.close();
            id = getNextID(9);
            added = tableComplement.insertTuple(new ParameterPair("id", id), new ParameterPair("targetid", complementClass.getID()));
        } else {
            id = rs.getLong("id");
            rs.close();
        }
        tableClass.insertTuple(new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()));
        if (added) {
            updateCount++;
        }
        c = new BooleanConcept(id, 302);
        c.addMemberConcept(complementClass);
        cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
        addResultString(c);
        return c;
    }

    /**
     * Zero literals throw. A data range has no graph: checkDataRange() returns an equal one, else
     * a new id from getNextID(11) gets one member row per literal. added keeps only the last
     * insert's result, so updateCount rises by at most one.
     */
    public synchronized DataRange createDataRange(Collection<Literal> literals) throws SQLException, SORException {
        queryLock();
        if (literals.size() == 0) {
            throw new SORException("Number of literals cannot be zero.");
        }
        DataRange d = checkDataRange(literals);
        if (d != null) {
            return d;
        }
        boolean added = false;
        ArrayList<Long> literalIDs = new ArrayList<Long>();
        for (Literal l : literals) {
            literalIDs.add(new Long(l.getID()));
        }
        long id = getNextID(11);
        for (Iterator<Literal> iter = literals.iterator(); iter.hasNext(); ) {
            Literal l = iter.next();
            added = tableDataRange.insertTuple(new ParameterPair("id", id), new ParameterPair("memberid", l.getID()));
        }
        d = new DataRange(id);
        d.addLiterals(literals);
        addResultString(d);
        if (added) {
            updateCount++;
        }
        return d;
    }

    /**
     * Datatypes are shared by all graphs; the cache is keyed by the stored URI text.
     */
    public synchronized Datatype createDatatype(String uri) throws SQLException, SORException {
        queryLock();
        try {
            Datatype d = checkDatatype(uri);
            if (d != null) {
                return d;
            }
            // createURI() receives the full URI and cuts it itself; the datatype row and cache key
            // below use the same cut text.
            long id = createURI(uri);
            // URIs longer than the 768-character column are re-decoded as UTF-8 and keep their
            // first 768 characters.
            if (uri.length() > 768) {
                uri = new String(uri.getBytes(), "utf-8");
                uri = uri.substring(0, 768);
            }
            boolean added = tableDatatype.insertTuple(new ParameterPair("id", id), new ParameterPair("uri", uri));
            if (added) {
                updateCount++;
            }
            d = new Datatype(id, uri);
            cacheURIToDatatype.put(uri, d);
            addResultString(d);
            return d;
        } catch (UnsupportedEncodingException e) {
            throw new SORException("Unsupported character in URI");
        }
    }

    /**
     * Zero individuals throw. An existing oneOf set with the same members is reused, otherwise a
     * new id from getNextID(10) gets one member row per individual; only the class row counts
     * toward updateCount, and no RETE graph is informed.
     */
    public synchronized EnumeratedConcept createEnumeratedClass(Collection<Individual> individuals, Graph graph) throws SQLException, SORException {
        queryLock();
        if (individuals.size() == 0) {
            throw new SORException("Number of individuals cannot be zero.");
        }
        EnumeratedConcept c = checkEnumeratedClass(individuals, graph, null);
        if (c != null) {
            return c;
        }
        ArrayList<Long> idList = new ArrayList<Long>();
        for (Individual i : individuals) {
            idList.add(new Long(i.getID()));
        }
        // A set with the same members made for another graph is reused, so its member rows are not
        // written twice.
        Long id = tableOneOf.queryByAllMembersWithoutVersion(idList);
        if (id == null) {
            id = new Long(getNextID(10));
            for (Individual i : individuals) {
                tableOneOf.insertTuple(new ParameterPair("id", id.longValue()), new ParameterPair("memberid", i.getID()));
            }
        }
        c = new EnumeratedConcept(id);
        for (Individual i : individuals) {
            c.addIndividual(i);
        }
        boolean added = tableClass.insertTuple(new ParameterPair("id", id.longValue()), new ParameterPair("graphid", graph.getID()));
        cacheIDAndGraphToConcept.put(new IDAndGraph(id.longValue(), graph.getID()), c);
        addResultString(c);
        if (added) {
            updateCount++;
        }
        return c;
    }


    /**
     * Same reuse pattern as createAllValuesFromClass() in the hasValue table, forwarded with the
     * individual hasValue mapping.
     */
    public synchronized RestrictionConcept createHasValueClass(Property property, Individual target, Graph graph) throws SQLException, SORException {
        queryLock();
        RestrictionConcept c = checkHasValueClass(property, target, graph, null);
        if (c != null) {
            return c;
        }
        boolean added = false;
        ResultSet rs = tableHasValue.queryByPropertyAndTargetIDWithoutVersion(property.getID(), target.getID());
        long id;
        if (!rs.next()) {
            rs.close();
            id = getNextID(3);
            added = tableHasValue.insertTuple(new ParameterPair("id", id), new ParameterPair("propertyid", property.getID()),
                    new ParameterPair("targetid", target.getID()));
        } else {
            id = rs.getLong("id");
            rs.close();
        }
        tableClass.insertTuple(new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()));
        if (added) {
            updateCount++;
            if (!isInTransaction) {
                informAddedElement(graph, reteGraphUtil.tupleHasValueIndividual, new long[] {id, property.getID(), target.getID(), graph.getID()});
            }
        }
        c = new RestrictionConcept(id, 402, property, target);
        cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
        addResultString(c);
        return c;
    }

    /**
     * Identical to the individual variant except for the literal hasValue mapping used for RETE
     * graphs.
     */
    public synchronized RestrictionConcept createHasValueClass(Property property, Literal target, Graph graph) throws SQLException, SORException {
        queryLock();
        RestrictionConcept c = checkHasValueClass(property, target, graph, null);
        if (c != null) {
            return c;
        }
        boolean added = false;
        ResultSet rs = tableHasValue.queryByPropertyAndTargetIDWithoutVersion(property.getID(), target.getID());
        long id;
        if (!rs.next()) {
            rs.close();
            id = getNextID(3);
            added = tableHasValue.insertTuple(new ParameterPair("id", id), new ParameterPair("propertyid", property.getID()),
                    new ParameterPair("targetid", target.getID()));
        } else {
            id = rs.getLong("id");
            rs.close();
        }
        tableClass.insertTuple(new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()));
        if (added) {
            updateCount++;
            if (!isInTransaction) {
                informAddedElement(graph, reteGraphUtil.tupleHasValueLiteral, new long[] {id, property.getID(), target.getID(), graph.getID()});
            }
        }
        c = new RestrictionConcept(id, 402, property, target);
        cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
        addResultString(c);
        return c;
    }

    /**
     * Returns the id of uri, inserting a row with a new id from getNextID(0) when none exists.
     * Text and hashcode are taken from the cut value, so a second call with the same long URI
     * finds the same row. Example: an 800-character URI is stored as its first 768 characters,
     * hashed from those 768.
     */
    public synchronized long createURI(String uri) throws SQLException, SORException {
        queryLock();
        try {
            // URIs over 768 characters are cut to their first 768 characters before the lookup,
            // so the stored hashcode and text are taken from the cut value.
            if (uri.length() > 768) {
                uri = new String(uri.getBytes(), "utf-8");
                uri = uri.substring(0, 768);
            }
            // Rows sharing the hashcode are scanned until one has the same text.
            ResultSet rs = tableURI.queryByHashcodeWithoutVersion(uri.hashCode());
            while (rs.next()) {
                String u = rs.getString("uri");
                if (u.equals(uri)) {
                    long id = rs.getLong("id");
                    rs.close();
                    return id;
                }
            }
            rs.close();
            // The URI kind is index 0 of termTables.
            long id = getNextID(0);
            boolean added = tableURI.insertTuple(new ParameterPair("id", id), new ParameterPair("uri", uri),
                    new ParameterPair("hashcode", uri.hashCode()));
            if (added) {
                updateCount++;
            }
            return id;
        } catch (UnsupportedEncodingException e) {
            throw new SORException("Unsupported character in the URI");
        }
    }

    /**
     * The URI row may already exist from other uses of the text; only the individual row is new
     * for this graph.
     */
    public synchronized Individual createIndividual(String uri, Graph graph) throws SQLException, SORException {
        queryLock();
        Individual i = checkIndividual(uri, graph, null);
        if (i != null) {
            return i;
        }
        long id = createURI(uri);
        boolean added = tableIndividual.insertTuple(new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()));
        if (added) {
            updateCount++;
        }
        i = new Individual(id, uri);
        cacheURIAndGraphToIndividual.put(new URIAndGraph(uri, graph.getID()), i);
        addResultString(i);
        return i;
    }

    /**
     * Besides the class row, each member becomes a superclass of the intersection through
     * addSubClassOf(b, member), which forwards outside a transaction. RETE graphs get an
     * intersection rule built from all member ids rather than a plain tuple, and only when the
     * class row is new.
     */
    public synchronized BooleanConcept createIntersectionClass(Collection<Concept> classes, Graph graph) throws SQLException, SORException {
        queryLock();
        if (classes.size() == 0) {
            throw new SORException("Number of classes cannot be zero.");
        }
        BooleanConcept b = checkIntersectionClass(classes, graph, null);
        if (b != null) {
            return b;
        }
        ArrayList<Long> idList = new ArrayList<Long>();
        for (Concept c : classes) {
            idList.add(new Long(c.getID()));
        }
        // An intersection with the same members made for another graph is reused, with ids from
        // getNextID(7) only for a new set.
        Long id = tableIntersection.queryByAllMembersWithoutVersion(idList);
        if (id == null) {
            id = new Long(getNextID(7));
            for (Concept c : classes) {
                tableIntersection.insertTuple(new ParameterPair("id", id.longValue()), new ParameterPair("memberid", c.getID()));
            }
        }
        b = new BooleanConcept(id, 300);
        boolean added = tableClass.insertTuple(new ParameterPair("id", id.longValue()), new ParameterPair("graphid", graph.getID()));
        b.addMemberConcepts(classes);
        if (added) {
            updateCount++;
            if (!isInTransaction) {
                // ids lists the members in the collection's iteration order.
                long[] ids = new long[classes.size()];
                int i = 0;
                for (Concept c : classes) {
                    ids[i] = c.getID();
                    i++;
                }
                ArrayList<ReteGraph> retes = graphToReteGraphMap.get(graph.getID());
                if (retes != null) {
                    for (ReteGraph rete : retes) {
                        reteGraphUtil.addIntersectionRule(id.longValue(), ids, rete, conn);
                    }
                }
            }
        }
        cacheIDAndGraphToConcept.put(new IDAndGraph(id.longValue(), graph.getID()), b);
        addResultString(b);
        Concept c = null;
        for (Iterator<Concept> iter = classes.iterator(); iter.hasNext(); ) {
            c = iter.next();
            addSubClassOf(b, c, graph);
        }
        return b;
    }

    /**
     * checkLiteral() runs on the text as given, before the cut, while the stored lexical, its
     * hashcode and the cache key use the cut text. For XML Schema datatypes a parsed value also
     * goes to the dateTime, boolean or number side table; a lexical form that fails to parse
     * throws SORException after the literal row has been written.
     */
    public synchronized Literal createLiteral(String lexical, String langTag, Datatype datatype) throws SQLException, SORException {
        queryLock();
        try {
            Literal l = checkLiteral(lexical, langTag, datatype);
            if (l != null) {
                return l;
            }
            // Lexical forms longer than the 1950-character column are re-decoded as UTF-8 and keep
            // their first 1950 characters.
            if (lexical.length() > 1950) {
                lexical = new String(lexical.getBytes(), "utf-8");
                lexical = lexical.substring(0, 1950);
            }
            long id = getNextID(12);
            l = new Literal(id, lexical, langTag, datatype);
            boolean added = tableLiteral.insertTuple(new ParameterPair("id", id), new ParameterPair("lexical", lexical),
                    new ParameterPair("lang", langTag), (datatype == null) ? new ParameterPair("datatypeid")
                            : new ParameterPair("datatypeid", datatype.getID()), new ParameterPair("hashcode", lexical.hashCode()));
            if (added) {
                updateCount++;
            }
            addResultString(l);
            // Example: lexical "true" with xsd:boolean writes (id, 1) into lit_boolean; "12.5"
            // with xsd:decimal writes 12.5 into lit_number.
            if (datatype != null && datatype.getURI().startsWith("http://www.w3.org/2001/XMLSchema#")) {
                String uri = datatype.getURI();
                // Datatype URIs are matched by exact, case-sensitive text.
                if (uri.equals("http://www.w3.org/2001/XMLSchema#dateTime")) {
                    try {
                        long dateTime = SQLUtils.parseXSDDateTime(lexical);
                        tableLiteralDateTime.insertTuple(new ParameterPair[] {new ParameterPair("id", id), new ParameterPair("value", dateTime)});
                    } catch (IllegalArgumentException e) {
                        throw new SORException("Invalid literal lexical form for xsd:dateTime", e);
                    }
                } else if (uri.equals("http://www.w3.org/2001/XMLSchema#boolean")) {
                    try {
                        boolean bool = SQLUtils.parseXSDBoolean(lexical);
                        tableLiteralBoolean.insertTuple(new ParameterPair[] {new ParameterPair("id", id), new ParameterPair("value", bool ? 1 : 0)});
                    } catch (IllegalArgumentException e) {
                        throw new SORException("Invalid literal lexical form for xsd:boolean", e);
                    }
                } else if (uri.equals("http://www.w3.org/2001/XMLSchema#double") || uri.equals("http://www.w3.org/2001/XMLSchema#float") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#decimal") || uri.equals("http://www.w3.org/2001/XMLSchema#integer") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#long") || uri.equals("http://www.w3.org/2001/XMLSchema#int") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#short") || uri.equals("http://www.w3.org/2001/XMLSchema#byte") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#nonPositiveInteger") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#negativeInteger") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#nonNegativeInteger") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#positiveInteger") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#unsignedLong") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#unsignedInt") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#unsignedShort") ||
                        uri.equals("http://www.w3.org/2001/XMLSchema#unsignedByte")) {
                    try {
                        double number = SQLUtils.parseXSDNumber(lexical, uri);
                        tableLiteralNumber.insertTuple(new ParameterPair("id", id), new ParameterPair("value", number));
                    } catch (IllegalArgumentException e) {
                        throw new SORException(new StringBuilder().append("Invalid literal lexical form for xsd:").append(
                                uri.substring("http://www.w3.org/2001/XMLSchema#".length())).toString(), e);
                    }
                }
            }
            // The cache key holds the datatype URI or null, so untyped literals share one key
            // space.
            cacheLexicalToLiteral.put(new LiteralKey(lexical, langTag, (datatype == null) ? null : datatype.getURI()), l);
            return l;
        } catch (UnsupportedEncodingException e) {
            throw new SORException("Unsupported character in the literal");
        }
    }

    /**
     * Same reuse pattern as createCardinalityClass() in the maxCardinality table, with ids from
     * getNextID(4).
     */
    public synchronized CardinalityConcept createMaxCardinalityClass(Property property, int cardinality, Graph graph) throws SQLException, SORException {
        queryLock();
        CardinalityConcept c = checkMaxCardinalityClass(property, cardinality, graph, null);
        if (c != null) {
            return c;
        }
        boolean added = false;
        ResultSet rs = tableMaxCardinality.queryByPropetyAndCardinalityWithoutVersion(property.getID(), cardinality);
        long id;
        if (!rs.next()) {
            id = getNextID(4);
            rs.close();
            added = tableMaxCardinality.insertTuple(new ParameterPair("id", id), new ParameterPair("propertyid", property.getID()),
                    new ParameterPair("cardinality", cardinality));
        } else {
            id = rs.getLong("id");
            rs.close();
        }
        tableClass.insertTuple(new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()));
        if (added) {
            updateCount++;
            if (!isInTransaction) {
                informAddedElement(graph, reteGraphUtil.tupleMaxCardinality, new long[] {id, property.getID(), cardinality, graph.getID()});
            }
        }
        c = new CardinalityConcept(id, 502, property, cardinality);
        cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
        addResultString(c);
        return c;
    }

    /**
     * Same reuse pattern in the minCardinality table, with ids from getNextID(5).
     */
    public synchronized CardinalityConcept createMinCardinalityClass(Property property, int cardinality, Graph graph) throws SQLException,
            SORException {
        queryLock();
        CardinalityConcept c = checkMinCardinalityClass(property, cardinality, graph, null);
        if (c != null) {
            return c;
        }
        boolean added = false;
        ResultSet rs = tableMinCardinality.queryByPropetyAndCardinalityWithoutVersion(property.getID(), cardinality);
        long id;
        if (!rs.next()) {
            id = getNextID(5);
            rs.close();
            added = tableMinCardinality.insertTuple(new ParameterPair("id", id), new ParameterPair("propertyid", property.getID()),
                    new ParameterPair("cardinality", cardinality));
        } else {
            id = rs.getLong("id");
            rs.close();
        }
        tableClass.insertTuple(new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()));
        if (added) {
            updateCount++;
            if (!isInTransaction) {
                informAddedElement(graph, reteGraphUtil.tupleMinCardinality, new long[] {id, property.getID(), cardinality, graph.getID()});
            }
        }
        c = new CardinalityConcept(id, 501, property, cardinality);
        cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
        addResultString(c);
        return c;
    }







	/**
	 * Create a new Ontology corresponded to a specified uri in the specified
	 * Graph. If the ontology already exists, return the exist ontology.
	 * 
	 * @param uri
	 *            - specify the uri of a ontology.
	 * @param graph
	 *            - specify the graph to which the ontology belongs.
	 * @return the new Ontology if it doesn't exist or the exista Ontology if it
	 *         exists.
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized Ontology createOntology(String uri, Graph graph) throws SQLException, SORException
	{
		// The ontology row is per graph while the URI row is shared, so the same ontology URI can
		// be created in several graphs with one id.
		queryLock();

		//see if ontology is already exist
		Ontology o = checkOntology(uri, graph, null);
		if (o != null){
			return o;
		}

		//make new ontology in the graph 
		long id = createURI(uri);

		//insert ontology into table
		boolean added = tableOntology.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });
		if (added){
			updateCount++;
		}
		o = new Ontology(id, uri);

		//cache the ontology
		cacheURIAndGraphToOntology.put(new URIAndGraph(uri, graph.getID()), o);

		//put ontology into result strings as well as result table
		addResultString(o);

		return o;
	}

	/**
	 * Create a new AtomicConcept corresponded to the given uri in the graph
	 * 
	 * @param uri
	 *            - specified uri of a AtomicConcept.
	 * @param graph
	 *            - specified graph to which the Concept belongs.
	 * @return
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized AtomicConcept createPrimitiveClass(String uri, Graph graph) throws SQLException, SORException
	{
		// No RETE graph is told about a new primitive class; both class caches are filled for this
		// graph.
		queryLock();

		//see if concept exists already
		AtomicConcept c = checkPrimitiveClass(uri, graph, null);
		if (c != null){
			return (AtomicConcept) c;
		}

		//concept not exists, make a new one
		long id = createURI(uri);
		c = new AtomicConcept(id, uri);

		//insert into table
		boolean added = tableClass.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });

		if (added){
			updateCount++;
		}

		cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);
		cacheURIAndGraphToPrimitiveClass.put(new URIAndGraph(uri, graph.getID()), c);

		addResultString(c);

		return c;
	}

	/**
	 * Create a new Property corresponding to the specified uri and graph. If
	 * the Property already exists, update its types with new type.
	 * 
	 * @param uri
	 *            - specified uri of a property.
	 * @param type
	 *            - specified type of a property.
	 * @param graph
	 *            - specified graph to which the property belongs.
	 * @return
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized Property createProperty(String uri, short type, Graph graph) throws SQLException, SORException
	{
		// Outside RDF mode an existing property keeps its datatype/object bits (0x10, 0x20) and
		// gains any other bits of type, written through updatePropertyType(). Example: existing
		// 0x10 and requested 0x21 give 0x11; since 0x10 | 0x11 differs from 0x10, the property
		// becomes 0x11. In RDF mode, or for a new property, rows go to the property table and each
		// matching type table.
		queryLock();

		Property p = checkProperty(uri, graph, null);
		Property tmpProp = p;

		if (p != null && !Config.isRDF()){
			//update the property with new type(s).
			//the existing datatype/object property bits are kept
			if ((p.getType() & 0x30) != (type & 0x30)){
				// Replaces the requested datatype/object bits with the existing ones and keeps the
				// requested other bits.
				type = (short) ((type & ~0x30) | (p.getType() & 0x30));
			}

			//check if updated.
			if (p.getType() != (p.getType() | type)){
				// Only a change in bits leads to table writes; a request adding nothing new
				// returns the property untouched.
				p.addType(type);
				updatePropertyType(p, p.getType(), graph);
			}

			return p;
		}
		else{
			long id = createURI(uri);
			boolean added = tableProperty.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });

			p = new Property(id, uri, type);
			if (p.isAnnotationProperty()){
				tableAnnotationProperty.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });
			}
			if (p.isDatatypeProperty()){
				tableDatatypeProperty.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });
			}
			if (p.isObjectProperty()){
				tableObjectProperty.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });
			}
			if (p.isTransitive()){
				tableTransitiveProperty.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });
			}
			if (p.isSymmetric()){
				tableSymmetricProperty.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });
			}
			if (p.isFunctional()){
				tableFunctionalProperty.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });
			}
			if (p.isInverseFunctional()){
				tableInverseFunctionalProperty.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });
			}

			if (added){
				updateCount++;
			}

			// A second Property object is built for the caches; the first one only decided which
			// type tables receive rows.
			p = new Property(id, uri, type);

			//keep the datatype/object property bits of the existing property
			if (Config.isRDF() && tmpProp != null){
				// Example: an existing 0x10 and a requested 0x20 give a property carrying both
				// bits, 0x30.
				if ((p.getType() & 0x10) != (tmpProp.getType() & 0x10)){
					p.addType((short) 16);
				}
				if ((p.getType() & 0x20) != (tmpProp.getType() & 0x20)){
					p.addType((short) 32);
				}
			}

			cacheURIAndGraphToProperty.put(new URIAndGraph(uri, graph.getID()), p);
			cacheIDAndGraphToProperty.put(new IDAndGraph(id, graph.getID()), p);

			addResultString(p);
		}

		return p;
	}

	/**
	 * Create a RestrictionConcept corresponding to the specified property,
	 * target and graph. If the RestrictionConcept already exists, return it.
	 * 
	 * @param property
	 *            - specified property of a Concept.
	 * @param target
	 *            - specified target of a Concept.
	 * @param graph
	 *            - specified Graph to which the RestricitonConcept belongs.
	 * @return a RestrictionConcept corresponding to the given parameters.
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized RestrictionConcept createSomeValuesFromClass(Property property, Concept target, Graph graph)
			throws SQLException, SORException
	{
		// Same reuse pattern as createAllValuesFromClass() in the someValuesFrom table, with ids
		// from getNextID(2).
		queryLock();

		RestrictionConcept c = checkSomeValuesFromClass(property, target, graph, null);
		if (c != null){
			return c;
		}

		long id;
		boolean added = false;

		ResultSet rs = tableSomeValuesFrom.queryByPropertyAndTargetIDWithoutVersion(property.getID(), target.getID());
		if (rs.next()){
			id = rs.getLong("id");
			rs.close();
		}
		else{
			id = getNextID(2);
			added = tableSomeValuesFrom.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("propertyid", property.getID()),
					new ParameterPair("targetid", target.getID()) });
		}

		//add a class type to someValuesFrom
		tableClass.insertTuple(new ParameterPair[] { new ParameterPair("id", id), new ParameterPair("graphid", graph.getID()) });

		//increase update count if needed
		if (added){
			updateCount++;
			if (!isInTransaction){
				informAddedElement(graph, reteGraphUtil.tupleSomeValuesFrom, new long[] { id, property.getID(), target.getID(), graph.getID() });
			}
		}

		//cache the newly made restriction concept as well as put strings in resultstringcollections for query output
		c = new RestrictionConcept(id, 401, property, target);
		cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), c);

		addResultString(c);

		return c;
	}

	/**
	 * Create the BooleanConcept corresponding with the given collection of
	 * memberConcepts and graph.If the BooleanConcept already exists, return it.
	 * 
	 * @param classes
	 *            - collection of memberConcepts of a BooleanConcept.
	 * @param graph
	 *            - specified graph to which the BooleanConcept belongs.
	 * @return a new BooleanConcept or a queried BooleanConcept.
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized BooleanConcept createUnionClass(Collection<Concept> classes, Graph graph) throws SQLException, SORException
	{
		// Zero classes throw. Each member becomes a subclass of the union, the reverse direction
		// of createIntersectionClass(); apart from those subclass tuples no RETE graph is
		// informed. Ids come from getNextID(8) only for a new member set.
		queryLock();

		if (classes.size() == 0){
			throw new SORException("Number of classes cannot be zero.");
		}

		BooleanConcept b = checkUnionClass(classes, graph, null);

		if (b != null){
			return b;
		}

		//cannot find this union concept in table
		ArrayList<Long> idList = new ArrayList<Long>();

		for (Concept concept : classes){
			idList.add(concept.getID());
		}

		Long id = tableUnion.queryByAllMembersWithoutVersion(idList);

		if (id == null){
			id = getNextID(8);

			for (Iterator<Concept> iter = classes.iterator(); iter.hasNext();){
				Concept c = iter.next();

				tableUnion.insertTuple(new ParameterPair[] { new ParameterPair("id", id.longValue()), new ParameterPair("memberid", c.getID()) });
			}

		}

		//add a Boolean concept type class as well
		boolean added = tableClass.insertTuple(new ParameterPair[] { new ParameterPair("id", id.longValue()), new ParameterPair("graphid", graph.getID()) });

		//increase the update count if a tuple was added
		if (added){
			updateCount++;
		}

		//create a boolean class and cache it
		b = new BooleanConcept(id, 301);
		b.addMemberConcepts(classes);
		cacheIDAndGraphToConcept.put(new IDAndGraph(id, graph.getID()), b);

		addResultString(b);

		//add its subclass
		Concept c = null;
		for (Iterator<Concept> iter = classes.iterator(); iter.hasNext();){
			c = iter.next();
			addSubClassOf(c, b, graph);
		}

		return b;
	}

	/**
	 * Delete a primitive class with the given uri and graph and return true if
	 * exists.
	 * 
	 * @param uri
	 *            - specified uri of a PrimitiveClass.
	 * @param graph
	 *            - specified graph to which the PrimitiveClass belongs.
	 * @return true if a primitive class with the given uri is deleted.
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized boolean deletePrimitiveClass(String uri, Graph graph) throws SQLException, SORException
	{
		// The id comes from createURI(), so deleting an unknown URI adds a uri row for it. Both
		// caches are cleared whether or not a row was removed, and no RETE graph is informed.
		queryLock();

		if ((uri == null) || (graph == null)){
			throw new SORException("either uri or graph is null");
		}

		//delete corresponding tuple by id and graph id.
		long id = createURI(uri);

		int removed = tableClass.deleteTupleByID(id, graph.getID());

		if (removed != 0){
			updateCount++;
		}

		cacheURIAndGraphToPrimitiveClass.remove(new URIAndGraph(uri, graph.getID()));
		cacheIDAndGraphToConcept.remove(new IDAndGraph(id, graph.getID()));

		if (removed != 0){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Delete a ontology with the given uri and graph.
	 * 
	 * @param uri
	 *            - specified the uri of an Ontology.
	 * @param graph
	 *            - specified the Graph to which the Ontology belongs.
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized void deleteOntology(String uri, Graph graph) throws SQLException, SORException
	{
		// Returns quietly when either argument is null. The id comes from createURI(), and the
		// cache entry is removed even when no row was deleted.
		queryLock();

		if ((uri == null) | (graph == null)){
			return;
		}

		//delete corresponding tuple by id and graph id.

		int removed = tableOntology.deleteTupleByID(createURI(uri), graph.getID());
		cacheURIAndGraphToOntology.remove(new URIAndGraph(uri, graph.getID()));

		if (removed != 0){
			updateCount++;
		}

	}

	/**
	 * Delete a class with its id and graph from the class table and inform the
	 * rete graphs of the removal.
	 * 
	 * @param id
	 *            - specified id of a type.
	 * @param graph
	 *            - specified Graph to which the class belongs.
	 * @throws SQLException
	 * @throws SORException
	 * 
	 */
	public synchronized void deleteClass(long id, Graph graph) throws SQLException, SORException
	{
		// Removes only this graph's class row; the id-keyed restriction rows stay, which lets the
		// switch below read property and target to build the removal tuple. Kind 7 removes the
		// intersection rule instead, and other kinds inform nothing. Nothing else happens when no
		// row was removed.
		queryLock();

		if (graph == null){
			return;
		}

		int removed = tableClass.deleteTupleByID(id, graph.getID());
		if (removed == 0){
			return;
		}

		// A primitive class also needs its URI cache entry removed, since the cache is keyed by
		// URI.
		int type = classifyID(id);

		//primitive class
		if (type == 0){
			cacheURIAndGraphToPrimitiveClass.remove(new URIAndGraph(selectURI(id), graph.getID()));
		}

		//inform the rete graphs of the removed class
		if (!isInTransaction){
			switch (type)
			{
			case 2:
				ResultSet rs = tableSomeValuesFrom.queryByIDWithoutVersion(id);
				rs.next();
				informRemovedElement(graph, reteGraphUtil.tupleSomeValuesFrom, new long[] { id, rs.getLong("propertyid"), rs.getLong("targetid"),
						graph.getID() });
				rs.close();
				break;
			case 1:
				rs = tableAllValuesFrom.queryByIDWithoutVersion(id);
				rs.next();
				informRemovedElement(graph, reteGraphUtil.tupleAllValuesFrom, new long[] { id, rs.getLong("propertyid"), rs.getLong("targetid"),
						graph.getID() });
				rs.close();
				break;
			case 3:
				rs = tableHasValue.queryByIDWithoutVersion(id);
				rs.next();
				long targetid = rs.getLong("targetid");
				TupleMapping mapping;
				// A target of kind 12 is a literal, so the literal hasValue mapping is used; any
				// other target is treated as an individual.
				if (classifyID(targetid) == 12){
					mapping = reteGraphUtil.tupleHasValueLiteral;
				}
				else{
					mapping = reteGraphUtil.tupleHasValueIndividual;
				}
				informRemovedElement(graph, mapping, new long[] { id, rs.getLong("propertyid"), targetid, graph.getID() });
				rs.close();
				break;
			case 6:
				rs = tableCardinality.queryByIDWithoutVersion(id);
				rs.next();
				informRemovedElement(graph, reteGraphUtil.tupleCardinality, new long[] { id, rs.getLong("propertyid"), rs.getInt("cardinality"),
						graph.getID() });
				rs.close();
				break;
			case 5:
				rs = tableMinCardinality.queryByIDWithoutVersion(id);
				rs.next();
				informRemovedElement(graph, reteGraphUtil.tupleMinCardinality, new long[] { id, rs.getLong("propertyid"), rs.getInt("cardinality"),
						graph.getID() });
				rs.close();
				break;
			case 4:
				rs = tableMaxCardinality.queryByIDWithoutVersion(id);
				rs.next();
				informRemovedElement(graph, reteGraphUtil.tupleMaxCardinality, new long[] { id, rs.getLong("propertyid"), rs.getInt("cardinality"),
						graph.getID() });
				rs.close();
				break;
			case 7:
				ArrayList<ReteGraph> reteList = graphToReteGraphMap.get(graph.getID());
				if (reteList != null){
					for (ReteGraph rete : reteList){
						reteGraphUtil.removeIntersectionRule(id, rete, conn);
					}
				}
				break;
			}
		}

		// Counted once per removed class row, after the RETE graphs were informed.
		updateCount++;

		//remove the concept from the cache
		cacheIDAndGraphToConcept.remove(new IDAndGraph(id, graph.getID()));
	}

	/**
	 * Delete the DisjointClass with its concepts and graph.
	 * 
	 * @param c1
	 *            - one element of Concept in DisjointClass.
	 * @param c2
	 *            - the other element of Concept in DisjointClass.
	 * @param graph
	 *            - specified graph to which the DisjointClass belongs.
	 * @throws SORException
	 * @throws SQLException
	 */
	public synchronized void deleteDisjointClass(Concept c1, Concept c2, Graph graph) throws SORException, SQLException
	{
		// Returns quietly on null arguments; no RETE graph is informed.
		queryLock();

		if ((c1 == null) | (c2 == null) | (graph == null)){
			return;
		}

		int removed = tableDisjointClass.deleteTupleByAll(new ParameterPair[] { new ParameterPair("classid1", c1.getID()),
				new ParameterPair("classid2", c2.getID()), new ParameterPair("graphid", graph.getID()) });

		if (removed != 0){
			updateCount++;
		}
	}

	/**
	 * Delete an Individual with its id and graph.
	 * 
	 * @param id
	 *            - specified id of a Individual.
	 * @param graph
	 *            - specified graph to which the Individual belongs.
	 * @return true if an Individual with the given id was deleted.
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized boolean deleteIndividual(long id, Graph graph) throws SQLException, SORException
	{
		// Only the individual row for this graph goes; relationship and typeof rows naming the id
		// are left in place. The URI is read afterwards to clear the cache entry.
		queryLock();

		if (graph == null){
			throw new SORException("graph is null");
		}

		int removed = tableIndividual.deleteTupleByID(id, graph.getID());

		if (removed != 0){
			updateCount++;
		}

		String uri = selectURI(id);

		cacheURIAndGraphToIndividual.remove(new URIAndGraph(uri, graph.getID()));

		if (removed != 0){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Delete a Property with its id and its graph.
	 * 
	 * @param id
	 *            - specified id of a Property.
	 * @param graph
	 *            - specified graph to which the Property belongs.
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized void deleteProperty(long id, Graph graph) throws SQLException, SORException
	{

		// Returns quietly for a null graph or a property unknown in this graph. Each type row is
		// removed through the remove methods, which inform RETE graphs for the four types that
		// forward tuples, then the property row and both caches go.
		queryLock();

		if (graph == null){
			return;
		}

		Property p = selectProperty(id, graph, null);

		//the property does not exist in this graph 
		if (p == null){
			return;
		}

		if (p.isAnnotationProperty()){
			removeAnnotationPropertyType(p, graph);
		}
		if (p.isDatatypeProperty()){
			removeDatatypePropertyType(p, graph);
		}
		if (p.isFunctional()){
			removeFunctionalPropertyType(p, graph);
		}
		if (p.isInverseFunctional()){
			removeInverseFunctionalPropertyType(p, graph);
		}
		if (p.isObjectProperty()){
			removeObjectPropertyType(p, graph);
		}
		if (p.isSymmetric()){
			removeSymmetricPropertyType(p, graph);
		}
		if (p.isTransitive()){
			removeTransitivePropertyType(p, graph);
		}

		int removed = tableProperty.deleteTupleByID(id, graph.getID());

		if (removed != 0){
			updateCount++;
		}

		String uri = selectURI(id);
		cacheURIAndGraphToProperty.remove(new URIAndGraph(uri, graph.getID()));
		cacheIDAndGraphToProperty.remove(new IDAndGraph(id, graph.getID()));

	}

	/**
	 * Delete a tuple where a individual is a instance of a class and the
	 * corresponding graph in the TypeOf table.
	 * 
	 * @param individual
	 *            - specified instance.
	 * @param clazz
	 *            - specified class.
	 * @param graph
	 *            - specified graph to which the type of tuple belongs.
	 * @return true if a tuple is deleted.
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized boolean deleteInstanceOf(Individual individual, Concept clazz, Graph graph) throws SQLException, SORException
	{
		// Null arguments throw. Returns whether a row was removed; the removal is forwarded only
		// outside a transaction.
		queryLock();

		if ((individual == null) || (clazz == null) || (graph == null)){
			throw new SORException("one of uris is null");
		}

		//delete the corresponding tuple from TypeOf table
		int removed = tableTypeOf.deleteTupleByAll(new ParameterPair[] { new ParameterPair("individualid", individual.getID()),
				new ParameterPair("classid", clazz.getID()), new ParameterPair("graphid", graph.getID()) });

		if (removed != 0){
			updateCount++;
			if (!isInTransaction){
				informRemovedElement(graph, reteGraphUtil.tupleTypeOf, new long[] { individual.getID(), clazz.getID(), graph.getID() });
			}
		}

		if (removed != 0){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Delete a subclass relation with its concepts and its graph.
	 * 
	 * @param subConcept
	 *            - specified subclass to be deleted.
	 * @param superConcept
	 *            - specified superclass of the relation to be deleted.
	 * @param graph
	 *            - specified graph to which the subclass belongs.
	 * @return true if a subclass is deleted.
	 * @throws SORException
	 * @throws SQLException
	 */
	public synchronized boolean deleteSubClassOf(Concept subConcept, Concept superConcept, Graph graph) throws SORException, SQLException
	{
		// Null arguments throw. Tuple order for the removal is {sub, super, graph}.
		queryLock();

		if ((subConcept == null) | (superConcept == null) | (graph == null)){
			throw new SORException("either concepts' uris or graph is null");
		}

		int removed = tableSubClassOf.deleteTupleByAll(new ParameterPair[] { new ParameterPair("subid", subConcept.getID()),
				new ParameterPair("superid", superConcept.getID()), new ParameterPair("graphid", graph.getID()) });

		if (removed != 0){
			updateCount++;
			if (!isInTransaction){
				informRemovedElement(graph, reteGraphUtil.tupleSubClassOf, new long[] { subConcept.getID(), superConcept.getID(), graph.getID() });
			}
		}

		if (removed != 0){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Id-only variant used by deleteInferenceResultWithGID1(); the Graph for the RETE update comes
	 * from selectGraph(gid).
	 */
	private synchronized void deleteSubClassOf(long subId, long superId, long gid) throws SORException, SQLException
	{
		queryLock();
		int removed = tableSubClassOf.deleteTupleByAll(new ParameterPair[] { new ParameterPair("subid", subId), new ParameterPair("superid", superId),
				new ParameterPair("graphid", gid) });

		if (removed != 0){
			updateCount++;
			if (!isInTransaction){
				informRemovedElement(selectGraph(gid), reteGraphUtil.tupleSubClassOf, new long[] { subId, superId, gid });
			}
		}
	}

	/**
	 * DELETE a relationship with an individual, a data type property and a
	 * literal in its graph.
	 * 
	 * @param subject
	 *            - specified subject of relationship to be deleted.
	 * @param predicate
	 *            - specified data type property property of relationship to be
	 *            deleted.
	 * @param object
	 *            - specified object of relationship to be deleted.
	 * @param graph
	 *            - specified graph to which the relationship belongs.
	 * @return true if a relationship is deleted.
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized boolean deleteRelationship(Individual subject, Property predicate, Literal object, Graph graph) throws SQLException, SORException
	{
		// Null arguments throw. Outside RDF mode an object property is refused; a datatype
		// property deletes from relationshiplit, anything else goes to the utility table.
		queryLock();

		if ((subject == null) || (predicate == null) || (object == null) || (graph == null)){
			throw new SORException("one of uris is null!");
		}

		if (predicate.isObjectProperty() && !Config.isRDF()){
			logger
					.warn("Object property is given when calling deleteRelationship on datatype property. No triple is deleted.");
			return false;
		}
		if (predicate.isDatatypeProperty()){
			int removed = tableRelationshipLiteral.deleteTupleByAll(new ParameterPair[] { new ParameterPair("subjectid", subject.getID()),
					new ParameterPair("predicateid", predicate.getID()), new ParameterPair("objectid", object.getID()),
					new ParameterPair("graphid", graph.getID()) });
			if (removed != 0){
				updateCount++;
				if (!isInTransaction){
					informRemovedElement(graph, reteGraphUtil.tupleRelationshipLiteral, new long[] { subject.getID(), predicate.getID(),
							object.getID(), graph.getID() });
				}
			}
			if (removed != 0){
				return true;
			}
			else{
				return false;
			}
		}
		else{
			//use utility assertions otherwise.
			return deleteUtilityPropAssertion(subject, predicate, object, graph);
		}
	}

	/**
	 * DELETE a relationship with two individuals and an object property and
	 * its graph.
	 * 
	 * @param subject
	 *            - specifeid subject of a relationship to be deleted.
	 * @param predicate
	 *            - specifeid object property of a relationship to be deleted.
	 * @param object
	 *            - specifeid object of a relationship to be deleted.
	 * @param graph
	 *            - specified graph to which the relationship belongs.
	 * @return true if a relationship is delted.
	 * @throws SORException
	 * @throws SQLException
	 */
	public synchronized boolean deleteRelationship(Individual subject, Property predicate, Individual object, Graph graph) throws SQLException,
			SORException
	{
		// Same routing as the literal variant, with relationshipind for object properties.
		queryLock();

		if ((subject == null) | (predicate == null) | (object == null) | (graph == null)){
			throw new SORException("one of uris is null");
		}

		if (predicate.isDatatypeProperty() && !Config.isRDF()){
			logger
					.warn("Datatype property is given when calling deleteRelationship on object property. No triple is deleted.");
			return false;
		}
		if (predicate.isObjectProperty()){
			int removed = tableRelationshipIndividual.deleteTupleByAll(new ParameterPair[] { new ParameterPair("subjectid", subject.getID()),
					new ParameterPair("predicateid", predicate.getID()), new ParameterPair("objectid", object.getID()),
					new ParameterPair("graphid", graph.getID()) });
			if (removed != 0){
				updateCount++;
				if (!isInTransaction){
					informRemovedElement(graph, reteGraphUtil.tupleRelationshipIndividual, new long[] { subject.getID(), predicate.getID(),
							object.getID(), graph.getID() });
				}
			}

			if (removed != 0){
				return true;
			}
			else{
				return false;
			}
		}
		else{
			//use utility assertion otherwise. 
			return deleteUtilityPropAssertion(subject, predicate, object, graph);
		}
	}

	/**
	 * Mirrors addUtilityPropAssertion(): fitting triples go to deleteRelationship(), the rest are
	 * removed from the utility table without any RETE update.
	 */
	public synchronized boolean deleteUtilityPropAssertion(Entity subject, Property predicate, Entity object, Graph graph) throws SQLException, SORException
	{
		queryLock();
		if ((subject == null) || (predicate == null) || (object == null) || (graph == null)){
			throw new SORException("one of uris is null");
		}
		if (predicate.isObjectProperty() && (subject instanceof Individual) && (object instanceof Individual)){
			return deleteRelationship((Individual) subject, predicate, (Individual) object, graph);
		}
		if (predicate.isDatatypeProperty() && (subject instanceof Individual) && (object instanceof Literal)){
			return deleteRelationship((Individual) subject, predicate, (Literal) object, graph);
		}
		int removed = tableUtility.deleteTupleByAll(new ParameterPair[] { new ParameterPair("subjectid", subject.getID()),
				new ParameterPair("predicateid", predicate.getID()), new ParameterPair("objectid", object.getID()),
				new ParameterPair("graphid", graph.getID()) });
		if (removed != 0){
			updateCount++;
		}
		if (removed != 0){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * Rewrites the seven type tables from type's bits: 0x40 annotation, 0x10 datatype, 0x04
	 * functional, 0x08 inverse functional, 0x20 object, 0x02 symmetric, 0x01 transitive. A set bit
	 * inserts a row and a clear bit deletes one, so the tables end up matching type. Example: 0x21
	 * keeps object and transitive rows and removes the other five.
	 */
	public synchronized Property updatePropertyType(Property p, short type, Graph graph) throws SQLException, SORException
	{
		queryLock();

		if ((type & 0x40) == 0){
			//delete this type from tables
			removeAnnotationPropertyType(p, graph);
		}
		else{
			//insert tuple to tables
			addAnnotationPropertyType(p, graph);
		}

		if ((type & 0x10) == 0){
			//delete this type from tables
			removeDatatypePropertyType(p, graph);
		}
		else{
			addDatatypePropertyType(p, graph);
		}

		if ((type & 4) == 0){
			//delete this type from tables
			removeFunctionalPropertyType(p, graph);
		}
		else{
			addFunctionalPropertyType(p, graph);
		}

		if ((type & 8) == 0){
			//delete this type from tables
			removeInverseFunctionalPropertyType(p, graph);
		}
		else{
			addInverseFunctionalPropertyType(p, graph);
		}

		if ((type & 0x20) == 0){
			//delete this type from tables
			removeObjectPropertyType(p, graph);
		}
		else{
			addObjectPropertyType(p, graph);
		}

		if ((type & 2) == 0){
			//delete this type from tables
			removeSymmetricPropertyType(p, graph);
		}
		else{
			addSymmetricPropertyType(p, graph);
		}

		if ((type & 1) == 0){
			//delete this type from tables
			removeTransitivePropertyType(p, graph);
		}
		else{
			addTransitivePropertyType(p, graph);
		}

		// The property object and both caches take the new type after the tables are written.
		p.setType(type);

		//p cache it now
		cacheURIAndGraphToProperty.put(new URIAndGraph(p.getURI(), graph.getID()), p);
		cacheIDAndGraphToProperty.put(new IDAndGraph(p.getID(), graph.getID()), p);

		// Counted once for the call itself, on top of any counts from the individual inserts and
		// deletes.
		updateCount++;

		return p;
	}

	/**
	 * No RETE graph is informed about object property type rows.
	 */
	public synchronized void addObjectPropertyType(Property p, Graph graph) throws SQLException
	{
		queryLock();
		boolean added = tableObjectProperty.insertTuple(new ParameterPair[] { new ParameterPair("id", p.getID()), new ParameterPair("graphid", graph.getID()) });
		if (added){
			updateCount++;
		}
	}

	
	
	
	
	/**
	 * Adds a property type with the given id to the database.
	 * @param p the property representing the datatype property that has the given id.
	 * @param graph
	 * @throws SQLException
	 */
	public synchronized void addDatatypePropertyType(Property p, Graph graph) throws SQLException {
		queryLock();
		// TODO:  check that this datatypeproperty does not exist in other types tables?
		boolean added = tableDatatypeProperty.insertTuple(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (added)
			updateCount++;
	}
	
	/**
	 * Adds a property type with the given id to the database.
	 * @param p the property representing the annotation property that has the given id.
	 * @param graph
	 * @throws SQLException
	 */
	public synchronized void addAnnotationPropertyType(Property p, Graph graph) throws SQLException {
		// No RETE graph is informed about annotation property type rows.
		queryLock();
		boolean added = tableAnnotationProperty.insertTuple(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (added)
			updateCount++;
	}
	
	/**
	 * Adds a property type with the given id to the database.  Also informs
	 * the Rete network of the added element when not in a transaction.
	 * @param p the property representing the transitive property to add.
	 * @param graph
	 * @throws SQLException
	 */
	public synchronized void addTransitivePropertyType(Property p, Graph graph) throws SQLException {
		// Tuple order is {property, graph}, matching the id and graphid columns tboxCommit() reads
		// for this table.
		queryLock();
		boolean added = tableTransitiveProperty.insertTuple(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (added) {
			updateCount++;
			if (!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleTransitiveProperty, new long[] {p.getID(), graph.getID()});
		}
	}
	
	/**
	 * Adds a property type with the given id to the database.  Also informs
	 * the Rete network of the added element when not in a transaction.
	 * @param p the property representing the symmetric property to add.
	 * @param graph
	 * @throws SQLException
	 */
	public synchronized void addSymmetricPropertyType(Property p, Graph graph) throws SQLException {
		// Same two-value tuple {property, graph} with the symmetric mapping.
		queryLock();
		boolean added = tableSymmetricProperty.insertTuple(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (added) {
			updateCount++;
			if (!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleSymmetricProperty, new long[] {p.getID(), graph.getID()});
		}
	}
	
	/**
	 * Adds a property type with the given id to the database.  Also informs
	 * the Rete network of the added element when not in a transaction.
	 * @param p the property representing the functional property to add.
	 * @param graph
	 * @throws SQLException
	 */
	public synchronized void addFunctionalPropertyType(Property p, Graph graph) throws SQLException {
		// Same two-value tuple with the functional mapping.
		queryLock();
		boolean added = tableFunctionalProperty.insertTuple(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (added) {
			updateCount++;
			if (!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleFunctionalProperty, new long[] {p.getID(), graph.getID()});
		}
	}
	
	/**
	 * Adds a property type with the given id to the database.  Also informs
	 * the Rete network of the added element when not in a transaction.
	 * @param p the property representing the inverse functional property to add.
	 * @param graph
	 * @throws SQLException
	 */
	public synchronized void addInverseFunctionalPropertyType(Property p, Graph graph) throws SQLException {
		// Same two-value tuple with the inverse functional mapping.
		queryLock();
		boolean added = tableInverseFunctionalProperty.insertTuple(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (added) {
			updateCount++;
			if (!isInTransaction)
				informAddedElement(graph, reteGraphUtil.tupleInverseFunctionalProperty, new long[] {p.getID(), graph.getID()});
		}
	}
	
	/**
	 * Remove the property type with the given id from the database.
	 * @param p the property representing the object property to remove.
	 * @param graph
	 * @throws SQLException
	 * @throws SORException 
	 */
	public synchronized void removeObjectPropertyType(Property p, Graph graph) throws SQLException, SORException {
		// Object, datatype and annotation type removals change only the tables; no RETE graph is
		// informed.
		queryLock();
		int removed = tableObjectProperty.deleteTupleByAll(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (removed != 0)
			updateCount++;
	}
	
	/**
	 * Remove the property type with the given id from the database.
	 * @param p the property representing the datatype property to remove.
	 * @param graph
	 * @throws SQLException
	 * @throws SORException 
	 */
	public synchronized void removeDatatypePropertyType(Property p, Graph graph) throws SQLException, SORException {
		queryLock();
		int removed = tableDatatypeProperty.deleteTupleByAll(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (removed != 0)
			updateCount++;
	}
	
	/**
	 * Remove the property type with the given id from the database.
	 * @param p the property representing the annotation property to remove.
	 * @param graph
	 * @throws SQLException
	 * @throws SORException 
	 */
	public synchronized void removeAnnotationPropertyType(Property p, Graph graph) throws SQLException, SORException {
		queryLock();
		int removed = tableAnnotationProperty.deleteTupleByAll(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (removed != 0)
			updateCount++;
	}
	
	/**
	 * Remove the property type with the given id from the database.
	 * @param p the property representing the transitive property to remove.
	 * @param graph
	 * @throws SQLException
	 * @throws SORException 
	 */
	public synchronized void removeTransitivePropertyType(Property p, Graph graph) throws SQLException, SORException {
		// Transitive, symmetric, functional and inverse functional type changes are the ones
		// forwarded to RETE graphs.
		queryLock();
		int removed = tableTransitiveProperty.deleteTupleByAll(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (removed != 0) {
			updateCount++;
			if (!isInTransaction)
				informRemovedElement(graph, reteGraphUtil.tupleTransitiveProperty, new long[] {p.getID(), graph.getID()});
		}
	}
	
	/**
	 * Remove the property type with the given id from the database.
	 * @param p the property representing the symmetric property to remove.
	 * @param graph
	 * @throws SQLException
	 * @throws SORException 
	 */
	public synchronized void removeSymmetricPropertyType(Property p, Graph graph) throws SQLException, SORException {
		queryLock();
		int removed = tableSymmetricProperty.deleteTupleByAll(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (removed != 0) {
			updateCount++;
			if (!isInTransaction)
				informRemovedElement(graph, reteGraphUtil.tupleSymmetricProperty, new long[] {p.getID(), graph.getID()});
		}
	}
	
	/**
	 * Remove the property type with the given id from the database.
	 * @param p the property representing the functional property to remove.
	 * @param graph
	 * @throws SQLException
	 * @throws SORException 
	 */
	public synchronized void removeFunctionalPropertyType(Property p, Graph graph) throws SQLException, SORException {
		queryLock();
		int removed = tableFunctionalProperty.deleteTupleByAll(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (removed != 0) {
			updateCount++;
			if (!isInTransaction)
				informRemovedElement(graph, reteGraphUtil.tupleFunctionalProperty, new long[] {p.getID(), graph.getID()});
		}
	}
	
	/**
	 * Remove the property type with the given id from the database.
	 * @param p the property representing the inverse functional property to remove.
	 * @param graph
	 * @throws SQLException
	 * @throws SORException 
	 */
	public synchronized void removeInverseFunctionalPropertyType(Property p, Graph graph) throws SQLException, SORException {
		queryLock();
		int removed = tableInverseFunctionalProperty.deleteTupleByAll(new ParameterPair[] {
				new ParameterPair("id", p.getID()),
				new ParameterPair("graphid", graph.getID())
		});
		if (removed != 0) {
			updateCount++;
			if (!isInTransaction)
				informRemovedElement(graph, reteGraphUtil.tupleInverseFunctionalProperty, new long[] {p.getID(), graph.getID()});
		}
	}
	
	/**
	 * Returns all the classes in the database.
	 * @param graph 
	 * @param version 
	 * @return the classes.
	 * @throws SQLException
	 */
	public synchronized Collection<Concept> listClasses(Graph graph, Version version) throws SQLException {
		// With no version and a complete concept cache, answers from the cache by graph id;
		// otherwise reads the class ids of the graph and resolves each with selectConcept(). Ids
		// are collected and the result set closed before the per-id queries run.
		queryLock();
		if (cacheIDAndGraphToConcept.isComplete() && version == null) {
			ArrayList<Concept> list = new ArrayList<>();
			for (IDAndGraph ig : cacheIDAndGraphToConcept.keySet())
				if (ig.graphID == graph.getID())
					list.add(cacheIDAndGraphToConcept.get(ig));
			return list;
		}
		ResultSet rs = tableClass.queryByGraphWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
		ArrayList<Long> list = new ArrayList<Long>();
		while (rs.next()) {
			long id = rs.getLong("id");
			list.add(id);
		}
		rs.close();
		
		ArrayList<Concept> result = new ArrayList<>();
		for (long id : list)
			result.add(selectConcept(id, graph, version));
		return result;
	}
	
	/**
	 * Returns all the min cardinality classes in the database.
	 * @param graph
	 * @param version
	 * @return the classes.
	 * @throws SQLException
	 */
	public synchronized Collection<CardinalityConcept> listMinCardinalityClasses(Graph graph, Version version) throws SQLException {
		// Walks every minCardinality row, a table without a graph column; ids with no class row in
		// this graph come back as null entries.
		queryLock();
		ResultSet rs = tableMinCardinality.queryByAllWithoutVersion();
		ArrayList<CardinalityConcept> result = new ArrayList<>();
		ArrayList<Long> idList = new ArrayList<>();
		while (rs.next())
			idList.add(rs.getLong("id"));
		rs.close();
		for (long id : idList)
			result.add(selectMinCardinalityClass(id, graph, version));
		return result;
	}
	
	/**
	 * Returns all the max cardinality classes in the database.
	 * @param graph
	 * @param version
	 * @return the classes.
	 * @throws SQLException
	 */
	public synchronized Collection<CardinalityConcept> listMaxCardinalityClasses(Graph graph, Version version) throws SQLException {
		// Same as listMinCardinalityClasses() for maxCardinality rows.
		queryLock();
		ResultSet rs = tableMaxCardinality.queryByAllWithoutVersion();
		ArrayList<CardinalityConcept> result = new ArrayList<>();
		ArrayList<Long> idList = new ArrayList<>();
		while (rs.next())
			idList.add(rs.getLong("id"));
		rs.close();
		for (long id : idList)
			result.add(selectMaxCardinalityClass(id, graph, version));
		return result;
	}
	
	/**
	 * Returns all the datatypes in the database.
	 * @return the datatypes.
	 * @throws SQLException
	 */
	@Override
	public synchronized Collection<Datatype> listDatatypes() throws SQLException {
		queryLock();
		return super.listDatatypes();
	}
	
	/**
	 * Returns all the individuals in the database.
	 * @return the individuals.
	 * @throws SQLException
	 */
	public synchronized Collection<String> listIndividuals() throws SQLException {
		// URIs of individuals whose row has hend IS NULL, across all graphs; an individual present
		// in two graphs appears twice.
		queryLock();
		Statement stmt = conn.createStatement();
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		selectStmt.addFrom(tableIndividual.getTable());
		selectStmt.addResult(tableIndividual.getTable().getColumn("id"));
		selectStmt.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, tableIndividual.getTable().getColumn("hend")));
		ResultSet rs = stmt.executeQuery(selectStmt.getSQL());
		ArrayList<String> result = new ArrayList<>();
		while (rs.next()) {
			result.add(selectURI(rs.getLong("id")));
		}
		rs.close();
		stmt.close();
		return result;
	}
	
	/**
	 * Returns all the individuals in the database.
	 * @param graph 
	 * @param version 
	 * @return the individuals.
	 * @throws SQLException
	 */
	public synchronized Collection<Individual> listIndividuals(Graph graph, Version version) throws SQLException {
		// Reads rows with hend IS NULL for the graph even when a version is given; the version
		// only changes how selectIndividual() resolves each id, and an id without a row at that
		// version gives a null entry.
		queryLock();
		List<Individual> result = new ArrayList<>();
		Statement stmt = conn.createStatement();
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		Table table = tableIndividual.getTable();
		selectStmt.addFrom(table);
		selectStmt.addResult(table.getColumn("id"));
		selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, 
				table.getColumn("graphid"), new SQLExpressionConstant(graph.getID())));
		selectStmt.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, table.getColumn("hend")));
		ResultSet rs = stmt.executeQuery(selectStmt.getSQL());
		Individual ind = null;
		while (rs.next()) {
			ind = selectIndividual(rs.getLong("id"),graph,version);
			result.add(ind);
		}
		rs.close();
		stmt.close();
		return result;
	}
	
	/**
	 * Returns all the differentindividuals in the database.
	 * @param graph 
	 * @param version
	 * @return the differentindividuals.
	 * @throws SQLException
	 */
	public synchronized Map<Individual,List<Individual>> listDifferentIndividuals(Graph graph, Version version) throws SQLException {
		// Groups individualid2 values under individualid1, keyed by the Individual objects
		// selectIndividual() returns; pairs appear only in the direction they were written.
		queryLock();
		Map<Individual,List<Individual>> result = new HashMap<>();
		Statement stmt = conn.createStatement();
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		Table table = tableDifferentIndividual.getTable();
		selectStmt.addFrom(table);
		selectStmt.addResult(table.getColumn("individualid1"));
		selectStmt.addResult(table.getColumn("individualid2"));
		selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, 
				table.getColumn("graphid"), new SQLExpressionConstant(graph.getID())));
		selectStmt.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, table.getColumn("hend")));
		ResultSet rs = stmt.executeQuery(selectStmt.getSQL());
		Individual ind1 = null, ind2 = null;
		while (rs.next()) {
			ind1 = selectIndividual(rs.getLong("individualid1"), graph, version);
			ind2 = selectIndividual(rs.getLong("individualid2"), graph, version);
			List<Individual> list = result.get(ind1);
			if (list == null) {
				list = new ArrayList<>();
				list.add(ind2);
			} else {
				list.add(ind2);
			}
			result.put(ind1,list);
		}
		rs.close();
		stmt.close();
		return result;
	}
	
	/**
	 * Returns all the sameindividuals in the database.
	 * @param graph 
	 * @param version 
	 * @return the sameindividuals.
	 * @throws SQLException
	 */
	public synchronized Map<Individual,List<Individual>> listSameIndividuals(Graph graph, Version version) throws SQLException {
		// Same grouping as listDifferentIndividuals() over the sameindividual table.
		queryLock();
		Map<Individual,List<Individual>> result = new HashMap<>();
		Statement stmt = conn.createStatement();
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		Table table = tableSameIndividual.getTable();
		selectStmt.addFrom(table);
		selectStmt.addResult(table.getColumn("individualid1"));
		selectStmt.addResult(table.getColumn("individualid2"));
		selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, 
				table.getColumn("graphid"), new SQLExpressionConstant(graph.getID())));
		selectStmt.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, table.getColumn("hend")));
		ResultSet rs = stmt.executeQuery(selectStmt.getSQL());
		Individual ind1 = null, ind2 = null;
		while (rs.next()) {
			ind1 = selectIndividual(rs.getLong("individualid1"), graph, version);
			ind2 = selectIndividual(rs.getLong("individualid2"), graph, version);
			List<Individual> list = result.get(ind1);
			if (list == null) {
				list = new ArrayList<>();
				list.add(ind2);
			} else {
				list.add(ind2);
			}
			result.put(ind1,list);
		}
		rs.close();
		stmt.close();
		return result;
	}
	
	/**
	 * Returns all the typeof in the database.
	 * @param graph 
	 * @param version
	 * @return the typeofs.
	 * @throws SQLException
	 */
	public synchronized Map<Individual,List<Concept>> listTypeOf(Graph graph, Version version) throws SQLException {
		
		// Groups each individual's classes from rows with hend IS NULL, resolving individuals and
		// classes at the given version.
		queryLock();
		Map<Individual,List<Concept>> result = new HashMap<>();
		Statement stmt = conn.createStatement();
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		Table table = tableTypeOf.getTable();
		selectStmt.addFrom(table);
		selectStmt.addResult(table.getColumn("individualid"));
		selectStmt.addResult(table.getColumn("classid"));
		selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, 
				table.getColumn("graphid"), new SQLExpressionConstant(graph.getID())));
		selectStmt.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, table.getColumn("hend")));
		ResultSet rs = stmt.executeQuery(selectStmt.getSQL());
		Individual ind = null;
		Concept concept = null;
		while (rs.next()) {
			ind = selectIndividual(rs.getLong("individualid"),graph,version);
			concept = selectConcept(rs.getLong("classid"), graph, version);
			List<Concept> list = result.get(ind);
			if (list == null) {
				list = new ArrayList<>();
				list.add(concept);
			} else {
				list.add(concept);
			}
			result.put(ind,list);
		}
		rs.close();
		stmt.close();
		return result;
	}
	
	/**
	 * Returns all the relationshipInd in the database.
	 * @param graph
	 * @param version
	 * @return the relationshipInd.
	 * @throws SQLException
	 */
	public synchronized List<UtilityPropAssertion> listRelationshipInd(Graph graph, Version version) throws SQLException {
		// Each row becomes one UtilityPropAssertion of subject, property and object individual.
		queryLock();
		List<UtilityPropAssertion> result = new ArrayList<>();
		Statement stmt = conn.createStatement();
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		Table table = tableRelationshipIndividual.getTable();
		selectStmt.addFrom(table);
		selectStmt.addResult(table.getColumn("subjectid"));
		selectStmt.addResult(table.getColumn("predicateid"));
		selectStmt.addResult(table.getColumn("objectid"));
		selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, 
				table.getColumn("graphid"), new SQLExpressionConstant(graph.getID())));
		selectStmt.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, table.getColumn("hend")));
		ResultSet rs = stmt.executeQuery(selectStmt.getSQL());
		Individual ind1 = null, ind2 = null;
		Property prop = null;
		while (rs.next()) {
			ind1 = selectIndividual(rs.getLong("subjectid"), graph, version);
			prop = selectProperty(rs.getLong("predicateid"), graph, version);
			ind2 = selectIndividual(rs.getLong("objectid"), graph, version);
			result.add(new UtilityPropAssertion(ind1, prop, ind2));
		}
		rs.close();
		stmt.close();
		return result;
	}
	
	/**
	 * Returns all the relationshipLit in the database.
	 * @param graph 
	 * @param version 
	 * @return the relationshipLit.
	 * @throws SQLException
	 */
	public synchronized List<UtilityPropAssertion> listRelationshipLit(Graph graph, Version version) throws SQLException {
		// Same as listRelationshipInd() with the object resolved as a literal, independent of
		// graph and version.
		queryLock();
		List<UtilityPropAssertion> result = new ArrayList<>();
		Statement stmt = conn.createStatement();
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		Table table = tableRelationshipLiteral.getTable();
		selectStmt.addFrom(table);
		selectStmt.addResult(table.getColumn("subjectid"));
		selectStmt.addResult(table.getColumn("predicateid"));
		selectStmt.addResult(table.getColumn("objectid"));
		selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, 
				table.getColumn("graphid"), new SQLExpressionConstant(graph.getID())));
		selectStmt.addWhere(new SQLExpressionUnary(SQLExpressionUnary.IS_NULL, table.getColumn("hend")));
		ResultSet rs = stmt.executeQuery(selectStmt.getSQL());
		Individual ind1 = null;
		Literal literal = null;
		Property prop = null;
		while (rs.next()) {
			ind1 = selectIndividual(rs.getLong("subjectid"), graph, version);
			prop = selectProperty(rs.getLong("predicateid"), graph, version);
			literal = selectLiteral(rs.getLong("objectid"));
			result.add(new UtilityPropAssertion(ind1, prop, literal));
		}
		rs.close();
		stmt.close();
		return result;
	}
	
	/**
	 * Returns all the data ranges in the database.
	 * @return the data ranges.
	 * @throws SQLException
	 */
	@Override
	public synchronized Collection<DataRange> listDataRanges() throws SQLException {
		queryLock();
		return super.listDataRanges();
	}
	
	/**
	 * Returns all the uri-versioned ontology objects in the database.
	 * @param graph
	 * @param version
	 * @return the ontologies.
	 * @throws SQLException
	 */
	public synchronized Collection<Ontology> listOntologyURI(Graph graph, Version version) throws SQLException {
		// With no version and a complete ontology cache, answers from the cache; otherwise reads
		// ontology ids in the graph and resolves each with selectOntology().
		queryLock();
		if (cacheURIAndGraphToOntology.isComplete() && version == null) {
			ArrayList<Ontology> result = new ArrayList<>();
			for (URIAndGraph ug : cacheURIAndGraphToOntology.keySet())
				if (ug.graphID == graph.getID())
					result.add(cacheURIAndGraphToOntology.get(ug));
			return result;
		}
		ResultSet rs = tableOntology.queryByGraphWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
		ArrayList<Long> idList = new ArrayList<>();
		while (rs.next()) {
			idList.add(rs.getLong("id"));
		}
		rs.close();
		ArrayList<Ontology> l = new ArrayList<>();
		for (long id : idList)
			l.add(selectOntology(id, graph, version));
		rs.close();
		return l;
	}
	
	/**
	 * Returns all the primitive classes in the database.
	 * @param graph 
	 * @param version 
	 * @return the classes.
	 * @throws SQLException
	 */
	public synchronized Collection<AtomicConcept> listPrimitiveClasses(Graph graph, Version version) throws SQLException {
		// Reads class ids of the graph and keeps those of kind 0; the cache is not used here.
		queryLock();
		ResultSet rs = tableClass.queryByGraphWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
		ArrayList<AtomicConcept> result = new ArrayList<>();
		ArrayList<Long> idList = new ArrayList<>();
		while (rs.next()) {
			long id = rs.getLong("id");
			if (classifyID(id) == 0)
				idList.add(id);
		}
		rs.close();
		for (long id : idList)
			result.add(selectPrimitiveClass(id, graph, version));
		return result;
	}
	
	/**
	 * Returns all the properties in the database.
	 * @param graph 
	 * @param version 
	 * @return the properties.
	 * @throws SQLException
	 */
	public synchronized Collection<Property> listProperties(Graph graph, Version version) throws SQLException {
		// With no version and a complete property id cache, answers from the cache; otherwise
		// reads the property ids of the graph and resolves each with selectProperty().
		queryLock();
		if (cacheIDAndGraphToProperty.isComplete() && version == null) {
			ArrayList<Property> result = new ArrayList<>();
			for (IDAndGraph ig : cacheIDAndGraphToProperty.keySet())
				if (ig.graphID == graph.getID())
					result.add(cacheIDAndGraphToProperty.get(ig));
			return result;
		}
		ResultSet rs = tableProperty.queryByGraphWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
		ArrayList<Long> list = new ArrayList<Long>();
		while (rs.next()) {
			long id = rs.getLong("id");
			list.add(id);
		}
		rs.close();
		ArrayList<Property> result = new ArrayList<Property>();
		for (long id : list)
			result.add(selectProperty(id, graph, version));
		return result;
	}
	
	/**
	 * Creates a resource with the given uri, and returns it.  If a
	 * resource already exists with that URI, then the
	 * existing resource is returned.
	 * @param uri
	 * @return the resource.
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized Resource createResource(String uri) throws SQLException, SORException {
		// A resource has no table row of its own: it takes a new id from the URI id pool and is
		// recorded only in the result string table. updateCount rises for every new resource.
		queryLock();
		Resource r = checkResource(uri);
		if (r != null)
			return r;
		
		long id = getNextID(0);
		r = new Resource(id, uri);
		updateCount++;
		addResultString(r);
		return r;
	}
	
	@Override
	public synchronized Resource checkResource(String uri) throws SQLException {
		queryLock();
		return super.checkResource(uri);
	}
	




	/**
	 * Builds one assertion per axiom row of the graph, in a fixed table order: subclass,
	 * subproperty, disjoint, domain, range, inverse, then the equality queries on subproperty and
	 * subclass. The integer passed to each OWLAxiomAssertion is the code that block uses for its
	 * relation.
	 */
	public synchronized List<OWLAxiomAssertion> getOWLAxiom(Graph graph, Version version) throws SQLException {
		queryLock();

		ArrayList<OWLAxiomAssertion> list = new ArrayList<OWLAxiomAssertion>();
		OWLAxiomAssertion axiom;

		{
			ResultSet rs = tableSubClassOf.queryByRelationWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
			while (rs.next()) {
				axiom = new OWLAxiomAssertion(selectConcept(rs.getLong("subid"), graph, version), 0, selectConcept(rs.getLong("superid"), graph, version));
				list.add(axiom);
			}
			rs.close();
		}

		{
			ResultSet rs = tableSubPropertyOf.queryByRelationWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
			while (rs.next()) {
				axiom = new OWLAxiomAssertion(selectProperty(rs.getLong("subid"), graph, version), 1, selectProperty(rs.getLong("superid"), graph, version));
				list.add(axiom);
			}
			rs.close();
		}

		{
			ResultSet rs = tableDisjointClass.queryByGraphWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
			while (rs.next()) {
				axiom = new OWLAxiomAssertion(selectConcept(rs.getLong("classid1"), graph, version), 2, selectConcept(rs.getLong("classid2"), graph, version));
				list.add(axiom);
			}
			rs.close();
		}

		{
			ResultSet rs = tableDomain.queryByGraphWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
			while (rs.next()) {
				axiom = new OWLAxiomAssertion(selectProperty(rs.getLong("propertyid"), graph, version), 7, selectConcept(rs.getLong("classid"), graph, version));
				list.add(axiom);
			}
			rs.close();
		}

		{
			ResultSet rs = tableRange.queryByGraphWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
			while (rs.next()) {
				// A range id can match more than one entity, so each concept, data range or
				// datatype among them yields its own assertion.
				Entity[] ee = selectEntity(rs.getLong("classid"), graph, version);
				for (int i = 0; i < ee.length; i++) {
					if (ee[i] instanceof Concept || ee[i] instanceof DataRange || ee[i] instanceof Datatype)
						list.add(new OWLAxiomAssertion(selectProperty(rs.getLong("propertyid"), graph, version), 8, ee[i]));
				}
			}
			rs.close();
		}

		{
			ResultSet rs = tableInversePropertyOf.queryByGraphWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
			while (rs.next()) {
				axiom = new OWLAxiomAssertion(selectProperty(rs.getLong("propertyid1"), graph, version), 9, selectProperty(rs.getLong("propertyid2"), graph, version));
				list.add(axiom);
			}
			rs.close();
		}

		{
			ResultSet rs = tableSubPropertyOf.queryByEqualityWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
			while (rs.next()) {
				axiom = new OWLAxiomAssertion(selectProperty(rs.getLong("subid"), graph, version), 4, selectProperty(rs.getLong("superid"), graph, version));
				list.add(axiom);
			}
			rs.close();
		}

		{
			ResultSet rs = tableSubClassOf.queryByEqualityWithVersion(graph.getID(), version == null ? null : version.getTimestamp());
			while (rs.next()) {
				axiom = new OWLAxiomAssertion(selectConcept(rs.getLong("subid"), graph, version), 3, selectConcept(rs.getLong("superid"), graph, version));
				list.add(axiom);
			}
			rs.close();
		}
		return list;
	}


	/**
	 * A cache hit returns at once, and a complete cache with a miss skips checkGraph(). A new
	 * graph gets a graph row, then owl:Thing and a fixed set of properties: rdf:type with 32
	 * (0x20, the object bit in updatePropertyType()) and the others with 64 (0x40, the annotation
	 * bit).
	 */
	public synchronized Graph createGraph(String uri) throws SQLException, SORException {
		queryLock();
		Graph graph;
		try {
			graph = cacheGraphNameToGraph.get(uri);
			if (graph != null)
				return graph;
			if (!cacheGraphNameToGraph.isComplete()) {
				graph = checkGraph(uri);
				if (graph != null)
					return graph;
			}

			// createURI() receives the full URI and cuts it itself; the graph row below is cut the
			// same way, so both hold the same text.
			long id = createURI(uri);
			if (uri.length() > 768) {
				uri = new String(uri.getBytes(), "utf-8");
				uri = uri.substring(0, 768);
			}

			boolean added;
			added = tableGraph.insertTuple(new ParameterPair[] {new ParameterPair("id", id), new ParameterPair("uri", uri)});

			if (added)
				updateCount++;
			graph = new Graph(id, uri);
			// The seed elements are created through the normal create methods, so inside a
			// transaction they are staged and undone by rollback() with the rest.
			createPrimitiveClass("http://www.w3.org/2002/07/owl#Thing", graph);
			createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type", (short) 32, graph);
			createProperty("http://www.w3.org/2000/01/rdf-schema#label", (short) 64, graph);
			createProperty("http://www.w3.org/2000/01/rdf-schema#comment", (short) 64, graph);
			createProperty("http://www.w3.org/2000/01/rdf-schema#seeAlso", (short) 64, graph);
			createProperty("http://www.w3.org/2000/01/rdf-schema#isDefinedBy", (short) 64, graph);
			createProperty("http://www.w3.org/2002/07/owl#versionInfo", (short) 64, graph);
			createProperty("http://www.w3.org/2002/07/owl#priorVersion", (short) 64, graph);
			createProperty("http://www.w3.org/2002/07/owl#backwardCompatibleWith", (short) 64, graph);
			createProperty("http://www.w3.org/2002/07/owl#incompatibleWith", (short) 64, graph);
			createProperty("http://www.w3.org/2002/07/owl#imports", (short) 64, graph);
			createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#value", (short) 64, graph);
			createProperty("http://www.w3.org/2000/01/rdf-schema#member", (short) 64, graph);
			// The result string for a graph is its URI rather than a toString() of the Graph.
			addResultString(id, uri);
			cacheGraphNameToGraph.put(uri, graph);
			// Graph rows are not staged, so rollback() needs this list to delete them.
			if (isInTransaction)
				graphsCreatedInTransaction.add(graph);
		} catch (UnsupportedEncodingException e) {
			throw new SORException("Unsupported character in URI");
		}
		return graph;
	}



	@Override
	public synchronized Graph selectGraph(long id) throws SQLException {
		queryLock();
		return super.selectGraph(id);
	}

	/**
	 * Reads the individual's typeof rows in every graph and resolves each class in its own graph
	 * without a version.
	 */
	public synchronized Concept[] selectTypeOfIndividual(long id) throws SQLException {
		queryLock();
		ArrayList<Concept> concepts = new ArrayList<Concept>();

		Statement stmt = conn.createStatement();
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		selectStmt.addResult(tableTypeOf.getTable().getColumn("classid"));
		selectStmt.addResult(tableTypeOf.getTable().getColumn("graphid"));
		selectStmt.addFrom(tableTypeOf.getTable());
		selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, 
				tableTypeOf.getTable().getColumn("individualid"), new SQLExpressionConstant(id)));
		ResultSet rs = stmt.executeQuery(selectStmt.getSQL());

		while(rs.next()) {
			concepts.add(selectConcept(rs.getLong("classid"), selectGraph(rs.getLong("graphid")), null));
		}
		rs.close();
		stmt.close();
		Concept[] result = new Concept[concepts.size()];
		return concepts.toArray(result);
	}

	@Override
	public synchronized String[] selectAllGraphs() throws SQLException {
		queryLock();
		return super.selectAllGraphs();
	}

	/**
	 * A missing timestamp becomes the current time after a 5 ms pause. A null versionName returns
	 * an unsaved Version carrying the given property fields; otherwise the version row is written
	 * under the id of the name URI, with property cut to 768 and value to 1950 characters, and the
	 * returned Version carries null property fields.
	 */
	public synchronized Version createVersion(String versionName, Long timestamp, String property, String propertyValue) throws SQLException, SORException {
		queryLock();
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
		}

		if (timestamp == null)
			timestamp = System.currentTimeMillis();

		if (versionName == null)
			return new Version(versionName, timestamp, property, propertyValue);


		ParameterPair propPair, valPair;


		if (property == null) {
			propPair = new ParameterPair("vproperty");
		} else {
			if (property.length() > 768) {
				property = property.substring(0, 768);
			}
			propPair = new ParameterPair("vproperty", property);
		}
		if (propertyValue == null) {
			valPair = new ParameterPair("vpropertyval");
		} else {
			if (propertyValue.length() > 1950) {
				propertyValue = propertyValue.substring(0, 1950);
			}
			valPair = new ParameterPair("vpropertyval", propertyValue);
		}

		long id = createURI(versionName);
		tableVersion.insertTuple(new ParameterPair[] {new ParameterPair("id", id),
			propPair,
			valPair,
			new ParameterPair("vstamp", timestamp.longValue())
		});
		return new Version(versionName, timestamp, null, null);
	}


	@Override
	public synchronized Version selectVersion(String uri) throws SQLException, SORException {
		queryLock();
		return super.selectVersion(uri);
	}

	@Override
	public synchronized Version[] selectVersion() throws SQLException, SORException {
		queryLock();
		return super.selectVersion();
	}

	/**
	 * The id comes from createURI(), so deleting an unknown version name adds a uri row for it.
	 */
	public synchronized void deleteVersion(String versionName) throws SQLException, SORException {
		queryLock();
		long id = createURI(versionName);
		Statement stmt;
		stmt = conn.createStatement();
		DeleteStatement deleteStmt = new DeleteStatement(tableVersion.getTable());
		deleteStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL, tableVersion.getTable().getColumn("id"), new SQLExpressionConstant(id)));
		stmt.execute(deleteStmt.getSQL());
		stmt.close();
	}


	/**
	 * Starts from type 0 and sets one flag for each type table holding a row for this id and graph
	 * at the version.
	 */
	private synchronized Property getProperty(long id, String uri, Graph graph, Version version) throws SQLException {
		queryLock();
		Property p = new Property(id, uri, (short) 0);

		ResultSet rs = tableObjectProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
		if (rs.next())
			p.setObjectProperty();
		rs.close();
		rs = tableDatatypeProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
		if (rs.next())
			p.setDatatypeProperty();
		rs.close();
		rs = tableAnnotationProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
		if (rs.next())
			p.setAnnotationProperty();
		rs.close();
		rs = tableTransitiveProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
		if (rs.next())
			p.setTransitive();
		rs.close();
		rs = tableSymmetricProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
		if (rs.next())
			p.setSymmetric();
		rs.close();
		rs = tableFunctionalProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
		if (rs.next())
			p.setFunctional();
		rs.close();
		rs = tableInverseFunctionalProperty.queryByIDAndGraphWithVersion(id, graph.getID(), version == null ? null : version.getTimestamp());
		if (rs.next())
			p.setInverseFunctional();
		rs.close();

		return p;
	}

	// **************** Inform Reasoner **************** //

	private synchronized void informAddedElement(Graph graph, TupleMapping tupleMapping, long[] elements) throws SQLException {
		// Does nothing without reasoning or when no RETE graph reads this graph. Each RETE graph
		// first gets the current time as output transaction, then the tuple as a one-row array.
		queryLock();

		if (!Config.withReasoning())
			return;
		ArrayList<ReteGraph> retes = graphToReteGraphMap.get(graph.getID());
		if (retes != null) {
			for (ReteGraph rete : retes) {
				reteGraphUtil.setReteGraphOutputTransaction(rete, System.currentTimeMillis());
				rete.addElements(tupleMapping, new long[][] {elements}, conn);
			}
		}
	}

	/**
	 * Same as informAddedElement() but removes the tuple from each RETE graph.
	 */
	private synchronized void informRemovedElement(Graph graph, TupleMapping tupleMapping, long[] elements) throws SQLException {
		queryLock();

		if (!Config.withReasoning())
			return;
		ArrayList<ReteGraph> retes = graphToReteGraphMap.get(graph.getID());
		if (retes != null) {
			for (ReteGraph rete : retes) {
				reteGraphUtil.setReteGraphOutputTransaction(rete, System.currentTimeMillis());
				rete.removeElements(tupleMapping, new long[][] {elements}, conn);
			}
		}
	}

	/**
	 * Returns a new id for term kind type as counter times ID_RANGE[type][2]. Three sources are
	 * tried in order: the counter above maxID while it stays within ID_RANGE[type][1]; a gap
	 * popped from freeID; and a database scan that refills freeID. Throws SORException when the
	 * kind has no free id left.
	 */
	protected synchronized long getNextID(int type) throws SORException {
		queryLock();
		// Example: maxID 41 below the range end becomes 42 and 42 times the factor is returned;
		// repeated calls give 43, 44 and so on.
		if (maxID[type] < ID_RANGE[type][1]) {
			maxID[type]++;
			return (maxID[type])*ID_RANGE[type][2];
		}
		// Gaps found by an earlier scan are used before the database is queried again.
		if (freeIDIndex[type] > 0)
			return freeID[type][--freeIDIndex[type]]*ID_RANGE[type][2];

		try {
			Statement stmt = conn.createStatement();
			SelectStatementBasic s;
			ResultSet rs;

			s = new SelectStatementBasic();
			s.addFrom(termTables[type].getTable());
			s.addResult(new SQLExpressionAggregate(301, termTables[type].getTable().
					getColumn("id")), "v");
			rs = stmt.executeQuery(s.getSQL());
			rs.next();
			long temp = rs.getLong(1);
			rs.close();
			// The aggregate result is compared with the range size; reaching it means every
			// counter is in use, so no scan is attempted.
			if (temp >= ID_RANGE[type][1] - ID_RANGE[type][0] + 1) {
				logger.fatal("No available ID for storage in table " + termTables[type].getTable().getName() + kb);
				throw new SORException("No available ID for storage in table " + termTables[type].getTable().getName() + kb);
			}
			// At most two passes: the first scans from lastFetchedID onward; if it yields nothing,
			// lastFetchedID is reset to the range start and the second pass scans from the
			// beginning.
			for (int i = 0; i < 2; ++i) {
				s = new SelectStatementBasic();
				s.addFrom(termTables[type].getTable());
				// With factor 1 the ids above lastFetchedID are read in order; otherwise the id
				// column is read negated, with the opposite comparison and order flag.
				if (ID_RANGE[type][2] == 1) {
					s.addResult(termTables[type].getTable().getColumn("id"), "id");
					s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.GREATER_THAN, 
							termTables[type].getTable().getColumn("id"), new SQLExpressionConstant(lastFetchedID[type])));
					s.addOrderBy(termTables[type].getTable().getColumn("id"), true);
				}
				else {
					s.addResult(new SQLExpressionUnary(SQLExpressionUnary.NEGATIVE, termTables[type].getTable().getColumn("id")), "id");
					s.addWhere(new SQLExpressionBinary(SQLExpressionBinary.LESSER_THAN, 
							termTables[type].getTable().getColumn("id"), new SQLExpressionConstant(lastFetchedID[type])));
					s.addOrderBy(termTables[type].getTable().getColumn("id"), false);
				}
				rs = stmt.executeQuery(s.getSQL());
				freeIDIndex[type] = 0;
				long nextUsedID = lastFetchedID[type];
				// Each used id advances lastFetchedID up to itself, and every counter skipped on
				// the way is a gap. Example: lastFetchedID 0 and used ids 1, 2 and 5 give gaps 3
				// and 4, with lastFetchedID ending at 5.
				while(rs.next()) {
					nextUsedID = rs.getLong(1);
					do {
						lastFetchedID[type]++;
						if (nextUsedID == lastFetchedID[type])
							break;
						freeID[type][freeIDIndex[type]++] = lastFetchedID[type];

					} while (freeIDIndex[type] != 1000);
					// Stops once 1000 gaps are held; lastFetchedID then marks where the next
					// refill resumes.
					if (freeIDIndex[type] == 1000)
						break;
				}
				rs.close();

				// Counters above the last used id up to the range end are free too. Continuing the
				// example, 6, 7 and onward are added until 1000 entries are held or the range end
				// is reached.
				while (nextUsedID < ID_RANGE[type][1] && freeIDIndex[type] < 1000) {
					freeID[type][freeIDIndex[type]++] = ++nextUsedID;
					lastFetchedID[type]++;
				}

				if (freeIDIndex[type] > 0) {
					stmt.close();
					// Pops the most recently added entry, so trailing counters are handed out
					// before the gaps found earlier.
					return freeID[type][--freeIDIndex[type]]*ID_RANGE[type][2];
				}
				// Nothing was found from lastFetchedID onward, so the second pass starts again at
				// the range start.
				lastFetchedID[type] = ID_RANGE[type][0] - 1;
			}
			throw new SORException("No available ID for storage in table " + termTables[type].getTable().getName() + kb);

		} catch (SQLException e) {
			logger.fatal("Cannot get ID list.", e);
			throw new SORException("Database access error.", e);
		}
	}

	/**
	 * Waits, without holding this monitor, while another thread holds the transaction lock. Reads
	 * therefore wait for an open transaction to end without holding the lock themselves. The
	 * owning thread passes straight through.
	 */
	private synchronized void queryLock() {
		// commit() and rollback() call notifyAll() after unlocking, which wakes these waits; an
		// interrupt is swallowed and the condition checked again.
		while (transactionLock.isLocked() && !transactionLock.isHeldByCurrentThread())
			try { wait(); } catch (InterruptedException e) {}
	}

	/**
	 * tryLock() fails while another thread holds the lock, so the caller waits for that thread's
	 * commit() or rollback(). The lock is reentrant, so a second call by the owner succeeds and
	 * raises the hold count, while commit() and rollback() each unlock once.
	 */
	public synchronized void startTransaction() {
		while (!transactionLock.tryLock())
			try { wait(); } catch (InterruptedException e) {}
		// From here on, add and delete methods leave RETE updates to tboxCommit(), and
		// getSystemTime() returns transactionTime.
		isInTransaction = true;
		transactionTime = System.currentTimeMillis();
	}



	/**
	 * Commits staged changes table by table and, after each commit, forwards that table's staged
	 * rows to every RETE graph: rows tagged 0 as additions, 1 as removals. In concurrency mode the
	 * RETE graphs are first rebuilt from the inference result table. Temp tables are emptied only
	 * in the final loop, so every inform still sees this transaction's rows. createRuleIndex()
	 * also calls this outside any transaction.
	 */
	private synchronized void tboxCommit() throws SQLException, SORException {

		// Other processes may have changed the rule indexes, so in concurrency mode the in-memory
		// RETE graphs are dropped and reloaded before forwarding.
		if (Config.getConcurrencyMode()) {
			reteMap.clear();
			loadRuleIndex();
		}
		for (AbstractTransactionTable table : tableNameMap.values())
			table.clearDuplicateFromTempTable();
		// Tables without a RETE mapping are committed without any inform call.
		tableOntology.commit();
		tableDisjointClass.commit();
		tableIndividual.commit();

		tableDifferentIndividual.commit();
		tableUtility.commit();
		tableProperty.commit();
		tableAnnotationProperty.commit();
		tableDatatypeProperty.commit();
		tableObjectProperty.commit();
		tableSymmetricProperty.commit();
		informElementsInTempTable(reteGraphUtil.tupleSymmetricProperty, tableSymmetricProperty, new String[] {"id", "graphid"});
		tableTransitiveProperty.commit();
		informElementsInTempTable(reteGraphUtil.tupleTransitiveProperty, tableTransitiveProperty, new String[] {"id", "graphid"});
		tableFunctionalProperty.commit();
		informElementsInTempTable(reteGraphUtil.tupleFunctionalProperty, tableFunctionalProperty, new String[] {"id", "graphid"});
		tableInverseFunctionalProperty.commit();
		informElementsInTempTable(reteGraphUtil.tupleInverseFunctionalProperty, tableInverseFunctionalProperty, new String[] {"id", "graphid"});
		tableInversePropertyOf.commit();
		informElementsInTempTable(reteGraphUtil.tupleInversePropertyOf, tableInversePropertyOf, new String[] {"propertyid1", "propertyid2", "graphid"});
		// Class rows are committed before the restriction informs, which join the class temp table
		// to find the staged classes.
		tableClass.commit();
		// Restriction classes are forwarded through the class temp table joined to their id-keyed
		// tables, since those tables are registered without a temp table.
		informClassesInTempTable(reteGraphUtil.tupleAllValuesFrom, tableAllValuesFrom, new String[] {"id", "propertyid", "targetid", "graphid"});
		informClassesInTempTable(reteGraphUtil.tupleSomeValuesFrom, tableSomeValuesFrom, new String[] {"id", "propertyid", "targetid", "graphid"});
		// hasValue rows are split by target id range, so literal and individual targets reach
		// their own mappings.
		informHasValueLiteral(reteGraphUtil.tupleHasValueLiteral);
		informHasValueIndividual(reteGraphUtil.tupleHasValueIndividual);
		informClassesInTempTable(reteGraphUtil.tupleMinCardinality, tableMinCardinality, new String[] {"id", "propertyid", "cardinality", "graphid"});
		informClassesInTempTable(reteGraphUtil.tupleMaxCardinality, tableMaxCardinality, new String[] {"id", "propertyid", "cardinality", "graphid"});
		informClassesInTempTable(reteGraphUtil.tupleCardinality, tableCardinality, new String[] {"id", "propertyid", "cardinality", "graphid"});
		// Intersection rules are updated before the subproperty and subclass tuples are forwarded.
		informInsersectionClass();
		tableSubPropertyOf.commit();
		informElementsInTempTable(reteGraphUtil.tupleSubPropertyOf, tableSubPropertyOf, new String[] {"subid", "superid", "graphid"});
		tableSubClassOf.commit();
		informElementsInTempTable(reteGraphUtil.tupleSubClassOf, tableSubClassOf, new String[] {"subid", "superid", "graphid"});
		tableDomain.commit();
		informElementsInTempTable(reteGraphUtil.tupleDomain, tableDomain, new String[] {"propertyid", "classid", "graphid"});
		tableRange.commit();
		informElementsInTempTable(reteGraphUtil.tupleRange, tableRange, new String[] {"propertyid", "classid", "graphid"});
		tableSameIndividual.commit();
		informElementsInTempTable(reteGraphUtil.tupleSameIndividual, tableSameIndividual, new String[] {"individualid1", "individualid2", "graphid"});
		tableRelationshipIndividual.commit();
		informElementsInTempTable(reteGraphUtil.tupleRelationshipIndividual, tableRelationshipIndividual, new String[] {"subjectid", "predicateid", "objectid", "graphid"});
		tableRelationshipLiteral.commit();
		informElementsInTempTable(reteGraphUtil.tupleRelationshipLiteral, tableRelationshipLiteral, new String[] {"subjectid", "predicateid", "objectid", "graphid"}); 
		tableTypeOf.commit();
		informElementsInTempTable(reteGraphUtil.tupleTypeOf, tableTypeOf, new String[] {"individualid", "classid", "graphid"});


		// Emptied last, after every table has been committed and forwarded.
		for (AbstractTransactionTable table : tableNameMap.values())
			table.clearTempTable();
	}

	/**
	 * Does not call queryLock() and must run on the thread that called startTransaction(). If
	 * tboxCommit() throws, the lock stays held and isInTransaction stays true until rollback() is
	 * called.
	 */
	public synchronized void commit() throws SQLException, SORException {
		tboxCommit();
		// Graphs created in the transaction are now kept, so they are no longer tracked for
		// deletion.
		graphsCreatedInTransaction.clear();
		isInTransaction = false;
		transactionLock.unlock();
		notifyAll();
	}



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
			// Unlike informAddedElement(), this walks every RETE graph in reteMap; the graphid
			// filter built from gids limits each one to rows of its own input graphs.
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
			// getClassInTempTable() takes graphid and temptag from the class temp table and the
			// other columns from the id-keyed table, so a restriction row reaches a RETE graph
			// only through a staged class row in one of its graphs.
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

		// Each staged intersection class row yields one row per member. Tag 0 adds an intersection
		// rule built from that single member id; tag 1 removes the rule for the intersection id.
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
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(selectStmt.getSQL());
			while (rs.next()) {
				// oper 2 left the tag unfiltered, so both tags arrive here; rows with other tags
				// are ignored.
				short tag = rs.getShort("temptag");
				if (tag == 0)
					reteGraphUtil.addIntersectionRule(rs.getLong("id"),
							new long[] { rs.getLong("memberid") }, rete, conn);
				if (tag == 1)
					reteGraphUtil.removeIntersectionRule(rs.getLong("id"),  rete,
							conn);
			}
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
		// the add and remove queries; the bounds come from ID_RANGE[12], whose order makes literal
		// ids negative.
		SQLExpression whereClause = new SQLExpressionBinary(
				SQLExpressionBinary.AND, new SQLExpressionBinary(
						SQLExpressionBinary.GREATER_OR_EQUAL, tableHasValue.getTable().getColumn("targetid"),
						new SQLExpressionConstant(
								ID_RANGE[12][1] * ID_RANGE[12][2])),
				new SQLExpressionBinary(
						SQLExpressionBinary.LESSER_OR_EQUAL, tableHasValue.getTable().getColumn("targetid"),
						new SQLExpressionConstant(
								ID_RANGE[12][0] * ID_RANGE[12][2])));

		// The same whereClause object is added to both statements of every RETE graph, so its
		// bounds apply to additions and removals alike.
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

	/*
	 * Similar to the above one, for target ids in the individual id range.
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

		// Same shape as the literal filter, using the ID_RANGE[0] bounds; one object is shared by
		// all statements below.
		SQLExpression whereClause = new SQLExpressionBinary(
				SQLExpressionBinary.AND, new SQLExpressionBinary(
						SQLExpressionBinary.GREATER_OR_EQUAL, tableHasValue.getTable().getColumn("targetid"),
						new SQLExpressionConstant(
								ID_RANGE[0][0])),
				new SQLExpressionBinary(
						SQLExpressionBinary.LESSER_OR_EQUAL, tableHasValue.getTable().getColumn("targetid"),
						new SQLExpressionConstant(
								ID_RANGE[0][1])));

		// These bounds come straight from ID_RANGE[0] without the factor used for the literal
		// filter.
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
		Table tempTable = table.getTempTable();
		stmt.addFrom(tempTable);
		// add to select result with the columns set in columns[];
		for (int i = 0; i < columns.length; i++) {
			stmt.addResult(tempTable.getColumn(columns[i]));
		}

		// oper 0 keeps staged additions, 1 staged removals, and any other value keeps both.
		switch (oper) {
		case 0:
			stmt.addWhere(new SQLExpressionBinary(
					SQLExpressionBinary.EQUAL, tempTable.getColumn("temptag"),
					new SQLExpressionConstant(0)));
			break;
		case 1:
			stmt.addWhere(new SQLExpressionBinary(
					SQLExpressionBinary.EQUAL, tempTable.getColumn("temptag"),
					new SQLExpressionConstant(1)));

			break;
		default:
		}

		// create the graphid static condition for given graph ids.
		SQLExpression whereClause = null;
		// Example: graphIDs {3, 7} builds graphid = 7 OR graphid = 3; an empty array adds no graph
		// filter, so every staged row is selected.
		for (int g = 0; g < graphIDs.length; g++) {
			// create filter condition for graphid=x
			SQLExpression expr = new SQLExpressionBinary(
					SQLExpressionBinary.EQUAL, tempTable.getColumn("graphid"),
					new SQLExpressionConstant(graphIDs[g]));
			// add filter for each column with the logic or relation for each x,
			// e.g. graphid=x or graphid=y
			if (whereClause == null) {
				whereClause = expr;
			} else {
				whereClause = new SQLExpressionBinary(
						SQLExpressionBinary.OR, expr, whereClause);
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
		// Joins the class temp table with the kind's main table on id, so only restrictions whose
		// class row was staged in this transaction are selected.
		Table tempClassTable = tableClass.getTempTable();
		Table oriTable = table.getTable();
		stmt.addFrom(tempClassTable);
		stmt.addFrom(oriTable);

		stmt.addWhere(new SQLExpressionBinary(
				SQLExpressionBinary.EQUAL, tempClassTable.getColumn("id"),
				oriTable.getColumn("id")));

		// add to select result with the columns set in columns[];
		for (int i = 0; i < columns.length; i++) {
			// graphid and temptag exist only on the class temp table, so those two columns are
			// read from there; every other column comes from the original table.
			if (columns[i].equals("graphid") || columns[i].equals("temptag")) {
				stmt.addResult(tempClassTable.getColumn(columns[i]));
			} else
				stmt.addResult(oriTable.getColumn(columns[i]));
		}

		switch (oper) {
		case 0:
			stmt.addWhere(new SQLExpressionBinary(
					SQLExpressionBinary.EQUAL, tempClassTable.getColumn("temptag"),
					new SQLExpressionConstant(0)));
			break;
		case 1:
			stmt.addWhere(new SQLExpressionBinary(
					SQLExpressionBinary.EQUAL, tempClassTable.getColumn("temptag"),
					new SQLExpressionConstant(1)));

			break;
		default:
		}

		// create the graphid static condition for given graph ids.
		SQLExpression whereClause = null;
		for (int g = 0; g < graphIDs.length; g++) {
			// create filter condition for graphid=x
			SQLExpression expr = new SQLExpressionBinary(
					SQLExpressionBinary.EQUAL, tempClassTable.getColumn("graphid"),
					new SQLExpressionConstant(graphIDs[g]));
			// add filter for each column with the logic or relation for each x,
			// e.g. graphid=x or graphid=y
			if (whereClause == null) {
				whereClause = expr;
			} else {
				whereClause = new SQLExpressionBinary(
						SQLExpressionBinary.OR, expr, whereClause);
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
		// Joins staged class rows with the uri table, so only staged classes whose id also has a
		// uri row appear, with their URI and graph id.
		AbstractTableSingle classTable = tableClass.getTempTable();
		// the where clause with top priority is temptag
		selectStmt.addWhere(
			new SQLExpressionBinary(	SQLExpressionBinary.EQUAL, 
				classTable.getColumn("temptag"),
				new SQLExpressionConstant(op)));
		Table uriTable = tableURI.getTable();
		selectStmt.addResult(uriTable.getColumn("uri"));
		selectStmt.addResult(classTable.getColumn("graphid"));
		selectStmt.addFrom(classTable);
		selectStmt.addFrom(uriTable);
		 selectStmt.addWhere(new SQLExpressionBinary(
					SQLExpressionBinary.EQUAL, uriTable.getColumn("id"),
					classTable.getColumn("id")));
		return selectStmt;
	}

	/**
	 * Return the URIs and graph ids used by rolled back Individuals.
	 */
	private synchronized SelectStatementBasic rollbackIndividual(short op) {
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		// Same join for staged individual rows, giving URI and graph id for the individual cache.
		AbstractTableSingle indTable = tableIndividual.getTempTable();
		selectStmt.addWhere(	new SQLExpressionBinary(
					SQLExpressionBinary.EQUAL, 
					indTable.getColumn("temptag"),
					new SQLExpressionConstant(op)));
		Table uriTable = tableURI.getTable();		
		selectStmt.addResult(uriTable.getColumn("uri"));
		selectStmt.addResult(indTable.getColumn("graphid"));
		selectStmt.addFrom(indTable);
		selectStmt.addFrom(uriTable);		
		selectStmt.addWhere(
				new SQLExpressionBinary(
					SQLExpressionBinary.EQUAL, uriTable.getColumn("id"), 
					indTable.getColumn("id")));
			return selectStmt;
	}

	/**
	 * Return the lexicals, languages and datatype ids of rolled back Literals.
	 */
	private synchronized SelectStatementBasic rollbackLiteral(short op) {
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		// Literals have no graph, so only lexical, language and datatype id are selected, enough
		// to rebuild the literal cache key.
		Table litTable = tableLiteral.getTempTable();
		selectStmt.addResult(litTable.getColumn("lexical"));
		selectStmt.addResult(litTable.getColumn("lang"));
		selectStmt.addResult(litTable.getColumn("datatypeid"));
		selectStmt.addFrom(litTable);
		selectStmt.addWhere(
				new SQLExpressionBinary(
					SQLExpressionBinary.EQUAL, litTable.getColumn("temptag"),
					new SQLExpressionConstant(op)));
		return selectStmt;
	}

	/**
	 * Return the ids, URIs and graph ids used by rolled back Properties.
	 */
	private synchronized SelectStatementBasic rollbackProperty(short op) {
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		// Selects the property id as well, because both the URI cache and the id cache need
		// repair.
		AbstractTableSingle propertyTable = tableProperty.getTempTable();
		selectStmt.addWhere(
				new SQLExpressionBinary(
					SQLExpressionBinary.EQUAL, propertyTable.getColumn("temptag"),
					new SQLExpressionConstant(op)));
		Table uriTable = tableURI.getTable();		
		selectStmt.addResult(propertyTable.getColumn("id"));	
		selectStmt.addResult(uriTable.getColumn("uri"));
		selectStmt.addResult(propertyTable.getColumn("graphid"));
		selectStmt.addFrom(propertyTable);
		selectStmt.addFrom(uriTable);		
		selectStmt.addWhere(
				new SQLExpressionBinary(SQLExpressionBinary.EQUAL, uriTable
						.getColumn("id"), propertyTable.getColumn("id")));
				return selectStmt;
	}

	/**
	 * Return the URIs and graph ids used by rolled back Ontology objects;
	 */
	private synchronized SelectStatementBasic rollbackOntology(short op) {
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		// Same join for staged ontology rows, giving URI and graph id.
		AbstractTableSingle ontologyTable = tableOntology.getTempTable();
		selectStmt.addWhere(
				new SQLExpressionBinary(
					SQLExpressionBinary.EQUAL, ontologyTable.getColumn("temptag"),
					new SQLExpressionConstant(op)));
		Table uriTable = tableURI.getTable();		
		selectStmt.addResult(uriTable.getColumn("uri"));
		selectStmt.addResult(ontologyTable.getColumn("graphid"));
		selectStmt.addFrom(ontologyTable);
		selectStmt.addFrom(uriTable);		
		selectStmt.addWhere(
				new SQLExpressionBinary(
					SQLExpressionBinary.EQUAL, uriTable.getColumn("id"),
					ontologyTable.getColumn("id")));
		return selectStmt;
	}

	/**
	 * Return the IDs and Graph IDs used by rolled back Concept objects;
	 */
	private synchronized SelectStatementBasic rollbackConcept(short op) {
		SelectStatementBasic selectStmt = new SelectStatementBasic();
		// Every staged class row, primitive or not, with id and graph for the concept id cache.
		Table classTable = tableClass.getTempTable();
		selectStmt.addResult(classTable.getColumn("id"));
		selectStmt.addResult(classTable.getColumn("graphid"));
		selectStmt.addFrom(classTable);
		selectStmt.addWhere(	new SQLExpressionBinary(	SQLExpressionBinary.EQUAL, 
				classTable.getColumn("temptag"), 
				new SQLExpressionConstant(op)));
		return selectStmt;
	}

	/**
	 * Outside concurrency mode the caches are repaired first: for rows tagged 0 (added here)
	 * entries are evicted; for rows tagged 1 (deleted here) the element is looked up and cached
	 * again, or the cache is marked incomplete when the lookup finds nothing. Then graph rows
	 * created in the transaction are deleted, every table is rolled back and the lock released. It
	 * must run on the transaction's thread.
	 */
	public synchronized void rollback() throws SQLException, SORException {
		// temp table rollback only in normal mode
		if (!Config.getConcurrencyMode()) {
			// In batch mode duplicates are cleared from the temp tables before they are read
			// below.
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
			// Skipped when the table keeps no temp table.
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
				// Elements deleted in the transaction are looked up again and put back in the
				// cache.
				while (rs.next()) {
					uri = rs.getString("uri");
					gid = rs.getLong("graphid");
					graph = selectGraph(gid);
					uriAndGraph = new URIAndGraph(uri, gid);
					// An entry still cached is left alone.
					if (cacheURIAndGraphToPrimitiveClass.get(uriAndGraph) == null) {
						clazz = checkPrimitiveClass(uri, graph, null);
						// setComplete(false) keeps a later miss in this cache from being read as
						// "does not exist" without a database query.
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
			// Same repair for individuals, keyed by URI and graph.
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
			// Same repair for literals; the datatype is looked up by id to rebuild the key.
			if (tableLiteral.hasTempTable
					&& tableLiteral.getTempTable() != null) {
				rs = stmt.executeQuery(rollbackLiteral((short) 0).getSQL());
				while (rs.next()) {
					lexical = rs.getString("lexical");
					language = rs.getString("lang");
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
			// Property rows repair both the URI cache and the id cache from one lookup.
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
			// Same repair for ontologies, keyed by URI and graph.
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
			// The concept id cache is repaired last, using selectConcept(), which can rebuild any
			// class kind.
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

		// A graph created in this transaction loses its seed rows below, so its row goes too.
		for (Graph g : graphsCreatedInTransaction) {
			// Deleted with a prepared statement on the main graph table, because graph rows have
			// no temp table; the graph cache entry goes too.
			PreparedStatement ps = conn.prepareStatement("DELETE FROM " + tableGraph.getTable().getName() + " WHERE id = ?");
			ps.setLong(1, g.getID());
			ps.executeUpdate();
			ps.close();
			cacheGraphNameToGraph.remove(g.getUri());
		}
		graphsCreatedInTransaction.clear();
		// Every table undoes its staged changes, after the caches have been repaired from them.
		for (AbstractTransactionTable table : tableNameMap.values()) {
			table.rollback();
		}
		// The flag is cleared before unlocking, so waiting threads wake to a DAO that is out of
		// transaction mode.
		isInTransaction = false;
		transactionLock.unlock();
		notifyAll();
	}



	public synchronized void runStats(final String name) {

		queryLock();

		// Resolves the name through tableNameMap and forwards physical tables to runStats(Table);
		// a null or non-Table result is only logged.
		final CreatableTable table = getTableByName(name).getTable();

		if (table == null) {

			logger.warn("Table with name " + name + " is not found");
			return;
		}

		if (!(table instanceof Table)) {

			logger.warn(name + " is not a physical table.");
			return;
		}

		// Try to run stats on this table
		runStats((Table) table);
	}

	/**
	 * Errors are logged and swallowed, and the statement is closed on both paths.
	 */
	public synchronized void runStats(final Table table) {

		queryLock();

		// Statistics are only gathered for database types 5 (ADMIN_CMD) and 3 (DBMS_STATS)
		if ((Config.getDatabaseType() != 5)
				&& (Config.getDatabaseType() != 3)) {
			return;
		}

		Statement stmt = null;
		try {

			stmt = conn.createStatement();

			if (Config.getDatabaseType() == 5) {

				stmt
						.execute("CALL ADMIN_CMD('RUNSTATS ON TABLE "
								+ Config.getUser()
								+ "."
								+ table.getName()
								+ " ON ALL COLUMNS "
								+ "WITH DISTRIBUTION ON ALL COLUMNS "
								+ "AND SAMPLED DETAILED INDEXES ALL ALLOW WRITE ACCESS')");
			} else {

				stmt
						.execute("CALL DBMS_STATS.SET_PARAM('METHOD_OPT', 'FOR ALL COLUMNS SIZE AUTO')");
				stmt
						.execute("CALL DBMS_STATS.GATHER_TABLE_STATS('"
								+ Config.getUser() + "', '" + table.getName()
								+ "')");
			}

			stmt.close();

		} catch (final SQLException e) {

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (final SQLException e1) {
				logger.error("Cannot close statement.");
			}

			logger.warn("Error when executing RUNSTATS.");
		}
	}

	/**
	 * Runs statistics over tables.getTableList(true). For types 5 and 3 updateCount is cleared at
	 * the end, even when a statement failed; other types return early and keep it.
	 */
	public synchronized void runStatsOnAllTables() {

		queryLock();

		// Statistics are only gathered for database types 5 (ADMIN_CMD) and 3 (DBMS_STATS)
		// if: If the table is a crud-latch table, we will not execute runstats
		// on that table in concurrency mode
		if ((Config.getDatabaseType() != 5)
				&& (Config.getDatabaseType() != 3)) {
			return;
		}

		Statement stmt = null;
		final long time = System.currentTimeMillis();

		try {

			stmt = conn.createStatement();

			if (Config.getDatabaseType() == 5) {

				// Latch tables are skipped only in the type 5 branch; the DBMS_STATS branch below
				// processes every table.
				for (final Iterator iterator = tables.getTableList(true)
						.iterator(); iterator.hasNext();) {

					final Table table = (Table) iterator.next();

					if (Config.getConcurrencyMode()
							&& table.getName().startsWith("latch")) {
						continue;
					}

					// get table name & do run stats on it
					stmt
							.execute("CALL ADMIN_CMD('RUNSTATS ON TABLE "
									+ Config.getUser()
									+ "."
									+ table.getName()
									+ " ON ALL COLUMNS WITH DISTRIBUTION ON ALL COLUMNS "
									+ "AND SAMPLED DETAILED INDEXES ALL "
									+ "ALLOW WRITE ACCESS')");
				}
			} else {

				stmt
						.execute("CALL DBMS_STATS.SET_PARAM('METHOD_OPT', 'FOR ALL COLUMNS SIZE AUTO')");

				for (final Iterator iterator = tables.getTableList(true)
						.iterator(); iterator.hasNext();) {

					final Table table = (Table) iterator.next();

					stmt
							.execute("CALL DBMS_STATS.GATHER_TABLE_STATS('"
									+ Config.getUser() + "', '"
									+ table.getName() + "')");
				}
			}

			stmt.close();

			logger.info("RUNSTATS on all tables finished in "
					+ ((System.currentTimeMillis() - time) / 1000.0) + "secs.");

		} catch (final SQLException e) {

			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (final SQLException e1) {
				logger.error("Cannot close statement.", e1);
			}

			logger.warn("Error when executing RUNSTATS.", e);
		}

		// We need to clear the update count.
		clearUpdateCount();
	}

	// ////////////////////////////////////////////////////////////
	// Methods for counting update number

	public synchronized int getUpdateCount() {

		// Counts calls that changed a row since the last clear; runStatsOnAllTables() resets it.
		queryLock();

		return updateCount;
	}

	public synchronized void clearUpdateCount() {

		queryLock();

		updateCount = 0;
	}

	// ////////////////////////////////////////////////////////////
	// Methods for auto commit
	// ////////////////////////////////////////////////////////////
	public synchronized boolean getAutoCommit() throws SQLException {

		queryLock();

		return conn.getAutoCommit();
	}

	public synchronized void setAutoCommit(final boolean flag)
			throws SQLException {

		queryLock();

		// Under WAS the autocommit setting is left untouched.
		if (!Config.isWAS()) {

			conn.setAutoCommit(flag);
		}
	}

	// ////////////////////////////////////////////////////////////
	// Methods for batch mode
	// ////////////////////////////////////////////////////////////


	public synchronized void setBatchMode(final boolean isBatch) {

		queryLock();

		// Read by rollback(), which then clears duplicates from the temp tables first.
		this.isBatch = isBatch;
	}

	public synchronized boolean getBatchMode() {

		queryLock();

		return isBatch;
	}

	// ////////////////////////////////////////////////////////////
	// Methods for roll back & commit
	// ////////////////////////////////////////////////////////////
	public synchronized void dbRollBack() throws SQLException {

		// Acts on the JDBC connection and is separate from the temp-table rollback(); under WAS
		// nothing happens.
		queryLock();

		if (!Config.isWAS()) {

			conn.rollback();
		}
	}

	/**
	 * Commits the JDBC connection outside WAS; the temp-table commit() is separate.
	 */
	public synchronized void dbCommit() throws SQLException {

		queryLock();

		if (!Config.isWAS()) {

			conn.commit();
		}

	}

	// ////////////////////////////////////////////////////////////
	// Methods for rule
	// ////////////////////////////////////////////////////////////

	/**
	 * Insert the rule into datastore. If the rule with same uri has existed, an
	 * exception will be thrown.
	 *
	 * @param uri
	 * @param rule
	 * @return
	 * @throws Exception
	 */
	public synchronized boolean createRule(final String uri, final String rule)
			throws Exception {

		// Rules of 1950 characters or more are refused, matching the rcontent column width.
		queryLock();

		if (rule.length() >= 1950) {
			throw new SORException(
					"serialized rule is larger than system permitted length");
		}

		boolean added = false;

		// The URI row is created before the duplicate check, so a refused duplicate still leaves
		// its id.
		final long id = createURI(uri);

		final Rule r = selectRule(uri);

		if (r != null) {
			throw new SORException("Rule has existed!");
		}

		added = tableRule.insertTuple(new ParameterPair("id", id),
				new ParameterPair("rcontent", rule));
		// Counted even when the insert reported no new row.
		updateCount++;

		return added;
	}

	/**
	 * Remove the rule from system. There should be no rule set that uses this
	 * rule.
	 *
	 * @param uri
	 * @return
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized boolean deleteRule(final String uri)
			throws SQLException, SORException {

		// The id comes from createURI() even for an unknown rule. A rule referenced by any rule
		// set is refused with an exception; otherwise returns whether a rule row was deleted.
		queryLock();

		int removed = 0;

		final long id = createURI(uri);

		final Statement stmt = conn.createStatement();

		/*
		 * Database request
		 *
		 * SELECT id FROM RULESET WHERE memberid = $id;
		 *
		 * anything has been returned, which means at least one ruleset has
		 * delivered this rule, then throws an exception
		 */
		final SelectStatementBasic selectStmt = new SelectStatementBasic();
		selectStmt.addFrom(tableRuleset.getTable());
		selectStmt.addResult(tableRuleset.getTable().getColumn("id"));
		selectStmt.addWhere(new SQLExpressionBinary(
				SQLExpressionBinary.EQUAL, tableRuleset
						.getTable().getColumn("memberid"),
				new SQLExpressionConstant(id)));
		final ResultSet rs = stmt.executeQuery(selectStmt.getSQL());

		// Any row means at least one rule set uses the rule, so nothing is deleted.
		if (rs.next()) {

			stmt.close();
			rs.close();
			throw new SORException(
					"The rule ["
							+ uri
							+ "] is inferenced"
							+ " by some rule set and please remove "
							+ "all those rule sets before deleting the rule!");
		}

		/*
		 * Database request
		 *
		 * DELETE FROM RULE WHERE id = $id;
		 *
		 * delete the rule from database
		 */
		final DeleteStatement deleteStmt = new DeleteStatement(tableRule
				.getTable());
		deleteStmt.addWhere(new SQLExpressionBinary(
				SQLExpressionBinary.EQUAL, tableRule.getTable()
						.getColumn("id"), new SQLExpressionConstant(id)));
		removed = stmt.executeUpdate(deleteStmt.getSQL());

		stmt.close();
		rs.close();

		if (removed != 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public synchronized Rule selectRule(final String uri) throws Exception {

		queryLock();

		return super.selectRule(uri);
	}

	@Override
	public synchronized String[] selectRule() throws Exception {

		queryLock();

		return super.selectRule();
	}

	// ////////////////////////////////////////////////////////////
	// Methods for rule set
	// ////////////////////////////////////////////////////////////

	/**
	 * Create a new rule set with a specific uri. If the rule set has existed,
	 * an exception will be thrown. (e.g. RDFS)
	 *
	 * @param uri
	 * @param ruleURIs
	 * @return
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized boolean createRuleSet(final String uri,
			final String... ruleURIs) throws SQLException, SORException {

		// An existing rule set throws, and every listed rule must exist. With an empty rule list
		// nothing is inserted and the result is true.
		queryLock();

		/*
		 * create rule set
		 */
		final long id = createURI(uri);

		final RuleSet ruleSet = selectRuleSet(uri);

		if (ruleSet != null) {
			throw new SORException("Rule set has existed!");
		} else { // assume the rule set has not existed in the system, OR that
					// the rule set can be created
			if (checkRuleValidation(ruleURIs)) { // check whether the rule
													// exists
				// Insert the ruleset into database.
				return insertRuleToRuleSet(id, ruleURIs);
			} else {
				throw new SORException("Some rule does not exist");
			}
		}
	}

	/**
	 * Check whether the rules use in rule set exist or not.
	 *
	 * @param ruleURIs
	 * @return
	 * @throws SORException
	 */
	private synchronized boolean checkRuleValidation(final String... ruleURIs)
			throws SORException {

		// A rule URI that is unknown leads to false, which callers turn into SORException.
		queryLock();

		try {

			// An exception thrown by selectRule or a missing rule makes this false. An empty
			// array always passes.
			final int size = ruleURIs.length;
			for (int i = 0; i < size; i++) {
				if (selectRule(ruleURIs[i]) == null) {
					return false;
				}
			}

			return true;

		} catch (final Exception e) {
			return false;
		}
	}

	@Override
	public synchronized RuleSet selectRuleSet(final String uri)
			throws SQLException, SORException {

		queryLock();

		return super.selectRuleSet(uri);
	}

	/**
	 * Get all the uri of rule sets
	 *
	 * @return
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized String[] selectRuleSet() throws SQLException,
			SORException {

		// Distinct rule set ids are mapped back to URIs through selectURI().
		queryLock();

		long id = 0;

		final ArrayList<String> list = new ArrayList<String>();

		final Statement stmt = conn.createStatement();

		/*
		 * Database request
		 *
		 * SELECT DISTINCT id FROM RULESET
		 *
		 * SELECT DISTINCT rule set ids
		 */
		final SelectStatementBasic selectStmt = new SelectStatementBasic();
		selectStmt.addFrom(tableRuleset.getTable());
		selectStmt.addResult(tableRuleset.getTable().getColumn("id"));
		selectStmt.setDistinct(true);

		final ResultSet rs = stmt.executeQuery(selectStmt.getSQL());

		/*
		 * get rule set uri
		 */
		while (rs.next()) {

			id = rs.getLong("id");
			list.add(selectURI(id));
		}

		rs.close();
		final String[] result = new String[list.size()];

		return list.toArray(result);
	}

	/**
	 * Remove a rule set from system. The related inference result must be
	 * deleted before removing a rule set.
	 *
	 * @param uri
	 * @return
	 * @throws SQLException
	 * @throws SORException
	 */
	public synchronized boolean deleteRuleSet(final String uri)
			throws SQLException, SORException {

		// Calls the single-String removeAllRuleIndex(), which removes every index using this rule
		// set and throws when the rule set is unknown or reasoning is off, so this also fails
		// without reasoning.
		queryLock();

		removeAllRuleIndex(uri);

		final long id = createURI(uri);

		// Deletes every member row of the rule set, after its rule indexes are gone.
		final Statement stmt = conn.createStatement();

		/*
		 * Database request
		 *
		 * DELETE FROM RULESET WHERE id = $id;
		 *
		 * delete rule set from datastore
		 */
		final DeleteStatement deleteStmt = new DeleteStatement(tableRuleset
				.getTable());
		deleteStmt.addWhere(new SQLExpressionBinary(
				SQLExpressionBinary.EQUAL, tableRuleset
						.getTable().getColumn("id"), new SQLExpressionConstant(
						id)));
		final int removed = stmt.executeUpdate(deleteStmt.getSQL());

		stmt.close();

		if (removed != 0) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Add one or more rules into a rule set.
	 *
	 * @param uri
	 * @param ruleURIs
	 * @return
	 * @throws Exception
	 */
	public synchronized boolean addRuleToRuleSet(final String uri,
			final String... ruleURIs) throws Exception {

		// After inserting member rows, when reasoning is on, every graph set indexed with this
		// rule set gets the new rules added to its RETE graph, then statistics are refreshed.
		// Without reasoning it returns true without touching RETE graphs.
		queryLock();

		boolean added = false;

		final long id = createURI(uri); // rule set id

		/*
		 * SELECT * FROM ruleset WHERE id = $id;
		 */
		final RuleSet ruleSet = selectRuleSet(uri);

		if (ruleSet == null) {
			throw new SORException("Rule set does not exist!");
		} else {
			if (checkRuleValidation(ruleURIs)) {
				// Insert one or more rules
				added = insertRuleToRuleSet(id, ruleURIs);

				if (!Config.withReasoning()) {
					return true;
				}

				final Statement stmt = conn.createStatement();
				final ResultSet rs = stmt.executeQuery(listGraphsWithRuleset(
						uri).getSQL());

				// It is not necessary to remove the inference result with GID3
				while (rs.next()) {
					final long gid = rs.getLong("gsetid");
					final String[] graphURIs = getGraphURIs(selectURI(gid));
					// Open the rete memory
					final ReteGraph rete = getReteGraph(graphURIs);
					// getReteGraph() returns null when the graph set's RETE graph is not loaded in
					// this instance.
					addProductionRule(rete, uri, ruleURIs);
				}

				stmt.close();
				rs.close();

				runStatsOnAllTables();

				return added;
			} else {
				throw new SORException("Some rule does not exist");
			}
		}
	}

	/**
	 * Member ids come from createURI() on each rule URI.
	 */
	private synchronized boolean insertRuleToRuleSet(final long id,
			final String... ruleURIs) throws SQLException, SORException {
		queryLock();

		/*
		 * Database request
		 *
		 * INSERT INTO RULESET VALUES ($id, $memberid)
		 *
		 * insert one tuple into database
		 */
		boolean added = true;
		final int size = ruleURIs.length;
		for (int i = 0; i < size; i++) {
			// Once an insert returns false, && skips the insertTuple() calls for the remaining
			// rules and the result stays false.
			added = added
					&& tableRuleset.insertTuple(new ParameterPair("id", id),
							new ParameterPair("memberid",
									createURI(ruleURIs[i])));
		}

		return added;
	}

	/**
	 * Remove several rules from rule set.
	 *
	 * @param uri
	 * @param ruleURIs
	 * @return
	 * @throws Exception
	 */
	public synchronized boolean removeRuleFromRuleSet(final String uri,
			final String... ruleURIs) throws Exception {

		// Unknown rule sets and unknown rules throw. Each listed rule's member row is deleted,
		// then, with reasoning on, each indexed graph set's RETE graph loses those rules;
		// statistics are refreshed afterwards.
		queryLock();

		final long id = createURI(uri); // rule set id

		final RuleSet ruleSet = selectRuleSet(uri);

		if (ruleSet == null) {
			throw new SORException("Rule set does not exist!");
		} else {

			boolean cond1 = true;

			if (checkRuleValidation(ruleURIs)) {

				final int size = ruleURIs.length;
				final Statement stmt = conn.createStatement();

				/*
				 * Database request
				 *
				 * DELETE FROM ruleset WHERE id = $id and memberid = $memberid;
				 */
				DeleteStatement deleteStmt = null;

				// For each ruleURI, delete one tuple from datastore
				for (int i = 0; i < size; i++) {

					deleteStmt = new DeleteStatement(tableRuleset.getTable());
					deleteStmt.addWhere(new SQLExpressionBinary(
							SQLExpressionBinary.EQUAL,
							tableRuleset.getTable().getColumn("id"),
							new SQLExpressionConstant(id)));
					deleteStmt.addWhere(new SQLExpressionBinary(
							SQLExpressionBinary.EQUAL,
							tableRuleset.getTable().getColumn("memberid"),
							new SQLExpressionConstant(createURI(ruleURIs[i]))));

					// Every delete runs; once one delete removes no row, cond1 stays false.
					cond1 = (stmt.executeUpdate(deleteStmt.getSQL()) != 0) && cond1;

				}

				// Without reasoning the result is true even if some delete removed no row.
				if (!Config.withReasoning()) {
					return true;
				}

				boolean cond2 = true;

				final ResultSet rs = stmt.executeQuery(listGraphsWithRuleset(
						uri).getSQL());

				while (rs.next()) {
					final long gid = rs.getLong("gsetid");
					final String[] graphURIs = getGraphURIs(selectURI(gid));
					// Delete the tuples which contain this rule
					final ReteGraph rete = getReteGraph(graphURIs);
					// cond2 is overwritten on each row, so it reflects only the last graph set.
					cond2 = deleteInferenceResultWithGID3(rete, uri, ruleURIs);
				}

				stmt.close();
				rs.close();

				runStatsOnAllTables();

				// cond1 covers the table deletes and cond2 the RETE removals.
				if (cond1 && cond2) {

					return true;

				} else {

					return false;

				}
			} else {
				throw new SORException("Some rule does not exist");
			}
		}
	}

	/**
	 * @param graphID
	 * @param rulesetID
	 * @param gid1
	 * @param gid2
	 * @param gid3
	 * @throws SQLException
	 * @throws SORException
	 */
	private synchronized void addInferenceResult(final String graphID,
			final long rulesetID, final long gid1, final long gid2,
			final Long gid3) throws SQLException, SORException {

		// graphID is the graph set string; its URI id becomes gsetid. A null gid3 writes a null
		// column, as for indexes without a rule set.
		queryLock();

		/*
		 * Database request
		 *
		 * INSERT INTO inferenceResult VALUES ($gsetid, $rsetid, $gid1, $gid2, $gid3)
		 */
		tableInferenceResult.insertTuple(new ParameterPair("gsetid",
				createURI(graphID)), new ParameterPair("rsetid", rulesetID),
				new ParameterPair("gid1", gid1), new ParameterPair("gid2", gid2),
				(gid3 == null) ? new ParameterPair("gid3") : new ParameterPair(
						"gid3", gid3.longValue()));
	}

	/**
	 * @param graphID
	 * @param rulesetID
	 * @throws SQLException
	 * @throws SORException
	 */
	private synchronized void deleteInferenceResult(final String graphID,
			final long rulesetID) throws SQLException, SORException {

		// Deletes only the record for this exact graph set and rule set pair.
		queryLock();

		final Statement stmt = conn.createStatement();
		final Table inferenceTable = tableInferenceResult.getTable();

		/*
		 * Database request
		 *
		 * DELETE FROM inferenceResult WHERE gsetid = $gsetid and rsetid =
		 * $rsetid
		 */
		final DeleteStatement stmt0 = new DeleteStatement(inferenceTable);
		stmt0.addWhere(new SQLExpressionBinary(
				SQLExpressionBinary.EQUAL, inferenceTable
						.getColumn("gsetid"), new SQLExpressionConstant(
						createURI(graphID))));
		stmt0.addWhere(new SQLExpressionBinary(
				SQLExpressionBinary.EQUAL, inferenceTable
						.getColumn("rsetid"), new SQLExpressionConstant(
						rulesetID)));

		stmt.execute(stmt0.getSQL());

		stmt.close();
	}

	@Override
	public synchronized Graph[] selectInferenceResult(final Graph[] graphs)
			throws SQLException {

		queryLock();

		return super.selectInferenceResult(graphs);
	}

	@Override
	protected synchronized String getGraphsetURI(final Graph[] graphs) {

		// Sorts the caller's array in place with GraphComparator, then joins the ids with commas:
		// graphs with ids 3 and 7, in that order after sorting, give "3,7". Sorting makes the
		// string independent of the order the graphs were passed in.
		queryLock();

		Arrays.sort(graphs, new GraphComparator());

		final StringBuffer id = new StringBuffer();

		final int size = graphs.length;
		for (int i = 0; i < size; i++) {
			if (i == (size - 1)) {
				id.append(graphs[i].getID());
			} else {
				id.append(graphs[i].getID() + ",");
			}
		}

		return id.toString();
	}

	private synchronized String getGraphsetURI(final String... graphURIs)
			throws SORException {

		queryLock();

		return getGraphsetURI(getGraphs(graphURIs));
	}

	private synchronized Graph[] getGraphs(final String... graphURIs)
			throws SORException {

		// createGraph() is used, so unknown graph URIs are created as a side effect.
		queryLock();

		final int size = graphURIs.length;
		final Graph[] graphSet = new Graph[size];
		try {
			for (int i = 0; i < size; i++) {
				graphSet[i] = createGraph(graphURIs[i]);
			}
		} catch (final SQLException e) {
			throw new SORException("fail to create named graph", e);
		}

		return graphSet;
	}

	private synchronized long[] getGraphIDs(final String... graphURIs)
			throws SORException {

		queryLock();

		final int size = graphURIs.length;
		final long[] ids = new long[size];
		final Graph[] graphs = getGraphs(graphURIs);

		for (int i = 0; i < size; i++) {
			ids[i] = graphs[i].getID();
		}

		return ids;
	}

	private synchronized String[] getGraphURIs(String graphs)
			throws NumberFormatException, SQLException {
		// Turns a graph set string back into graph URIs. If a gid prefix occurs, text before its
		// first occurrence is dropped; the rest is split on commas and each part parsed as a graph
		// id. Example: "3,7" gives selectURI(3) and selectURI(7). A part that is not a number
		// throws NumberFormatException.
		queryLock();
		if (graphs.indexOf("http://gid1.example#") != -1) {
			graphs = graphs.substring(
					graphs.indexOf("http://gid1.example#"), graphs.length());
		} else if (graphs.indexOf("http://gid2.example#") != -1) {
			graphs = graphs.substring(
					graphs.indexOf("http://gid2.example#"), graphs.length());
		} else if (graphs.indexOf("http://gid3.example#") != -1) {
			graphs = graphs.substring(
					graphs.indexOf("http://gid3.example#"), graphs.length());
		}
		final String[] set = graphs.split(",");
		final int size = set.length;
		final String[] graphURIs = new String[size];
		for (int i = 0; i < size; i++) {
			graphURIs[i] = selectURI(Long.parseLong(set[i]));
		}
		return graphURIs;
	}

	protected synchronized long getGID1(final String... graphURIs)
			throws SORException {

		queryLock();

		try {

			final String uri = "http://gid1.example#"
					+ getGraphsetURI(graphURIs);

			createGraph(uri);

			return createURI(uri);

		} catch (final SQLException e) {

			throw new SORException("fail to create gid1", e);
		}
	}

	protected synchronized long getGID2(final String... graphURIs)
			throws SORException {

		// Same as getGID1() with the gid2 prefix, giving the second-level output graph of the set.
		queryLock();

		try {

			final String uri = "http://gid2.example#"
					+ getGraphsetURI(graphURIs);

			createGraph(uri);

			return createURI(uri);

		} catch (final SQLException e) {

			throw new SORException("fail to create gid2", e);
		}
	}

	protected synchronized long getGID3(final String rulesetURI,
			final String... graphURIs) throws SORException {

		queryLock();

		try {

			final String uri = "http://gid3.example#"
					+ getGraphsetURI(graphURIs) + "_" + createURI(rulesetURI);

			createGraph(uri);

			return createURI(uri);

		} catch (final SQLException e) {

			throw new SORException("fail to create gid3", e);
		}
	}

	protected synchronized void doTBoxInference(final String... graphURIs)
			throws SORException, SQLException {

		// The engine receives the store name, the graph URIs and the URI of the gid1 graph, runs
		// once and is cleared.
		queryLock();

		tboxEngine = Config.getTBoxEngine();

		tboxEngine.initialize(kbName, graphURIs, selectURI(getGID1(graphURIs)),
				false);

		tboxEngine.doTBoxInference();

		tboxEngine.clear();

	}

	public synchronized ReteGraph getReteGraph(final String... graphURIs)
			throws SORException {

		// Computing the key calls getGID1(), which creates the gid1 graph when missing; the RETE
		// graph itself is only looked up and may be null.
		queryLock();

		final String prefix = "Rete_" + getGID1(graphURIs);

		return reteMap.get(prefix);
	}

	/**
	 * Checks whether the inference result table holds a record for the graph
	 * set and the rule set.
	 *
	 * @param graphID
	 * @param rulesetID
	 * @return true if the rule index exists; otherwise, false.
	 * @throws SQLException
	 * @throws SORException
	 */
	private synchronized boolean isRuleIndexExisted(final String graphID,
			final Long rulesetID) throws SQLException, SORException {

		// gsetid comes from createURI(graphID), so an unknown graph set string gains a uri row
		// before the lookup.
		queryLock();

		final Statement stmt = conn.createStatement();
		final Table inferenceTable = tableInferenceResult.getTable();

		/*
		 * Database request
		 *
		 * SELECT gsetid, rsetid FROM inferenceResult WHERE gsetid = $gsetid and
		 * rsetid = $rsetid;
		 */
		final SelectStatementBasic selectStmt = new SelectStatementBasic();
		selectStmt.addFrom(inferenceTable);
		selectStmt.addResult(inferenceTable.getColumn("gsetid"));
		selectStmt.addResult(inferenceTable.getColumn("rsetid"));
		selectStmt.addWhere(new SQLExpressionBinary(
				SQLExpressionBinary.EQUAL, inferenceTable
						.getColumn("gsetid"), new SQLExpressionConstant(
						createURI(graphID))));
		selectStmt.addWhere(new SQLExpressionBinary(
				SQLExpressionBinary.EQUAL, inferenceTable
						.getColumn("rsetid"), new SQLExpressionConstant(
						rulesetID.longValue())));

		final ResultSet rs = stmt.executeQuery(selectStmt.getSQL());

		final boolean b = rs.next();
		rs.close();
		stmt.close();
		return b;
	}

	public synchronized boolean isRuleIndexExisted(final String uri)
			throws SQLException {

		// checkGraph() is used, so an unknown graph is not created. The answer reflects RETE
		// graphs loaded in this instance, not the inference table.
		queryLock();

		final Graph graph = checkGraph(uri);

		if (graph == null) {

			return false;
		}

		// A graph id without a list has no rule index.
		final ArrayList<ReteGraph> reteGraphs = graphToReteGraphMap.get(graph.getID());
		// A graph whose list exists but is empty has no index; updateGraphToReteMap() leaves such
		// empty lists behind.
		if (reteGraphs != null && reteGraphs.size() != 0) {
			return true;
		} else {
			return false;
		}
	}

	public synchronized boolean isRuleIndexExisted() {

		queryLock();

		if (reteMap.size() != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Rebuilds the rule indexes recorded in the inference result table.
	 *
	 * @throws SORException
	 * @throws SQLException
	 */
	private synchronized void loadRuleIndex() throws SORException, SQLException {

		// Each recorded pair goes through createRuleIndex(), which finds its record and only loads
		// it into memory.
		queryLock();

		final Statement stmt = conn.createStatement();
		final SelectStatementBasic s = new SelectStatementBasic();
		final Table inferenceTable = tableInferenceResult.getTable();
		s.addFrom(inferenceTable);
		s.addResult(inferenceTable.getColumn("rsetid"));
		s.addResult(inferenceTable.getColumn("gsetid"));
		s.addResult(inferenceTable.getColumn("gid1"));

		final ResultSet rs = stmt.executeQuery(s.getSQL());

		while (rs.next()) {
			createRuleIndex(selectURI(rs.getLong("rsetid")),
					getGraphURIs(selectURI(rs.getLong("gsetid"))));
		}

		rs.close();
		stmt.close();
	}





  private synchronized void loadRuleIndex(String rulesetURI,
      String... graphURIs) throws SORException {
    // Rebuilds in memory what createRuleIndex() built: the RETE graph keyed "Rete_" plus gid1,
    // with inputs [the graphs' ids in argument order, gid1, gid2] and output gid2, linked to each
    // input graph; then the rule set's missing rules. Example: graphs with ids 3 and 7 give inputs
    // {3, 7, gid1, gid2}. Any failure is wrapped in SORException.
    queryLock();

    try {
      int size = graphURIs.length;

      // get the first-level input graph
      long gid1 = getGID1(graphURIs);
      String prefix = new StringBuilder("Rete_").append(gid1).toString();

      // get the second-level input graph
      long outputGraphID2 = getGID2(graphURIs);

      // get all input graph IDs
      long[] inputGraphID2 = new long[size + 2];
      long[] ids = getGraphIDs(graphURIs);
      System.arraycopy(ids, 0, inputGraphID2, 0, size);
      inputGraphID2[size] = gid1;
      inputGraphID2[size + 1] = outputGraphID2;

      ReteGraph rete = reteMap.get(prefix);

      // check if RETE graph existed
      if (rete == null) {
        // Tuple mappings are set up for this store before a RETE graph is created.
        reteGraphUtil.initTupleMappings(kb);
        rete = reteGraphUtil.createReteGraph(prefix, inputGraphID2,
            outputGraphID2);
        rete.activate(conn);
        reteMap.put(prefix, rete);

        // linking RETE graph with input graphs
        long gid = 0;
        ArrayList<ReteGraph> reteGraphs = null;
        int count = graphURIs.length;
        for (int i = 0; i < count; i++) {
          gid = createURI(graphURIs[i]);
          reteGraphs = graphToReteGraphMap.get(gid);
          if (reteGraphs == null) {
            reteGraphs = new ArrayList<ReteGraph>();
            graphToReteGraphMap.put(gid, reteGraphs);
          }

          reteGraphs.add(rete);
        }
      }

      // "null" stands for an index without a rule set, which only has the gid1 and gid2 levels.
      if (!rulesetURI.equals("null")) {
        // get the third-level input graph
        long outputGraphID3 = getGID3(rulesetURI, graphURIs);
        long[] inputGraphID3 = new long[size + 3];
        System.arraycopy(inputGraphID2, 0, inputGraphID3, 0, size + 2);
        inputGraphID3[size + 2] = outputGraphID3;

        // add rules, except those the RETE graph already holds
        Rule[] rules = getRules(rulesetURI);

        ArrayList<String> ruleURIs = new ArrayList<String>();
        for (int i = 0; i < rules.length; i++) {
          // Rules already present under their production rule name are skipped, so loading a
          // second rule set on the same graph set does not add rules twice.
          if (rete.getRule(reteGraphUtil.getProductionRuleName(rulesetURI, rules[i].getURI())) == null)
            ruleURIs.add(rules[i].getURI());
        }
        addProductionRule(rete, rulesetURI, ruleURIs.toArray(new String[ruleURIs.size()]));
        rete.activate(conn);
      }
    } catch (Exception e) {
      throw new SORException("fail to load rule index", e);
    }
  }

  @Override
  public synchronized boolean createRuleIndex(String rulesetURI,
      String... graphURIs) throws SORException, SQLException {
    // Refuses when WithReasoning is off. A null or "null" rule set builds only the TBox levels. An
    // already recorded pair is only loaded. Otherwise extra indexes are dropped, TBox inference
    // runs and is committed, the graph set's RETE graph is created or reused, the rule set's rules
    // are added, the pair is recorded and tboxCommit() runs again.
    queryLock();

    if (!Config.withReasoning()) {
      logger
          .warn("Cannot create rule index because parameter \"WithReasoning\" is set as false!");
      throw new SORException(
          "Cannot create rule index because parameter \"WithReasoning\" is set as false!");
    }

    boolean isExisted = false;
    boolean isDropped = false;

    try {
      if (rulesetURI == null || rulesetURI.equals("null")) {
        rulesetURI = "null";
      } else if (selectRuleSet(rulesetURI) == null) {
        // Thrown inside the try, so callers receive it wrapped in SORException.
        throw new SORRuntimeException("No rule set is found: " + rulesetURI);
      }

      // check if index existed for the requested combination
      isExisted = isRuleIndexExisted(getGraphsetURI(graphURIs), createURI(rulesetURI));

      // An index already recorded is only loaded into memory. Nothing has been dropped, so the
      // finally block leaves the extra indexes and statistics alone.
      if (isExisted) {
        // if exist, then load the rule index
        loadRuleIndex(rulesetURI, graphURIs);
        return true;
      }

      // drop index
      deleteExtraIndex();
      // Marks that the finally block must rebuild the extra indexes and statistics.
      isDropped = true;

      // do TBox inference
      doTBoxInference(graphURIs);
      // Forwards what TBox inference staged before the RETE graph is built.
      tboxCommit();

      int size = graphURIs.length;

      // get the first-level input graph
      long gid1 = getGID1(graphURIs);
      String prefix = new StringBuilder("Rete_").append(gid1).toString();

      long[] inputGraphID2 = null;
      long outputGraphID2 = -1;

      ReteGraph rete = reteMap.get(prefix);

      // check if RETE graph existed
      if (rete == null) {
        // get the second-level input graph
        outputGraphID2 = getGID2(graphURIs);

        // get all input graph IDs
        inputGraphID2 = new long[size + 2];
        long[] ids = getGraphIDs(graphURIs);
        System.arraycopy(ids, 0, inputGraphID2, 0, size);
        inputGraphID2[size] = gid1;
        inputGraphID2[size + 1] = outputGraphID2;

        reteGraphUtil.initTupleMappings(kb);
        rete = reteGraphUtil.createReteGraph(prefix, inputGraphID2,
            outputGraphID2);
        reteMap.put(prefix, rete);

        // linking RETE graph with input graphs
        long gid = 0;
        ArrayList<ReteGraph> reteGraphs = null;
        int count = graphURIs.length;
        for (int i = 0; i < count; i++) {
          gid = createURI(graphURIs[i]);
          reteGraphs = graphToReteGraphMap.get(gid);
          if (reteGraphs == null) {
            reteGraphs = new ArrayList<ReteGraph>();
            graphToReteGraphMap.put(gid, reteGraphs);
          }

          reteGraphs.add(rete);
        }

        rete.activate(conn);
      } else {
        // A RETE graph built for another rule set on the same graph set is reused with its own
        // input ids and output graph.
        inputGraphID2 = rete.getInputGraphIDs();
        outputGraphID2 = rete.getOutputGraphID();
      }

      if (!rulesetURI.equals("null")) {
        // get the third-level input graph
        long outputGraphID3 = getGID3(rulesetURI, graphURIs);
        long[] inputGraphID3 = new long[size + 3];
        System.arraycopy(inputGraphID2, 0, inputGraphID3, 0, size + 2);
        inputGraphID3[size + 2] = outputGraphID3;

        // add rules
        Rule[] rules = getRules(rulesetURI);

        String[] ruleURIs = new String[rules.length];
        for (int i = 0; i < ruleURIs.length; i++) {
          ruleURIs[i] = rules[i].getURI();
        }
        addProductionRule(rete, rulesetURI, ruleURIs);
        rete.activate(conn);

        // The record ties graph set and rule set to gid1, gid2 and gid3; initMap() reads it back
        // on the next start.
        addInferenceResult(getGraphsetURI(graphURIs), createURI(rulesetURI),
            gid1, outputGraphID2, outputGraphID3);
      } else {
        addInferenceResult(getGraphsetURI(graphURIs), createURI(rulesetURI),
            gid1, outputGraphID2, null);
      }

      // A second flush forwards what was staged while the RETE graph was built.
      tboxCommit();
    } catch (Exception e) {
      throw new SORException("fail to create rule index", e);
    } finally {
      if (isDropped) {
        createExtraIndex();

        // run stats
        runStatsOnAllTables();
      }
    }

    return true;
  }

  /**
   * The stored text is the entity's toString() under its id.
   */
  protected synchronized void addResultString(Entity e) throws SQLException {
    queryLock();

    addResultString(e.getID(), e.toString());
  }

  protected synchronized void addResultString(long id, String str)
      throws SQLException {
    queryLock();

    try {
      // Strings over the 1951-character column are re-decoded as UTF-8 and cut to the column
      // width.
      if (str.length() > 1951) {
        str = new String(str.getBytes(), "utf-8");

        str = str.substring(0, 1951);
      }

      // updateCount rises only when the row was inserted.
      boolean added = tableResultString.insertTuple(new ParameterPair[]{new ParameterPair(
          "id", id), new ParameterPair("string", str),});

      if (added) {
        updateCount++;
      }
    } catch (UnsupportedEncodingException e) {
      throw new SQLException("Unsupported character in the result string");
    }
  }

  /**
   * Removes every index on one graph set. A call with a single String argument resolves to
   * removeAllRuleIndex(String rulesetURI) instead, because Java tries non-varargs overloads first;
   * pass an array to reach this one. The RETE graph leaves reteMap at once; its tables are dropped
   * and the graphs unlinked at the end.
   */
  @Override
  public synchronized boolean removeAllRuleIndex(String... graphURIs)
      throws SORException, SQLException {
    queryLock();

    if (!Config.withReasoning()) {
      logger
          .warn("Cannot remove rule index because parameter \"WithReasoning\" is set as false!");
      throw new SORException(
          "Cannot remove rule index because parameter \"WithReasoning\" is set as false!");
    }

    boolean isDeleted = false;

    try {
      // get the first-level input graph
      long gid1 = getGID1(graphURIs);
      String prefix = new StringBuilder("Rete_").append(gid1).toString();

      ReteGraph rete = reteMap.remove(prefix);

      Statement stmt = conn.createStatement();
      ResultSet rs = stmt
          .executeQuery(listRulesetWithGraphs(getGraphsetURI(graphURIs))
              .getSQL());
      while (rs.next()) {
        // On the first recorded rule set, extra indexes are dropped and the gid2 rules and gid1
        // subclass and subproperty rows are deleted, once for the whole graph set.
        if (!isDeleted) {
          deleteExtraIndex();
          deleteInferenceResultWithGID2(rete);
          deleteInferenceResultWithGID1(gid1);
          isDeleted = true;
        }

        long rid = rs.getLong("rsetid");
        String rulesetURI = selectURI(rid);

        // Each recorded rule set then loses its rules and its inference record.
        deleteInferenceResultWithGID3(rete, rulesetURI);
        deleteInferenceResult(getGraphsetURI(graphURIs), rid);
      }
      stmt.close();
      rs.close();

      // drop tables
      rete.deleteAllTables(conn, true);

      // remove references of the RETE graph in the mapping table
      updateGraphToReteMap(rete, graphURIs);

      rete = null;
    } catch (Exception e) {
      throw new SORException("fail to remove rule index", e);
    } finally {
      // Extra indexes are rebuilt only if they were dropped and some other RETE graph remains.
      if (isDeleted && reteMap.size() != 0) {
        createExtraIndex();

        // run stats
        runStatsOnAllTables();
      }
    }

    return true;
  }

  @Override
  public synchronized boolean removeAllRuleIndex(String rulesetURI)
      throws SORException, SQLException {
    // Refuses when reasoning is off or the rule set is unknown. For each graph set indexed with
    // the rule set: its rules leave the RETE graph, updateReteMap() runs, then the inference
    // record is deleted. Extra indexes are dropped once and rebuilt at the end if other RETE
    // graphs remain.
    queryLock();

    if (!Config.withReasoning()) {
      logger
          .warn("Cannot remove rule index because parameter \"WithReasoning\" is set as false!");
      throw new SORException(
          "Cannot remove rule index because parameter \"WithReasoning\" is set as false!");
    } else if (selectRuleSet(rulesetURI) == null) {
      throw new SORRuntimeException("No rule set is found: " + rulesetURI);
    }

    boolean isDeleted = false;

    try {
      String[] graphURIs = null;
      long gid1 = -1, gid2 = -1;

      Statement stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery(listGraphsWithRuleset(rulesetURI)
          .getSQL());
      while (rs.next()) {
        if (!isDeleted) {
          deleteExtraIndex();
          isDeleted = true;
        }

        String graph = selectURI(rs.getLong("gsetid"));
        graphURIs = getGraphURIs(graph);
        String prefix = new StringBuilder("Rete_").append(getGID1(graphURIs))
            .toString();
        ReteGraph rete = reteMap.get(prefix);

        deleteInferenceResultWithGID3(rete, rulesetURI);

        // remove reference
        updateReteMap(prefix, graph, graphURIs);

        deleteInferenceResult(getGraphsetURI(graphURIs),
            createURI(rulesetURI));
      }
      stmt.close();
      rs.close();

      // graphURIs holds the last row's graph set, so only that set gets a replacement record with
      // the "null" rule set and its gid1 and gid2.
      if (graphURIs != null && graphURIs.length != 0) {
        gid1 = getGID1(graphURIs);
        gid2 = getGID2(graphURIs);

        addInferenceResult(getGraphsetURI(graphURIs), createURI("null"), gid1,
            gid2, null);
      }

      return true;
    } catch (Exception e) {
      throw new SORException("fail to remove rule index", e);
    } finally {
      if (isDeleted && reteMap.size() != 0) {
        createExtraIndex();

        // run stats
        runStatsOnAllTables();
      }
    }
  }

  @Override
  public synchronized boolean removeRuleIndex(String rulesetURI,
      String... graphURIs) throws SORException, SQLException {
    // Refuses when reasoning is off or the rule set is unknown. Removes one graph set and rule set
    // pair: its rules leave the RETE graph and its record is deleted; when no other record remains
    // for the set, the gid2 rules and gid1 results go too. A pair with no record returns true at
    // once.
    queryLock();

    if (!Config.withReasoning()) {
      logger
          .warn("Cannot remove rule index because parameter \"WithReasoning\" is set as false!");
      throw new SORException(
          "Cannot remove rule index because parameter \"WithReasoning\" is set as false!");
    }

    boolean isExisted = false;

    try {
      if (rulesetURI == null || rulesetURI.equals("null")) {
        rulesetURI = "null";
      } else if (selectRuleSet(rulesetURI) == null) {
        throw new SORRuntimeException("No rule set is found: " + rulesetURI);
      }

      // check if index existed for the requested combination
      isExisted = isRuleIndexExisted(getGraphsetURI(graphURIs), createURI(rulesetURI));

      if (!isExisted) {
        // if not existed, then nothing to do, just return
        return true;
      }

      // drop index
      deleteExtraIndex();

      // get the first-level input graph
      long gid1 = getGID1(graphURIs);
      String prefix = new StringBuilder("Rete_").append(gid1).toString();

      ReteGraph rete = reteMap.get(prefix);

      // drop rules
      if (!rulesetURI.equals("null")) {
        deleteInferenceResultWithGID3(rete, rulesetURI);
      }

      deleteInferenceResult(getGraphsetURI(graphURIs), createURI(rulesetURI));

      // the first- and second-level results go with the last index on this graph set
      Statement stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery(listRulesetWithGraphs(getGraphsetURI(graphURIs)).getSQL());
      // No other rule set remains recorded on this graph set, so the shared TBox levels are
      // removed as well.
      if (!rs.next()) {
        deleteInferenceResultWithGID2(rete);
        deleteInferenceResultWithGID1(gid1);
      }
      rs.close();
      stmt.close();

      // updateReteMap() drops the RETE graph when no record remains for this graph set.
      updateReteMap(prefix, getGraphsetURI(graphURIs), graphURIs);
    } catch (Exception e) {
      throw new SORException("fail to remove rule index", e);
    } finally {
      if (isExisted && reteMap.size() != 0) {
        createExtraIndex();

        // run stats
        runStatsOnAllTables();
      }
    }

    return true;
  }

  /**
   * createURI() on the rule set URI means an unknown rule set gains a uri row; the statement
   * matches every graph set recorded with it.
   */
  private synchronized SelectStatementBasic listGraphsWithRuleset(
      String rulesetURI) throws SQLException, SORException {
    queryLock();

    Table inferenceTable = tableInferenceResult.getTable();
    SelectStatementBasic selectStmt = new SelectStatementBasic();
    selectStmt.addFrom(inferenceTable);
    selectStmt.addResult(inferenceTable.getColumn("gsetid"));
    selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
        inferenceTable.getColumn("rsetid"), new SQLExpressionConstant(
            createURI(rulesetURI))));

    return selectStmt;
  }

  /**
   * The graph argument is a graph set string such as "3,7"; its URI id is matched against gsetid.
   */
  private synchronized SelectStatementBasic listRulesetWithGraphs(String graph)
      throws SQLException, SORException {
    queryLock();

    Table inferenceTable = tableInferenceResult.getTable();
    SelectStatementBasic selectStmt = new SelectStatementBasic();
    selectStmt.addFrom(inferenceTable);
    selectStmt.addResult(inferenceTable.getColumn("rsetid"));
    selectStmt.addWhere(new SQLExpressionBinary(SQLExpressionBinary.EQUAL,
        inferenceTable.getColumn("gsetid"), new SQLExpressionConstant(
            createURI(graph))));

    return selectStmt;
  }

  private synchronized void addProductionRule(ReteGraph rete,
      String rulesetURI, String... ruleURIs) throws Exception {
    queryLock();

    // Each rule is turned into a production rule that writes to the RETE graph's output graph from
    // its input graphs, then added to the graph.
    int size = ruleURIs.length;
    for (int i = 0; i < size; i++) {
      rete.addProductionRule(reteGraphUtil.toProductionRule(rulesetURI,
          selectRule(ruleURIs[i]), rete.getOutputGraphID(), rete
              .getInputGraphIDs()), conn);
    }
  }

  private synchronized Rule[] getRules(String rulesetURI) throws SORException {
    queryLock();

    try {
      RuleSet ruleset = selectRuleSet(rulesetURI);

      // An unknown rule set gives null; deleteInferenceResultWithGID3() treats that as nothing to
      // remove.
      if (ruleset == null) {
        return null;
      }

      String[] ruleURIs = ruleset.getRule();

      int size = ruleURIs.length;
      Rule[] rules = new Rule[size];
      for (int i = 0; i < size; i++) {
        rules[i] = selectRule(ruleURIs[i]);
      }

      return rules;
    } catch (Exception e) {
      throw new SORException("fail to get rule set: " + rulesetURI, e);
    }
  }

  /**
   * Removes every subclass and subproperty row of the gid1 graph through the id-based delete
   * methods, which inform RETE graphs outside a transaction.
   */
  private synchronized void deleteInferenceResultWithGID1(long gid1)
      throws SQLException, SORException {
    queryLock();

    ResultSet rs = tableSubClassOf.queryByGraphWithVersion(gid1, null);
    while (rs.next()) {
      deleteSubClassOf(rs.getLong("subid"), rs.getLong("superid"), gid1);
    }
    rs.close();

    rs = tableSubPropertyOf.queryByGraphWithVersion(gid1, null);
    while (rs.next()) {
      deleteSubPropertyOf(rs.getLong("subid"), rs.getLong("superid"), gid1);
    }
    rs.close();
  }

  private synchronized void deleteInferenceResultWithGID2(ReteGraph rete)
      throws SQLException, SORException {
    queryLock();

    // Removes the standard production rules tied to the RETE graph's input graphs, which produce
    // the gid2 level.
    reteGraphUtil.removeStandardProductionRule(rete, rete.getInputGraphIDs(),
        conn);
  }

  private synchronized void deleteInferenceResultWithGID3(ReteGraph rete,
      String rulesetURI) throws SQLException, SORException {
    queryLock();

    // Rules are found by their production rule name, built from the rule set and rule URIs.
    Rule[] rules = getRules(rulesetURI);
    if (rules == null) {
      return;
    }

    for (int i = 0, size = rules.length; i < size; i++) {
      rete.removeProductionRule(reteGraphUtil.getProductionRuleName(rulesetURI,
          rules[i].getURI()), conn);
    }
  }

  /**
   * Removes only the listed rules that still exist and always returns true.
   */
  private synchronized boolean deleteInferenceResultWithGID3(ReteGraph rete,
      String rulesetURI, String... ruleURIs) throws Exception {
    queryLock();

    int size = ruleURIs.length;
    Rule rule = null;
    for (int i = 0; i < size; i++) {
      rule = selectRule(ruleURIs[i]);
      if (rule != null) {
        rete.removeProductionRule(reteGraphUtil.getProductionRuleName(
            rulesetURI, rule.getURI()), conn);
      }
    }
    return true;
  }

  private synchronized void updateReteMap(String prefix, String graph,
      String... graphURIs) throws SQLException, SORException {
    queryLock();

    // When no record remains for the graph set, the RETE graph leaves reteMap, its tables are
    // deleted and the input graphs are unlinked; otherwise it stays for the other rule sets.
    Statement stmt = conn.createStatement();
    ResultSet tmpRs = stmt.executeQuery(listRulesetWithGraphs(graph).getSQL());
    if (!tmpRs.next()) {
      // remove mapping first
      ReteGraph rete = reteMap.remove(prefix);

      rete.deleteAllTables(conn, false);

      // update graphToReteGraphMap
      updateGraphToReteMap(rete, graphURIs);

      rete = null;
    }
    tmpRs.close();
    stmt.close();
  }

  private synchronized void updateGraphToReteMap(ReteGraph rete,
      String... graphURIs) throws SQLException, SORException {
    queryLock();

    long gid = 0;
    ArrayList<ReteGraph> reteGraphs = null;
    int size = graphURIs.length;
    for (int i = 0; i < size; i++) {
      gid = createURI(graphURIs[i]);
      reteGraphs = graphToReteGraphMap.get(gid);

      // The lists are kept even when they become empty.
      reteGraphs.remove(rete);
    }
  }

  public synchronized long getSystemTime() {
    queryLock();

    // Inside a transaction every caller gets the same start time, so a commit stamps all forwarded
    // rows alike.
    if (isInTransaction) {
      return transactionTime;
    } else {
      return System.currentTimeMillis();
    }
  }

  public synchronized boolean lock() throws SORConcurrencyException {
    queryLock();

    // In concurrency mode the latch result is returned; otherwise locking always succeeds.
    if (Config.getConcurrencyMode())
      return latch.lock();
    else {
      return true;
    }
  }

  public synchronized void unlock() throws SORConcurrencyException {
    queryLock();

    if (Config.getConcurrencyMode())
      latch.unlock();
  }


  public synchronized void synchronizeIdKeeper() throws SQLException {
    queryLock();

    // Example: after initMap() localRuntime is Long.MAX_VALUE; a stored 0 (no row) differs, so the
    // counters are reloaded and localRuntime becomes 0. The next call sees 0 again and skips. Once
    // another instance stores a new random value, this one reloads again.
    long value = getRuntimeValue("randomFlag");
    if (value != localRuntime) {
      initializeIDKeeper();
      localRuntime = value;
    }
  }


  private synchronized long getRuntimeValue(String key) throws SQLException {
    queryLock();

    selectRuntime.setValue(0, key);
    ResultSet rs = selectRuntime.executeQuery();
    if (rs.next()) {
      long value = rs.getLong(1);
      rs.close();
      return value;
    } else {
      rs.close();
      // A missing row reads as 0.
      return 0l;
    }
  }

  /**
   * Seeded from the clock when the instance is built; updateIdKeeper() draws its flag values from
   * it.
   */
  protected Random seed = new Random(System.currentTimeMillis());
  static {
    // Runs when the class is initialised, so tableKB exists before any static method uses it; the
    // column order id, name is what createKB() fills.
    tableKB = new Table("kb");
    tableKB.addColumn("id", DatatypeFactory.createInt(), false);
    tableKB.addColumn("name", DatatypeFactory.createVarChar(50), false);
  }

  /**
   * Publishes a new random flag so other instances' synchronizeIdKeeper() sees a change and
   * reloads their id counters. Long.MIN_VALUE is never chosen.
   */
  public synchronized void updateIdKeeper() throws SQLException {
    queryLock();

    long v = seed.nextLong();
    while (v == Long.MIN_VALUE) {
      v = seed.nextLong();
    }
    localRuntime = v;

    updateRuntimeValue("randomFlag", localRuntime);
  }

  private synchronized void updateRuntimeValue(String key, long value)
      throws SQLException {
    queryLock();

    selectRuntime.setValue(0, key);
    ResultSet rs = selectRuntime.executeQuery();
    // Upsert: an existing row is updated only when its value differs; a missing row is inserted.
    if (rs.next()) {
      long globalValue = rs.getLong(1);
      rs.close();
      if (globalValue != value) {
        updateRuntime.setValue(0, value);
        updateRuntime.setValue(1, key);
        updateRuntime.executeUpdate();
      }
    } else {
      rs.close();
      insertRuntime.setValue(0, key);
      insertRuntime.setValue(1, value);
      insertRuntime.executeUpdate();
    }
  }
}
