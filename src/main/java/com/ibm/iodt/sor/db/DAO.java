package com.ibm.iodt.sor.db;

import com.ibm.iodt.sor.db.sql.Index;
import com.ibm.iodt.sor.db.sql.SelectStatementBasic;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.db.sql.TableCollection;
import com.ibm.iodt.sor.inference.TBoxEngine;
import com.ibm.iodt.sor.rete.ReteGraph;
import com.ibm.iodt.sor.rule.RuleIndex;
import com.ibm.iodt.sor.utils.Config;
import com.ibm.iodt.sor.utils.SORException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class DAO extends QueryDAOAdapter implements RuleIndex {

	private static Logger logger = Logger.getLogger(DAO.class);

    
    private ReentrantLock transactionLock = new ReentrantLock();	// This lock is used to manage threads' access to the transaction related methods
    protected static Connection globalConnection = null;	// The connection used to connect to the global meta data
    
    protected static Table tableKB;							
    protected static HashMap<String, Integer> kbNameMap = new HashMap<String, Integer>();	// This map stores knowledge base names and their id
    protected AbstractTransactionTable[] termTables;
    protected static HashMap<String, DAO> kbObjectMap 
    		= new HashMap<String, DAO>();							// This map stores knowledge base names and their current DAO object
	
    // Constants for fetching new term ID
    protected static final int FREE_ID_BLOCK_LENGTH = 1000;		// The number of new term IDs fetched at a time
    /**
     * One slot per term type, so term type codes must lie in 0 to 12.
     */
    protected long[] maxID = new long[13];						// Used by each term type. The maximum term ID used in the table for the current knowledge base. In other words, new term ID should start from (maxID+1)
    protected long[] lastFetchedID = new long[13];				// Used by each term type. The last fetched free ID for current knowledge base 
    protected int[] freeIDIndex = new int[13];					// Used by each term type. The store of free IDs. The current index to assign
    /**
     * Each term type holds one block of FREE_ID_BLOCK_LENGTH prefetched IDs, used from freeIDIndex
     * onward.
     */
    protected long[][] freeID = new long[13][FREE_ID_BLOCK_LENGTH];	// The store of free IDs
    
    // Variables used for transactions
    protected int updateCount = 0;
    protected boolean isInTransaction = false;	// Indicate whether the current DAO instance is in a transaction
    protected boolean isBatch = false;
    protected long transactionTime;				// The transaction is started at this time
    
	protected TableCollection extraIndex = new TableCollection();
    protected ReteGraphUtil reteGraphUtil;
    protected HashMap<String, ReteGraph> reteMap = new HashMap<String, ReteGraph>();
    protected HashMap<Long, ArrayList<ReteGraph>> graphToReteGraphMap = new HashMap<Long, ArrayList<ReteGraph>>();
    protected TBoxEngine tboxEngine;
    protected Latch latch;
    
    // Runtime table key of the random flag
    protected static final String RUNTIME_KEY_RANDOM_FLAG = "randomFlag";	
    protected long localRuntime;
    /**
     * get kb name map
     * 
     * @return kbnameMap
     * @throws SORException
     */
    public static synchronized HashMap<String, Integer> getKBNameMap () throws SORException {
		// Loads the cache on first use, so the copy below is never taken from a map that was never
		// read.
		obtainGlobalConnection();
		// Returns a copy, so callers cannot change the shared cache or see later changes to it.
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
		// Runs once per process; after the connection is set, later calls neither reconnect nor
		// reload the knowledge base names.
		if (globalConnection == null) {
	    	try {
				globalConnection = Config.getConnection();
			} catch (SQLException e) {
				throw new SORException("Cannot get global connection.", e);
			}
			// Clears the map before reloading, so it holds only rows read from the table.
			kbNameMap.clear();
			// Get knowledge base names from global meta data table.
			SelectStatementBasic s = new SelectStatementBasic();
			s.addFrom(tableKB);
			// Result order matters: id is read as column 1 and name as column 2 below.
			s.addResult(tableKB.getColumn("id"));
			s.addResult(tableKB.getColumn("name"));
			Statement stmt = null;
		    try {
		    	stmt = globalConnection.createStatement();
		    	ResultSet rs = stmt.executeQuery(s.getSQL());
		    	while (rs.next()) {
		    		int id = rs.getInt(1);
		    		String name = rs.getString(2);
		    		// If two rows share a name, the later row's id replaces the earlier one.
		    		kbNameMap.put(name, new Integer(id));
		    	}
		    	rs.close();
		    	stmt.close();
		    }
			catch (SQLException e) {
				if (stmt != null) {
					try {stmt.close();} catch (SQLException e1) {}
				}
			}
		}
	}
	
	// Initialize extra index collection; indexes are clustered unless the database type is 5
    private synchronized void initExtraIndexCollection() {
    	queryLock();
    	// Clears first, so repeated calls do not add the same indexes twice.
    	extraIndex.clear();
    	
	    Table table = null;
	    Index index = null;
	    
		table = tableRelationshipIndividual.getTable();
		// Index names carry the kb suffix, so each knowledge base gets its own names. Leading
		// columns choose the lookup path: this one starts with objectid, ext2 with subjectid, ext3
		// and ext4 with predicateid.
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
		// On the typeOf table, this index starts with individualid and ext2 starts with classid,
		// covering lookups from either side.
		index = new Index("ind_ext_typeof" + kb, table.getColumn("individualid"), table.getColumn("classid"),table.getColumn("hend"),table.getColumn("graphid"));
		if (Config.getDatabaseType() != 5)
			index.setClustered(true);
		extraIndex.addIndex(index);
		
		index = new Index("ind_ext2_typeof" + kb, table.getColumn("classid"),table.getColumn("hend"), table.getColumn("individualid"),table.getColumn("graphid"));
		if (Config.getDatabaseType() != 5)
			index.setClustered(true);
		extraIndex.addIndex(index);
    } 
	
}
