package com.ibm.iodt.sor.rete;

import com.ibm.iodt.sor.db.sql.AbstractTableSingle;
import com.ibm.iodt.sor.db.sql.Column;
import com.ibm.iodt.sor.db.sql.Datatype;
import com.ibm.iodt.sor.db.sql.DatatypeFactory;
import com.ibm.iodt.sor.db.sql.SQLExpression;
import com.ibm.iodt.sor.db.sql.SQLExpressionConstant;
import com.ibm.iodt.sor.db.sql.SQLExpressionNull;
import com.ibm.iodt.sor.db.sql.Table;
import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * <p>
 * <code>TupleMapping</code> defines how a tuple maps to the columns of a table.
 * </p>
 */
public class TupleMapping {

	/**
	 * Constructs a tuple mapping using the name of given table, and the columns specified by <code>columnNames</code>
	 * @param table The table given.		 
	 * @param columnNames the names of columns that this mapping is applied
	 * @param keyColumns the names of the key columns; each must also appear in <code>columnNames</code>
	 * */
	public TupleMapping(AbstractTableSingle table, String[] columnNames, String[] keyColumns) {
		this(table.getName(), table, columnNames, keyColumns);		
	}	
	
	/**	 
	 * 
	 * Constructs a tuple mapping using the specified name, and the columns specified by <code>columnNames</code>
	 * @param name name of the mapping
	 * @param table The table given.		 
	 * @param columnNames the names of columns that this mapping is applied
	 * @param keyColumns the names of the key columns; each must also appear in <code>columnNames</code>
	 * */
	public TupleMapping(String name, AbstractTableSingle table, String[] columnNames, String[] keyColumns) {
		if (columnNames.length == 0)
			throw new SORRuntimeException("A tuple must contain at least one element.");
					
		this.name = name;
		this.table = table;
		
		// The hash starts from the table and folds in each column name in turn. Shifting before
		// each addition makes the result depend on column order. For example, a start of 16 and a
		// name hashing to 1 gives (16 >>> 3) + 1 = 3.
		this.hashCache = table.hashCode();
		this.elementCount = columnNames.length;			
		
		columns = new Column[elementCount];
		datatypes = new Datatype[elementCount];
		for (int i = 0; i < elementCount; i++) {
			columns[i] = table.getColumn(columnNames[i]);
			
			// check duplicated columns
			for (int j = 0; j < i; j++) {
				// Columns are compared as Column objects, so each column may appear in the mapping
				// at most once.
				if (columns[j].equals(columns[i]))
					throw new SORRuntimeException("Duplicated column names detected in the mapping.");
			}
			
			// calculate hash code			
			hashCache = (hashCache >>> 3) + columns[i].getName().hashCode();
						
			// only support few data types
			this.datatypes[i] = columns[i].getDatatype();
			// Only these three integer types are accepted; a column of any other type aborts
			// construction.
			if (!this.datatypes[i].equals(DatatypeFactory.createSmallInt())
					&& !this.datatypes[i].equals(DatatypeFactory.createInt())
					&& !this.datatypes[i].equals(DatatypeFactory.createBigInt()))
				throw new SORRuntimeException("Only columns with type SMALLINT, INT and BIGINT are supported.");
		}		
		
		if (keyColumns.length == 0) 
			throw new SORRuntimeException("At least one column shoule be specified as key column.");
		
		// isKeyColumn runs parallel to columns: entry j is true when columns[j] is a key.
		isKeyColumn = new boolean[this.columns.length];
		for (int i = 0; i < keyColumns.length; i++) {
			Column c = table.getColumn(keyColumns[i]);
			// The loop runs one past the last column. Reaching j == elementCount means the key
			// matched no mapped column, so construction throws. Naming the same key twice only
			// sets the same flag again.
			for(int j = 0; j <= elementCount; j++) {
				if (j == elementCount) 
					throw new SORRuntimeException("Key column \"" + keyColumns[i] + "\" must also appear in column mappings.");
				
				if (columns[j].equals(c)) {
					this.isKeyColumn[j] = true;
					break;
				}
			}			
		}
		
		// Key flags are mixed into the hash, matching equals, which compares them.
		hashCache ^= Arrays.hashCode(this.isKeyColumn);
	}
	
	/**
	 * Same as the five-argument form, using the table name as the mapping name.
	 */
	public TupleMapping(AbstractTableSingle table, String[] columnNames, Datatype[] datatypes, String[] keyColumns) {
		this(table.getName(), table, columnNames, datatypes, keyColumns);
	}
	
