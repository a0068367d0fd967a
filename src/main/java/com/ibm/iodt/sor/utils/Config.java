package com.ibm.iodt.sor.utils;

import com.ibm.iodt.sor.db.DAO;
import com.ibm.iodt.sor.inference.PelletEngineImpl;
import com.ibm.iodt.sor.inference.TBoxEngine;
import com.ibm.iodt.sor.inference.TBoxEngineImpl;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * This class provides constants, static methods and static information for the sor.jar
 * 
 * The SOR has an externally configured database. The Config class is responsible
 * for specifying the configuration information for the SOR in a simple flat file.
 * 
 */
public class Config {
	/** Logger */
	private static Logger logger = Logger.getLogger(Config.class);
	
	/** <code>DERBY_DATABASE</code> */
	public static final int DERBY_DATABASE = 1; // derby or cloudscape
	
	/** <code>MYSQL_DATABASE</code> */
	public static final int MYSQL_DATABASE = 2;
	
	/** <code>ORACLE_DATABASE</code> */
	public static final int ORACLE_DATABASE = 3;
	
	/** <code>SQL_SERVER_DATABASE</code> */
	public static final int SQL_SERVER_DATABASE = 4;
	
	/** <code>DB2_DATABASE</code> */
	public static final int DB2_DATABASE = 5;
	
	/** <code>OTHER_DATABASE</code> */
	public static final int OTHER_DATABASE = 6;
	
	/**
	 * These are set by setConfigProperties and are null until then; getConnection reads them.
	 */
	private static String databaseURL, user, password, driver, tbox;
	
	private static boolean bConnectionPool;
	private static String JNDIName;
	private static int databaseType;
	
	private static DataSource ds;
	
	/** 
	 * Enable or disable fill caching based on configuration. 
	 */
	private static boolean isFillCache;
	/** Cache size as defined by the config file */
	private static int cacheSize;

	private static TBoxEngine tboxEngine;
	
	private static boolean isWAS;
	
	private static boolean isRDF;
	
	private static boolean withReasoning;
	
	/** 
	 * If multi thread or not
	 */
	private static boolean concurrencyMode;
	
	
	
	/**
	 * Determine the type of Database being used from the database product name
	 * reported by the connection metadata. Defaults to <code>OTHER_DATABASE</code>.
	 * @throws SORException if the database type cannot be determined
	 * @see Config#OTHER_DATABASE
	 */
	protected static void setConfigDatabaseType() throws SORException {
		
		// The type is set to OTHER_DATABASE before connecting, so it stays there if the connection
		// or metadata call fails.
		Connection con = null;
		
		// Default is OTHER_DATABASE
		databaseType = OTHER_DATABASE;
		
		try {
			
			// This opens a real connection, so the connection fields must already have been read.
			con = getConnection();

	    	DatabaseMetaData databaseMetaData = con.getMetaData();
	    	
	    	String databaseProductName = databaseMetaData.getDatabaseProductName();
	    	
	    	if (databaseProductName != null) {
	    		
	    		// Matching is case-insensitive and by substring. The first match in this order
	    		// wins, so a name containing both db2 and oracle counts as DB2.
	    		databaseProductName = databaseProductName.toLowerCase();
	    		
	    		if (databaseProductName.indexOf("db2") != -1) {
	    			
	    			databaseType = DB2_DATABASE;
	    			
	    		} else if (databaseProductName.indexOf("oracle") != -1) {
	    			
	    			databaseType = ORACLE_DATABASE;
	    			
	    		} else if (databaseProductName.indexOf("derby") != -1 || databaseProductName.indexOf("cloudscape") != -1) {
	    			
	    			databaseType = DERBY_DATABASE;
	    			
	    		} else if (databaseProductName.indexOf("mysql") != -1) {
	    			
	    			databaseType = MYSQL_DATABASE;
	    			
	    		} else if (databaseProductName.indexOf("sqlserver") != -1) {
	    			
	    			databaseType = SQL_SERVER_DATABASE;
	    			
	    		}
	    		
	    	}
	    	
		} catch (SQLException e) {
			
			logger.warn("error occurred whilst determining database type " + e);
		    
			throw new SORException("error occurred whilst determining database type", e);
			
		} finally {
			
			if (con != null) {
				try {
					logger.info("closing connection " + Integer.toHexString(System.identityHashCode(con)));
					// A failed close also throws SORException, which replaces any exception
					// already leaving the try block.
					con.close();
				} catch (SQLException e ) {
					logger.warn("SQLException when closing connection.", e);
					throw new SORException("SQL Exception when closing connection.", e);
				}
			}
		}
			
	}

