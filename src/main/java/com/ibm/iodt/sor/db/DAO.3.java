package com.ibm.iodt.sor.db;
import com.ibm.iodt.sor.db.sql.DeleteStatement;
import com.ibm.iodt.sor.db.sql.InsertStatementBasic;
import com.ibm.iodt.sor.db.sql.SQLExpressionAggregate;
import com.ibm.iodt.sor.db.sql.SQLExpressionBinary;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.db.sql.TableCollection;
import com.ibm.iodt.sor.db.sql.UpdateStatement;
import com.ibm.iodt.sor.db.sql.View;
import com.ibm.iodt.sor.element.Resource;
import com.ibm.iodt.sor.rule.RuleIndex;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * One DAO per ontology store name, cached in kbObjectMap. Static methods synchronize on DAO.class
 * and instance methods on the instance, so they do not exclude each other.
 */
public class DAO extends QueryDAOAdapter implements RuleIndex{
	/**
	 * The Logger for logging.
	 */
	private static Logger logger = Logger.getLogger(DAO.class);
	
	/**
	 * The KB table.
	 */
	protected static Table tableKB;
	
	/**
	 * The Map between ontology store names and ids.
	 */
	protected static HashMap<String, Integer> kbNameMap = new HashMap<String, Integer>();

	/*
	 * Table Collection tools.
	 */
	protected AbstractTransactionTable[] termTables;
	
	
	/**
	 * The MAP between ontology store names and DAO objects.
	 */
	protected static HashMap<String, DAO> kbObjectMap = new HashMap<String, DAO>();

	/**
	 * The maximum id for term table. Used for generating unused IDs.
	 */
	protected long[] maxID = new long[13];
	/**
	 * For last fetched id.
	 */
	protected long[] lastFetchedID = new long[13];
	/**
	 * The set of free ids.
	 */
	protected int[] freeIDIndex = new int[13];
	
	/**
	 * The TRANSACTION value TRUE if DAO is in Transaction. BOOLEAN
	 */
	protected boolean isInTransaction = false;
	/**
	 * TableCollection for extra index
	 */
	protected TableCollection extraIndex = new TableCollection();
	/**
	 * The ReteGraphUtil tool.
	 */
	protected ReteGraphUtil reteGraphUtil;
	
	/**
	 * The latch to lock the KB.
	 */
	protected Latch latch;
	
	/**
	 * local time, set at the initialization.
	 */
	protected long localRuntime;
	
