package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * This class is for all SQL statements, both select statements and update statements.<br>
 * Parameters ({@link SQLExpressionConstant}) are registered to the statement, and their values
 * are set on the prepared statement with the setValue() and setNull() methods.<br>
 * For example, <code>setValue(0, 20);</code> sets the int value of the parameter with index 0.<br>
 */
public abstract class AbstractStatement
{
    private static Logger log = Logger.getLogger(AbstractStatement.class);

    /**
     * All the registered parameters, in registration order.
     */
    protected ArrayList<SQLExpressionConstant> parameterList = new ArrayList<SQLExpressionConstant>();
    /**
     * Parameters must appear in the returned SQL as ?n. Each n must be below the number of
     * registered parameters, because prepareStatement uses n as an index into parameterPosition.
     */
    public abstract String getSQL();

    /**
     * Register a parameter to the statement. Its index is its position in the registration order, starting from 0.
     * @param c The parameter to register.
     */
    public void registerParameter(SQLExpressionConstant c)
    {
	parameterList.add(c);
    }

    /**
     * Get the parameter at given index. The index starts from 0.
     */
    protected SQLExpressionConstant getParameter(int index)
    {
	return parameterList.get(index);
    }

    /**
     * Set the value for int parameter. <br>
     * Note: {@link #prepareStatement(Connection)} should be invoked before setting the value on the prepared statement.
     */
    public void setValue(int index, int value)
    {
	// The value is kept on the parameter even when pstmt is null, for example before
	// prepareStatement or after a failed prepare.
	getParameter(index).setValue(value);
	// Creates pstmt here the first time a value is set after prepareStatement.
	this.confirmPStmt();
	if (this.pstmt != null)
	{
	    try
	    {
		// A parameter used n times in the SQL has n positions, and each one gets the value.
		for (Integer i : parameterPosition.get(index))
		    pstmt.setInt(i, value);
	    }
	    catch (SQLException e)
	    {
		throw new SORRuntimeException("Database error when setting value.", e);
	    }
	}
    }

    /**
     * Set the value for long parameter. <br>
     * Note: {@link #prepareStatement(Connection)} should be invoked before setting the value on the prepared statement.<br>
     */
    public void setValue(int index, long value)
    {
	getParameter(index).setValue(value);
	this.confirmPStmt();
	if (this.pstmt != null)
	{
	    try
	    {
		for (Integer i : parameterPosition.get(index))
		    pstmt.setLong(i, value);
	    }
	    catch (SQLException e)
	    {
		throw new SORRuntimeException("Database error when setting value.", e);
	    }
	}
    }

    /**
     * Set the value for float parameter. <br>
     * Note: {@link #prepareStatement(Connection)} should be invoked before setting the value on the prepared statement.<br>
     */
    public void setValue(int index, float value)
    {
	getParameter(index).setValue(value);
	this.confirmPStmt();
	if (this.pstmt != null)
	{
	    try
	    {
		for (Integer i : parameterPosition.get(index))
		    pstmt.setFloat(i, value);
	    }
	    catch (SQLException e)
	    {
		throw new SORRuntimeException("Database error when setting value.", e);
	    }
	}
    }

    /**
     * Set the value for double parameter. <br>
     * Note: {@link #prepareStatement(Connection)} should be invoked before setting the value on the prepared statement.<br>
     */
    public void setValue(int index, double value)
    {
	getParameter(index).setValue(value);
	this.confirmPStmt();
	if (this.pstmt != null)
	{
	    try
	    {
		for (Integer i : parameterPosition.get(index))
		    pstmt.setDouble(i, value);
	    }
	    catch (SQLException e)
	    {
		throw new SORRuntimeException("Database error when setting value.", e);
	    }
	}
    }

    /**
     * Set the value for String parameter. <br>
     * Note: {@link #prepareStatement(Connection)} should be invoked before setting the value on the prepared statement.<br>
     */
    public void setValue(int index, String value)
    {
	getParameter(index).setValue(value);
	this.confirmPStmt();
	if (this.pstmt != null)
	{
	    try
	    {
		for (Integer i : parameterPosition.get(index))
		    pstmt.setString(i, value);
	    }
	    catch (SQLException e)
	    {
		throw new SORRuntimeException("Database error when setting value.", e);
	    }
	}
    }

    /**
     * Set the value for Boolean parameter, stored as 1 for true and 0 for false. <br>
     * Note: {@link #prepareStatement(Connection)} should be invoked before setting the value on the prepared statement.<br>
     */
    public void setValue(int index, boolean value)
    {
	getParameter(index).setValue(value);
	this.confirmPStmt();
	if (this.pstmt != null)
	{
	    try
	    {
		for (Integer i : parameterPosition.get(index))
		    pstmt.setInt(i, value ? 1 : 0);
	    }
	    catch (SQLException e)
	    {
		throw new SORRuntimeException("Database error when setting value.", e);
	    }
	}
    }

    /**
     * Set the value of the corresponding parameter to null.
     * @param index
     */
    public void setNull(int index)
    {
	getParameter(index).setNull();
	this.confirmPStmt();
	if (this.pstmt != null)
	{
	    try
	    {
		int sqlType;
		// Result types 1 and 4 map to INTEGER, and 2 maps to VARCHAR. Any other type throws after
		// the parameter has already been set to null.
		switch (getParameter(index).getResultType())
		{
		    case 1:
		    case 4:
			sqlType = java.sql.Types.INTEGER;
			break;
		    case 2:
			sqlType = java.sql.Types.VARCHAR;
			break;
		    default:
			throw new SORRuntimeException("Unexpected result type value.");
		}
		for (Integer i : parameterPosition.get(index))
		    pstmt.setNull(i, sqlType);
	    }
	    catch (SQLException e)
	    {
		throw new SORRuntimeException("Database error when setting value.", e);
	    }
	}
    }

