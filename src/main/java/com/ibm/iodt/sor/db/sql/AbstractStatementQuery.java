package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class AbstractStatementQuery extends AbstractStatement
{
    /**
     * Create result set for the given query statement.<br>
     * @return
     *           The result set of the query.
     * @throws SQLException
     *          If there are some database query errors.
     */
    public ResultSet executeQuery() throws SQLException
    {
	// If prepareStatement was never called or the prepare failed, this throws a runtime exception
	// instead of querying.
	this.confirmPStmt();
	if (pstmt != null)
	    return pstmt.executeQuery();
	else
	    throw new SORRuntimeException("PreparedStatement object is not created.");
    }
}