	/**
	 * Constructs a tuple mapping using the specified name, table, column names and data types (for raw data)
	 * @param name name of the mapping
	 * @param table The table given.
	 * @param columnNames the names of columns that this mapping is applied
	 * @param datatypes the data types of the columns at the corresponding positions
	 * @param keyColumns the names of the key columns; each must also appear in <code>columnNames</code>
	 */
	public TupleMapping(String name, AbstractTableSingle table, String[] columnNames, Datatype[] datatypes, String[] keyColumns) {
		if (columnNames.length == 0)
			throw new SORRuntimeException("A tuple must contain at least one element.");
		
		// datatypes is read by position, so it must line up one-to-one with columnNames.
		if (columnNames.length != datatypes.length)
			throw new SORRuntimeException("The length of columnNames and datatypes does not match.");
					
		this.name = name;
		this.table = table;
		
		this.hashCache = table.hashCode();
		this.elementCount = columnNames.length;			
		
		this.columns = new Column[elementCount];
		this.datatypes = new Datatype[elementCount];
		for (int i = 0; i < elementCount; i++) {
			this.columns[i] = table.getColumn(columnNames[i]);			
			
			// calculate hash code			
			hashCache = (hashCache >>> 3) + columns[i].getName().hashCode();

			// check duplicated columns
			for (int j = 0; j < i; j++) {
				if (this.columns[j].equals(this.columns[i]))
					throw new SORRuntimeException("Duplicated column names detected in the mapping.");
			}

			// only support few data types
			this.datatypes[i] = datatypes[i];
			// Here the datatypes come from the caller rather than the table's columns, but the
			// same three types are the only ones accepted.
			if (!this.datatypes[i].equals(DatatypeFactory.createSmallInt())
					&& !this.datatypes[i].equals(DatatypeFactory.createInt())
					&& !this.datatypes[i].equals(DatatypeFactory.createBigInt()))
				throw new SORRuntimeException("Only columns with type SMALLINT, INT and BIGINT are supported.");
		}
				
		if (keyColumns.length == 0) 
			throw new SORRuntimeException("At least one column shoule be specified as key column.");
		
		this.isKeyColumn = new boolean[this.columns.length];
		for (int i = 0; i < keyColumns.length; i++) {
			Column c = table.getColumn(keyColumns[i]);
			for(int j = 0; j <= elementCount; j++) {
				if (j == elementCount) 
					throw new SORRuntimeException("Key column \"" + keyColumns[i] + "\" must also appear in column mappings.");
				
				if (this.columns[j].equals(c)) {
					this.isKeyColumn[j] = true;
					break;
				}
			}			
		}
		
		// Key flags are mixed into the hash, matching equals, which compares them.
		hashCache ^= Arrays.hashCode(this.isKeyColumn);
	}	
	
	/**
	 * get name of mapping
	 * @return name of mapping
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * get element count
	 * @return element count
	 */
	public int getElementCount() {
		return this.elementCount;
	}
	
	/** return the table associated with the tuple mapping*/	
	public AbstractTableSingle getTable() {
		return this.table;
	}
	
	/**
	 * get an array of columns
	 * @return columns in an array 
	 */
	public Column[] getColumns() {
		// Returns the internal array, so changes made by the caller alter this mapping.
		return this.columns;
	}
	
	/**
	 * whether the column at the position is a key column 
	 * @param columnPos column position
	 * @return whether the column at the position is a key column 
	 */
	public boolean isKeyColumn(int columnPos) {
		return this.isKeyColumn[columnPos];
	}
	
	/**
	 * get an array of datatypes
	 * @return datatypes in an array 
	 */
	public Datatype[] getDatatypes() {
		// Returns the internal array, so changes made by the caller alter this mapping.
		return this.datatypes;
	}
	
	/**
	 * Only a mapping over a Table is writable; any other AbstractTableSingle is read-only.
	 */
	public boolean isReadOnly() {
		return !(this.table instanceof Table);
	}
	
	/**
	 * Sets and returns the graph IDs (0-n) for reading data, including default graph (-1)
	 * @param graphIDs the graph IDs
	 * @return the current tuple mapping object
	 */
	public TupleMapping setInputGraphIDs(long... graphIDs) {
		// null clears the input graphs. Duplicates are dropped through a HashSet, so the stored
		// order follows the set, not the arguments; (3, -1, 3) stores two IDs.
		if (graphIDs == null)
			this.inputGraphIDs = null;
		else {
			// remove duplicate ids
			HashSet<Long> set = new HashSet<Long>();
			for(long id : graphIDs)
				set.add(id);
	
			this.inputGraphIDs = new long[set.size()];
			int index = 0;
			for (Long id : set) {
				this.inputGraphIDs[index++] = id;
			}			
		}		
		return this;
	}
	
	/**
	 * get the graph IDs (0-n) for reading, including default graph (-1)
	 * @return the graph IDs (0-n) for reading, including default graph (-1)
	 */
	public long[] getInputGraphIDs() {
		return this.inputGraphIDs;
	}
	
	/** 
	 * set the graph ID (0-n) for writing, including default graph (-1)
	 * @return the current tuple mapping object
	 * */
	public TupleMapping setOutputGraphID(long graphID) {	
		
		// Every negative ID collapses to -1, the default graph, so -7 and -1 are stored alike.
		if (graphID < 0)
			this.outputGraphID = -1;
		else
			this.outputGraphID = graphID;
		
		return this;
	}
		