	/**
	 * Read the configuration properties and set the appropriate values used by the 
	 * application.
	 * 
	 * @param props The configuration properties.
	 * @throws SORException If the configuration is not correctly formatted. 
	 * @see Config
	 */
	protected static boolean setConfigProperties(Properties props) throws SORException {
		// Pooling and concurrency are reset to off before parsing. A failure part way leaves them
		// off, while fields read before the failure keep their new values.
		bConnectionPool = false; // default
		concurrencyMode = false; // default, i.e., don't support concurrency
		try {
			// Connection settings are read first because setConfigDatabaseType opens a connection
			// with them. A database that cannot be reached fails the whole configuration, and
			// later properties are not read.
			databaseURL = props.getProperty("Database");
			driver = props.getProperty("Driver");
			tbox = props.getProperty("TboxEngine");
			user = props.getProperty("User");
			password = props.getProperty("Password");
			// ConnectionPool, Concurrency, WAS, WithReasoning and RDF are required. A missing one
			// throws NullPointerException, which the catch below turns into SORException. Only the
			// value true, ignoring case, enables them. JNDIName is read only when pooling.
			if ((props.getProperty("ConnectionPool").toLowerCase()).equals("true")) {
				bConnectionPool = true;
				JNDIName = props.getProperty("JNDIName");
			}

			// Set Config.databaseType based on the datasource
			setConfigDatabaseType();

			if ((props.getProperty("Concurrency")).toLowerCase().equals("true")) {
				concurrencyMode = true;
			} else {
				concurrencyMode = false;
			}

			// set fill cache flag
			if (props.getProperty("FillCache") != null) {
				// FillCache is optional; missing or any value but false, ignoring case, turns fill
				// caching on. A missing CacheSize gives 60, and a non-numeric one fails parsing
				// and becomes SORException.
				if (props.getProperty("FillCache").equalsIgnoreCase("false"))
					isFillCache = false;
				else
					isFillCache = true;
			}
			else
				isFillCache = true;

			// set cache size
			if (props.getProperty("CacheSize") != null)
				cacheSize = Integer.parseInt(props.getProperty("CacheSize"));
			else
				cacheSize = 60;

			if ((props.getProperty("WAS")).toLowerCase().equals("true")) {
				isWAS = true;
			} else {
				isWAS = false;
			}
			if ((props.getProperty("WithReasoning")).toLowerCase().equals("true")) {
				withReasoning = true;
			} else {
				withReasoning = false;
			}
			if ((props.getProperty("RDF")).toLowerCase().equals("true")) {
				isRDF = true;
			} else {
				isRDF = false;
			}

		} catch (Exception e) {
			logger.warn("Invalid configuration", e);
			// Every failure, including a SORException from the database type check, is wrapped
			// again as an invalid configuration.
			throw new SORException("Invalid configuration", e);
		}
		// Never returns false; failures throw.
		return true;
	
	}
	
	public static boolean setConfigFile(InputStream in) throws SORException {
		Properties props = new Properties();
		try {
			// Properties.load throws IllegalArgumentException on a malformed unicode escape. The
			// stream is not closed here, so the caller keeps ownership of it.
			props.load(in);
			return setConfigProperties(props);
		} catch (IOException e) {
			logger.warn("IOException in reading config file", e);
			throw new SORException("IOException in reading config file", e);
		} catch (IllegalArgumentException e) {
			logger.warn("Error parsing config file", e);
			throw new SORException("Error parsing config file", e);
		}
	}
	
	
	/**
	 * Return the type of Database being used. One of:
	 * <code>DERBY_DATABASE</code>, <code>MYSQL_DATABASE</code>, <code>ORACLE_DATABASE</code>,
	 * <code>SQL_SERVER_DATABASE</code>, <code>DB2_DATABASE</code> or <code>OTHER_DATABASE</code>.
	 * @return database type. The database type is based on the database 
	 *         product name reported by the connection metadata.
	 * @see Config#OTHER_DATABASE
	 */
	public static int getDatabaseType() {
		return databaseType;
	}
	
	
	/**
	 * Return whether or not intersection queries are supported
	 * for given the currently configured datasource.
	 */
	public static boolean isIntersectSupported() {
		
		// If is MySQL, don't use intersection
		if (databaseType != MYSQL_DATABASE) {
			// Every type but MySQL, including OTHER_DATABASE, is treated as supporting INTERSECT.
			return true;
		}
		
		return false;
	}
	
	/**
	 * Return whether or not EXCEPT queries are supported
	 * for given the currently configured datasource.
	 */
	public static boolean isExceptSupported() {
		
		// If is MySQL or Oracle, don't use EXCEPT
		if (databaseType != MYSQL_DATABASE && databaseType != ORACLE_DATABASE) {
			// Every type but MySQL and Oracle, including OTHER_DATABASE, is treated as supporting
			// EXCEPT.
			return true;
		}
		
		return false;
	}

	
	/** 
	 * <code>getDatabaseURL</code> 
	 * @return the JDBC database connection URL as defined in the configuration properties file.
	 */
	public static String getDatabaseURL() {
		return databaseURL; 
	}
	
	
	/** 
	 * <code>getPassword</code> methods gets the password the SOR uses for connection to the database.
	 * @return the user password used for the database connection
	 */
	public static String getPassword() {
		return password;
	}