	/**
	 * @see QueryDAOAdapter#getTableByName(java.lang.String)
	 */
	@Override
	public synchronized AbstractTransactionTable getTableByName(String name) {
		// Each override here is synchronized and calls queryLock() before delegating to
		// QueryDAOAdapter.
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
		// isExist is taken from kbNameMap, so the map must be filled before a DAO is constructed.
		this.kb = kb;
		this.kbName = kbName;
		this.isExist = kbNameMap.containsKey(kbName);
		this.initTableCollection();
		this.initExtraIndexCollection();
		// ReteGraphUtil receives this before the connection is opened and the caches are loaded.
		this.reteGraphUtil = new ReteGraphUtil(this);
		// The connection must be open before initCache, initMap or initializeIDKeeper, which all
		// query through conn.
		getConnection();
		// In concurrency mode the cache always starts empty, fillCache is ignored, and
		// initializeIDKeeper is not called here.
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
			if (fillCache) {
				initCache();
			} else {
				initCacheEmpty();
			}
			initMap();
			initializeIDKeeper();
		} else{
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
		queryLock();
		try
		{
			// Outside WAS, the table DDL and the first inserts are committed as one unit and
			// rolled back on SQLException. Under WAS, this method calls neither commit nor
			// rollback.
			if (!Config.isWAS()) {
				conn.setAutoCommit(false);
			}
			/*
			 * Drop tables and create tables.
			 */
			Statement stmt = conn.createStatement();
			tables.dropTables(stmt, true);
			tables.createTables(stmt);
			/*
			 * Insert as the first record.
			 */
			InsertStatementBasic s = new InsertStatementBasic(tableKB);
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
				// The latch table gets its initial row only when the store is created in
				// concurrency mode.
				s = new InsertStatementBasic(tableLatch.getTable());
				s.setValue(0, 0);
				stmt.executeUpdate(s.getSQL());
			}
			stmt.close();
			if (!Config.isWAS()) {
				conn.commit();
				conn.setAutoCommit(true);
			}
			// The in-memory state is built only after the commit. The built-in datatypes and
			// resources below are created after the cache, map and id keeper are ready.
			kbNameMap.put(this.kbName, new Integer(this.kb));
			this.prepareStatement();
			this.initCache();
			this.initMap();
			this.initializeIDKeeper();
			this.isExist = true;    
			
			// This list of built-ins must stay the same as the one in clearAllTables.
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
			
			propertyTypeResourceMap.put("http://www.w3.org/1999/02/22-rdf-syntax-ns#Property", createResource("http://www.w3.org/1999/02/22-rdf-syntax-ns#Property"));
			propertyTypeResourceMap.put("http://www.w3.org/2002/07/owl#TransitiveProperty", createResource("http://www.w3.org/2002/07/owl#TransitiveProperty"));
			propertyTypeResourceMap.put("http://www.w3.org/2002/07/owl#FunctionalProperty", createResource("http://www.w3.org/2002/07/owl#FunctionalProperty"));
			propertyTypeResourceMap.put("http://www.w3.org/2002/07/owl#SymmetricProperty", createResource("http://www.w3.org/2002/07/owl#SymmetricProperty"));
			propertyTypeResourceMap.put("http://www.w3.org/2002/07/owl#InverseFunctionalProperty", createResource("http://www.w3.org/2002/07/owl#InverseFunctionalProperty"));
			propertyTypeResourceMap.put("http://www.w3.org/2002/07/owl#DatatypeProperty", createResource("http://www.w3.org/2002/07/owl#DatatypeProperty"));
			propertyTypeResourceMap.put("http://www.w3.org/2002/07/owl#ObjectProperty", createResource("http://www.w3.org/2002/07/owl#ObjectProperty"));

			logger.info("Ontology store \"" + this.kbName + "\" has been successfully created.");
		} catch (SQLException e) {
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
			// The map is reloaded from the database so that ids taken by stores created elsewhere
			// are counted.
			fillInKBNameMap();
		} catch (SORException e) {
			logger.error("Database error when creating KB.", e);
			return false;
		}
		if (kbNameMap.containsKey(name)) {
			return true;
		}
		// Look for the lowest free id. The flag array has one slot more than there are stores, so
		// at least one slot in 0..size is always unset and the loop below always assigns id. Ids
		// at or beyond the array length cannot hide a free lower slot and are skipped. For
		// example, ids {0, 1, 3} give flags [T, T, F, T] and the new id is 2. Ids {0, 1, 2} give
		// [T, T, T, F] and the new id is 3.
		boolean[] flag = new boolean[kbNameMap.size() + 1];
		int id = 0;
		Iterator<Integer> iter = kbNameMap.values().iterator();
		while (iter.hasNext()) {
			id = iter.next().intValue();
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
			// The store is registered in both maps only after createKB returns without an
			// SQLException.
			DAO instance = new DAO(id, name, true);
			instance.createKB();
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
		Connection con = null;
		try {
			DAO instance;
			fillInKBNameMap();
			if (!kbNameMap.containsKey(name)) {
				logger.warn("Ontology store " + name + " doesn't exist.");
				// A missing store counts as already deleted.
				return true;
			}
			int id = kbNameMap.get(name).intValue();
			if (kbObjectMap.containsKey(name)) {
				instance = kbObjectMap.get(name);
			} else {
				// A store not yet cached is opened without filling its cache, since it is about to
				// be dropped.
				instance = new DAO(id, name, false);
			}
			con = Config.getConnection();
			Statement stmt = con.createStatement();
			/*
			 * remove all graphs from inference engine.
			 */
			SelectStatementBasic s = new SelectStatementBasic();
			// Rule indexes are removed before the tables are dropped, because selectURI and
			// getGraphURIs read those tables.
			Table inferenceTable = instance.tableInferenceResult.getTable();
			s.setDistinct(true);
			s.addFrom(inferenceTable);
			s.addResult(inferenceTable.getColumn("gsetid"));
			ResultSet rs = stmt.executeQuery(s.getSQL());
			while (rs.next()) {
				instance.removeAllRuleIndex(instance.getGraphURIs(instance.selectURI(rs.getLong("gsetid"))));
			}
			rs.close();
			instance.tables.dropTables(stmt, true);
			instance.isExist = false;
			// The KB row is deleted through the separate connection con, after this instance's own
			// connection has been closed.
			instance.closeConnection();
			/*
			 * Delete the KB record in the KB table
			 */
			DeleteStatement d = new DeleteStatement(tableKB);
			d.addWhere(new SQLExpressionBinary(106, tableKB.getColumn("id"), new SQLExpressionConstant(id)));
			stmt.executeUpdate(d.getSQL());
			stmt.close();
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
		queryLock();
		// This iterates the shared static map while holding only this instance's lock. Each
		// closeConnection also takes the target instance's lock.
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
		// The map is loaded only while empty. Stores created elsewhere after the first load are
		// not seen here until something refills it.
		if (DAO.kbNameMap.size() == 0) {
			DAO.fillInKBNameMap();
		}
		if (!DAO.kbNameMap.containsKey(kbName)) {
			throw new SORException("Ontology Store: " + kbName + " does not exist.");
		}
		try {
			
			if (DAO.kbObjectMap.containsKey(kbName)) {
				DAO instance = DAO.kbObjectMap.get(kbName);
				// A cached instance may have had its connection closed by closeAllDAO, so it is
				// reopened before being returned.
				instance.getConnection();
				return instance;
			}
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
				// Any failure to create the KB table is taken as an existing installation. The
				// default store is then not created.
				stmt.executeUpdate(tableKB.getCreateSQL());
			} catch (SQLException e) {
				logger.warn("Ontology store has already been created.");
				return true;
			}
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
		Connection con = null;
		try {
			fillInKBNameMap();
			// The names are copied because deleteOntologyStore removes entries from kbNameMap
			// while this loop runs.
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
		try {
			// initMap resets localRuntime to Long.MAX_VALUE and rebuilds the rule index with one
			// entry per row of the inference table.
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
		queryLock();
		try {
			Statement stmt = conn.createStatement();
			// There are 13 categories, matching the length of maxID, lastFetchedID and
			// freeIDIndex. termTables and ID_RANGE must hold at least 13 entries.
			for (int i = 0; i < 13; i++) {
				SelectStatementBasic s = new SelectStatementBasic();
				s.addFrom(this.termTables[i].getTable());
				s.addResult(new SQLExpressionAggregate(ID_RANGE[i][2] == 1 ? 303 : 302, this.termTables[i].getTable().getColumn("id")), "v");
				ResultSet rs = stmt.executeQuery(s.getSQL());
				// An aggregate over an empty table yields SQL NULL, which getLong reads as 0. The
				// value is scaled by ID_RANGE[i][2] before it is compared with the range start
				// ID_RANGE[i][0]. If the scaled value is below the start, maxID is set one below
				// the start. For example, a start of 1000 and an empty table give 0 < 1000, so
				// maxID is 999.
				if (rs.next() && rs.getLong(1) * ID_RANGE[i][2] >= ID_RANGE[i][0]) {
					this.maxID[i] = rs.getLong(1) * ID_RANGE[i][2];
				} else {
					this.maxID[i] = ID_RANGE[i][0] - 1;
				}
				rs.close();
				// The fetch cursor and the free-id index restart from the range start on every
				// call, whatever maxID turns out to be.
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
		queryLock();
		// Bulk deletion is refused inside a transaction.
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
		queryLock();
		logger.info("Extra Indexes are building for query performance...");
		Statement stmt = conn.createStatement();
		this.extraIndex.createTables(stmt);
	}
	
	/**
	 * Delete the extra indexes.
	 * @throws SQLException 
	 * @throws SORException 
	 */
	private synchronized void deleteExtraIndex() throws SQLException, SORException {
		queryLock();
		logger.info("Extra Indexes are deleting for inference performance...");
		Statement stmt = conn.createStatement();
		this.extraIndex.dropIndex(stmt, true);
	}
	
	private SelectStatementBasic selectRuntime=null;
	private InsertStatementBasic insertRuntime=null;
	private UpdateStatement updateRuntime=null;
	
}
