package com.ibm.iodt.sor.db.sql;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.sql.SQLException;

public abstract class AbstractStatementUpdate extends AbstractStatement
{    
    /**
     * Execute the prepared statement.
     * @return
     *          The number of tuples affected totally.
     * @throws SQLException
     *          If there are some database errors.
     */
    public int executeUpdate() throws SQLException
    {
	// With no prepared statement, this throws SORRuntimeException rather than SQLException.
	this.confirmPStmt();
	if (pstmt != null)
	    return pstmt.executeUpdate();
	else 
	    throw new SORRuntimeException("PreparedStatement object is not created.");
    }
}