	public static String getUser() {
		return user;
	}
	
	public static String getDriver() {
		return driver;
	}
	
	
	/**
	 * Enable or disable fill caching 
	 */
	public static boolean isFillCache() {
	    return isFillCache;
	}
	
	
	/** 
	 * Cache size as defined by the config file 
	 */
	public static int getCacheSize() {
	    return cacheSize;
	}
	
	
	/**
	 * Install the SOR into a JDBC database. This method will create all of the tables
	 * required by the SOR.
	 * @return <code>true</code> if all of the required tables were created.
	 * 
	 * @see DAO 
	 */
	public static boolean install() { 
		return DAO.install();
	}
	
	
	/**
	 * Uninstall the SOR from a JDBC database. This method will remove all of the tables
	 * required by the SOR.
	 * @return <code>true</code> if all of the required tables were removed.
	 * 
	 * @see DAO 
	 */
	public static boolean uninstall() { 
		return DAO.uninstall();
	}
	
	/**
	 * <code>getIsConnectionPool</code><br/>
	 * @return <code>true</code> if a connection pool is being used
	 * @see Config#getConnection()
	 */
	public static boolean getIsConnectionPool() {
		
		return bConnectionPool;
	}
	
	/**
	 * if using the connection pool for the SOR, then 
	 * get a datasource for this SOR using JNDI. 
	 * The datasource is obtained one time only from the 
	 * JNDI server and null will be returned if a datasource 
	 * cannot be obtained
	 * @return a <code>javax.sql.DataSource</code>
	 */
	public static DataSource getDataSource() {
		
		// The looked-up DataSource is cached for later calls. If the lookup fails, ds stays null,
		// the next call tries again, and getConnection reports SORException.
		if (ds==null) {
			Context ctx = null;
			try {
				ctx = new InitialContext();
				ds = (javax.sql.DataSource) ctx.lookup(JNDIName);
			} catch (Exception e) {
				logger.error("cannot get datasource: " + e);
				e.printStackTrace();
				
			}
			return ds;
		}
		return ds;
	}
	
	/**
	 * returns a connection either from a connection pool or from the 
	 * JDBC driver manager.
	 * connections pooling is configured in the configuration file 
	 * @throws SORException if a connection cannot be obtained
	 * @throws SQLException if a jdbc error occurs
	 */
	public static Connection getConnection() throws SQLException, SORException {
		
		Connection con = null;
		
		if(getIsConnectionPool()) {
			javax.sql.DataSource ds = getDataSource();
			
			if (ds!=null) {
				con = ds.getConnection();
			}
			else {
				throw new SORException("Can not get datasource");
			}			
		} else {	
			//convention appears to be try and create driver, this is why we init the driver:
			try {
				 // Loading the driver class lets it register with DriverManager. A missing or null
				 // Driver setting fails here as SORException.
				 Class.forName(getDriver()).newInstance();
			 } 
			 catch (Exception e) {
				 throw new SORException("Cannot create JDBC driver.", e);
			 }
			
			// In both branches the caller owns the returned connection and must close it.
			con = DriverManager.getConnection(getDatabaseURL(), getUser(), getPassword());
		}
		
		// The identity hash pairs this log line with the closing connection line for the same
		// connection.
		logger.info("got connection " + Integer.toHexString(System.identityHashCode(con)));
		return con;
	}
	
	public static TBoxEngine getTBoxEngine() {
		// The engine is chosen once, so later configuration changes do not switch it. A TboxEngine
		// value of pellet, ignoring case, selects Pellet and any other value selects
		// TBoxEngineImpl. A missing value throws NullPointerException.
		if (tboxEngine==null) {
			if (tbox.toLowerCase().equals("pellet")) {				
				tboxEngine = PelletEngineImpl.getInstance();
			} else {
				tboxEngine = TBoxEngineImpl.getInstance();
			}	
		}
		
		return tboxEngine;
	}
	
	/**
	 * Return true if want to support concurrent query
	 * @return
	 */
	public static boolean getConcurrencyMode() {
		return concurrencyMode;
	}
	
	/**
	 * Return true if using WAS with multiple users
	 * @return
	 */
	public static boolean isWAS() {
		return isWAS;
	}
	
	/**
	 * Return true if configured with reasoning.
	 * @return boolean 
	 */
	public static boolean withReasoning() {
		return withReasoning;
	}
	
	/**
	 * Return true if configured for RDF.
	 * @return boolean 
	 */
	public static boolean isRDF() {
		return isRDF;
	}
	
}