    // /////////////////////////////////////////////////////////////////
    // Method to create and maintain prepared statements
    // /////////////////////////////////////////////////////////////////

    /**
     * Prepared statement for execution. It is created from {@link #pstmtSQL} by {@link #confirmPStmt()}.
     */
    protected PreparedStatement pstmt = null;

    /**
     * SQL built from {@link #getSQL()} with the parameter numbers removed. This field will be set to null when {@link #pstmt} is created.
     */
    protected String pstmtSQL = null;

    /**
     * Database connection used to create {@link #pstmt}. This field will be set to null when {@link #pstmt} is created.
     */
    protected Connection pstmtConn = null;

    /**
     * For each registered parameter, the 1-based positions of its question marks in {@link #pstmtSQL}.<br>
     * A parameter used several times in the statement has several positions.
     */
    protected ArrayList<ArrayList<Integer>> parameterPosition = new ArrayList<ArrayList<Integer>>();

    /**
     * Prepare the {@link #pstmtSQL} for the {@link #pstmt} to be created in the database.<br>
     * This method does not create {@link PreparedStatement} yet, it only rewrites the SQL and keeps the given connection.
     * The `real` creation of {@link #pstmt} happens in {@link #confirmPStmt()}.
     * @param conn
     *          The connection used to create {@link #pstmt}.<br>
     * @throws SQLException
     *           Declared for database errors.
     */
    public void prepareStatement(Connection conn) throws SQLException
    {
	try
	{
	    // Drops any earlier prepared statement so the new SQL replaces it. Errors while closing
	    // are ignored.
	    this.close();
	}
	catch (SQLException e)
	{
	}

	// Positions are rebuilt from scratch. A parameter registered after this call has no positions
	// until prepareStatement runs again.
	parameterPosition.clear();
	for (int i = 0; i < parameterList.size(); i++)
	{
	    // Each parameter is numbered by its registration index before getSQL is called below.
	    parameterList.get(i).setQuestionMark(i);
	    parameterPosition.add(new ArrayList<Integer>());
	}
	String sql = this.getSQL();
	// replace '?0', '?1', ... with '?', skipping quoted literals
	StringBuffer sb = new StringBuffer();
	// nextPosition is the 1-based JDBC position of the next '?' in the rewritten SQL. Example: "x
	// = ?0 AND y = ?1 AND z = ?0" becomes "x = ? AND y = ? AND z = ?" with positions [[1, 3],
	// [2]].
	int index = 0, nextPosition = 1;
	while (index < sql.length())
	{
	    int mIndex = sql.indexOf('\'', index);
	    int qIndex = sql.indexOf('?', index);
	    if (mIndex == -1 && qIndex == -1)
	    {
		sb.append(sql.substring(index));
		break;
	    }
	    else if (mIndex != -1 && (qIndex == -1 || qIndex > mIndex))
	    {
		// Jumps to the closing quote, so the literal, including any '?' inside it, is copied
		// unchanged. An unmatched quote throws.
		mIndex = sql.indexOf('\'', mIndex + 1);
		if (mIndex == -1)
		    throw new SORRuntimeException("Invalid SQL detected: " + sql);
		// copy directly
		sb.append(sql.substring(index, mIndex + 1));
		index = mIndex + 1;
	    }
	    else
	    {
		sb.append(sql.substring(index, qIndex + 1));
		index = qIndex + 1;
		// The digits after '?' give the parameter index. A '?' with no digits counts as index 0.
		int number = 0;
		while (index < sql.length() && sql.charAt(index) >= '0' && sql.charAt(index) <= '9')
		{
		    number = number * 10 + (sql.charAt(index) - '0');
		    index++;
		}
		parameterPosition.get(number).add(nextPosition++);
	    }
	}

	// Only the rewritten SQL and the connection are kept here. The database is first used in
	// confirmPStmt.
	this.pstmtConn = conn;
	this.pstmtSQL = sb.toString();
    }

    /**
     * Free up all the resources regarding the prepared statement.
     */
    public void close() throws SQLException
    {
	if (this.pstmt != null)
	{
	    this.pstmt.close();
	    this.pstmt = null;
	}
	// With pstmtSQL cleared, confirmPStmt creates nothing until prepareStatement is called again.
	this.pstmtSQL = null;
	this.pstmtConn = null;
    }

    /**
     * Create {@link #pstmt} from {@link #pstmtSQL} if it has not been created yet. On failure {@link #pstmt} is null.
     */
    protected void confirmPStmt()
    {
	try
	{
	    // pstmtSQL is non-null only between prepareStatement and the first successful prepare, so
	    // the statement is created at most once per prepareStatement.
	    if (this.pstmtSQL != null)
	    {
		this.pstmt = this.pstmtConn.prepareStatement(pstmtSQL);
		this.pstmtSQL = null;
		this.pstmtConn = null;
	    }
	}
	catch (SQLException ex)
	{
	    // pstmtSQL and pstmtConn stay set, so the next call tries the prepare again.
	    this.pstmt = null;
	    log.error("Prepare statement failed due to SQLException.", ex);
	}
    }
}