	/** get the graph ID (0-n) for writing, including default graph (-1)*/
	public long getOutputGraphID() {
		return this.outputGraphID;
	}
	
	/**
	 * set column value to be used in INSERT statement
	 * @param columnName name of the column
	 * @param value column value to be used in INSERT statement; null will remove the column-value pair
	 * @return the current tuple mapping object
	 */
	public TupleMapping setOutputValue(String columnName, Object value) {
		// Column names are lower-cased on both set and get, so lookups ignore case. Short,
		// Integer, Long and String are wrapped in SQLExpressionConstant; any other type throws.
		if (value == null) {
			outputValueMap.remove(columnName.toLowerCase());
		} else if (value instanceof SQLExpressionConstant) {
			outputValueMap.put(columnName.toLowerCase(), (SQLExpressionConstant) value);
		} else if (value instanceof SQLExpressionNull) {
			outputValueMap.put(columnName.toLowerCase(), (SQLExpressionNull) value);
		} else if (value instanceof Short) {
			outputValueMap.put(columnName.toLowerCase(), new SQLExpressionConstant(((Short) value).shortValue()));
		} else if (value instanceof Integer) {
			outputValueMap.put(columnName.toLowerCase(), new SQLExpressionConstant(((Integer) value).intValue()));
		} else if (value instanceof Long) {
			outputValueMap.put(columnName.toLowerCase(), new SQLExpressionConstant(((Long) value).longValue()));
		} else if (value instanceof String) {
			outputValueMap.put(columnName.toLowerCase(), new SQLExpressionConstant((String) value));
		} else {
			throw new SORRuntimeException("Unexpected value type: " + value.getClass());
		}
		
		return this;
	}
	
	/**
	 * get output value in INSERT statement
	 * @param columnName the name of the column
	 * @return SQLExpression containing output value
	 */
	public SQLExpression getOutputValue(String columnName) {
		return outputValueMap.get(columnName.toLowerCase());
	}	
	
	/**
	 * Two mappings are equal when their output graph, table, column names in order and key flags
	 * match. Name, datatypes, input graphs and output values are ignored.
	 */
	public boolean equals(Object o) {
		if (o == null || !(o instanceof TupleMapping))
			return false;
		
		if (this == o)
			return true;

		TupleMapping t = (TupleMapping)o;
		
		if (t.outputGraphID != this.outputGraphID)
			return false;
		
		if (!t.table.equals(this.table))
			return false;

		if (t.elementCount != this.elementCount)
			return false;

		for (int i = 0; i < elementCount; i++)
			if (!t.columns[i].getName().equals(this.columns[i].getName()))
				return false;
		
		if (!Arrays.equals(t.isKeyColumn, this.isKeyColumn))
			return false;
		
		return true;
	}
	
	public int hashCode() {
		// The long sum is truncated to int; with the default output graph of -1 this is hashCache
		// - 1. outputGraphID is included because equals compares it.
		return (int) (hashCache + outputGraphID);
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.name);
		sb.append("[");
		for(int i = 0; i < this.elementCount; i++) {
			if (i > 0)
				sb.append(",");
			// Elements print as letters by position, so three columns give name[A,B,C]. "(GID=n)"
			// is appended only when the output graph is not -1.
			sb.append((char)((int) 'A' + i));					
		}
		sb.append("]");
		
		if (this.outputGraphID != -1) {
			sb.append("(GID=");
			sb.append(this.outputGraphID);
			sb.append(")");
		}
		
		return sb.toString();
	}
	
	/**
	 * binding needs at least elementCount entries. null prints "?", a Long prints its value, and
	 * anything else must be an Integer printed as a letter; {null, 5L, 0} prints name[?,5,A].
	 */
	public String toString(Object[] binding) {
		StringBuffer sb = new StringBuffer();
		sb.append(this.name);
		sb.append("[");
		for(int i = 0; i < elementCount; i++) {
			if (i > 0)
				sb.append(",");
			
			if (binding[i] == null)
				sb.append("?");
			else if (binding[i] instanceof Long)
				sb.append(binding[i]);
			else
				sb.append((char)((int) 'A' + ((Integer)binding[i])));
		}
		sb.append("]");
		
		if (this.outputGraphID != -1) {
			sb.append("(GID=");
			sb.append(this.outputGraphID);
			sb.append(")");
		}
		
		return sb.toString();
	}
	
	private String name;
	private AbstractTableSingle table;
	private int elementCount;
	private Column[] columns;
	private Datatype[] datatypes;
	private boolean[] isKeyColumn;
	private int hashCache;
	
	/** the graph IDs for reading, including default graph (-1) */
	private long[] inputGraphIDs = null;
	
	/** the graph ID for writing, including default graph (-1)*/
	private long outputGraphID = -1;
	
	/** column values to be used in INSERT statements, keyed by lower-cased column name */
	private HashMap<String, SQLExpression> outputValueMap = new HashMap<String, SQLExpression>();
}
