/*
 * Wraps the JDBC result set produced for a translated SPARQL query and lets callers read it by
 * variable name or by zero-based column. The constructor decides between two modes from the query
 * type. For ASK it reads one row to get a yes/no answer and closes the result set at once. For
 * SELECT it copies the variable names and their result-function codes into two parallel lists,
 * where entry i describes JDBC column i+1. Getters used in the wrong mode throw
 * SORRuntimeException, and as with JDBC, next() must be called before any value is read.
 */
package com.ibm.iodt.sor.query;

import com.ibm.iodt.sor.utils.SORRuntimeException;

import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SPARQLResultSet {
    /**
     * Underlying rows; in ASK mode it is already closed by the time the constructor returns.
     */
    protected java.sql.ResultSet rs;

    protected Query query;

    /**
     * Parallel to resultFunctionList, so index i in both lists describes the same zero-based
     * column.
     */
    protected ArrayList<String> variableNameList = new ArrayList<String>();

    protected ArrayList<Integer> resultFunctionList = new ArrayList<Integer>();

    protected boolean isAsk;

    protected boolean askResult;

    public SPARQLResultSet(java.sql.ResultSet rs, Query query) throws SQLException {
        this.rs = rs;
        this.query = query;
        // 1502 is the ASK query type
        isAsk = query.getType() == 1502;
        if (!isAsk) {
            Iterator<Variable> iter = query.getResultList().iterator();
            while (iter.hasNext()) {
                Variable v = iter.next();
                variableNameList.add(v.getName());
            }
            // Copied in the same order as the result variables, which keeps the two lists
            // index-aligned for findColumn.
            resultFunctionList.addAll(query.getResultFunctionList());
        } else {
            // True when the query matched at least one row; only the first call to next() matters
            // for ASK, so the result set is closed right away.
            askResult = rs.next();
            rs.close();
        }
    }

    public boolean isAsk() {
        return isAsk;
    }

    public boolean getAskResult() {
        if (!isAsk)
            throw new SORRuntimeException("This method is not available for SELECT queries.");
        return askResult;
    }

    public List<String> getVariableNameList() {
        if (isAsk)
            throw new SORRuntimeException("This method is not available for ASK queries.");
        return variableNameList;
    }

    public List<Integer> getResultFunctionList() {
        if (isAsk)
            throw new SORRuntimeException("This method is not available for ASK queries.");
        return resultFunctionList;
    }

    /**
     * Matches only columns carrying the plain-variable code, so an aggregate column with the same
     * variable name is skipped.
     */
    public int findColumn(String variableName) {
        // 2500 marks a plain variable result (no aggregate)
        return findColumn(variableName, 2500);
    }

    /**
     * Linear scan that returns the first column matching both name and function code, or -1. For
     * names [x, x] with codes [2500, 2501], findColumn("x", 2501) returns 1, which the getters
     * read as JDBC column 2. In ASK mode both lists are empty, so it returns -1 without throwing.
     */
    public int findColumn(String variableName, int aggregateFunction) {
        for (int i = 0; i < variableNameList.size(); i++) {
            if (variableNameList.get(i).equals(variableName)
                    && resultFunctionList.get(i) == aggregateFunction)
                return i;
        }
        return -1;
    }

    /**
     * Index-based getters take the zero-based index from findColumn and add 1 because JDBC columns
     * start at 1.
     */
    public String getString(int columnIndex) throws SQLException {
        if (isAsk)
            throw new SORRuntimeException("This method is not available for ASK queries.");
        return rs.getString(columnIndex + 1);
    }

    /**
     * An unknown name raises SORRuntimeException before JDBC is touched, rather than an
     * SQLException.
     */
    public String getString(String variableName) throws SQLException {
        if (isAsk)
            throw new SORRuntimeException("This method is not available for ASK queries.");
        int columnIndex = findColumn(variableName);
        if (columnIndex == -1)
            throw new SORRuntimeException("The variable " + variableName + " is not found.");
        return rs.getString(columnIndex + 1);
    }

    public Clob getClob(int columnIndex) throws SQLException {
        if (isAsk)
            throw new SORRuntimeException("This method is not available for ASK queries.");
        return rs.getClob(columnIndex + 1);
    }

    public Clob getClob(String variableName) throws SQLException {
        if (isAsk)
            throw new SORRuntimeException("This method is not available for ASK queries.");
        int columnIndex = findColumn(variableName);
        if (columnIndex == -1)
            throw new SORRuntimeException("The variable " + variableName + " is not found.");
        return rs.getClob(columnIndex + 1);
    }

    public String getString(String variableName, int aggregateFunction) throws SQLException {
        if (isAsk)
            throw new SORRuntimeException("This method is not available for ASK queries.");
        int columnIndex = findColumn(variableName, aggregateFunction);
        if (columnIndex == -1)
            throw new SORRuntimeException("The variable " + variableName + " is not found.");
        return rs.getString(columnIndex + 1);
    }

    public int getInt(int columnIndex) throws SQLException {
        if (isAsk)
            throw new SORRuntimeException("This method is not available for ASK queries.");
        return rs.getInt(columnIndex + 1);
    }

    /**
     * Reads the COUNT column for the variable as an int; a plain column of the same name is not
     * matched.
     */
    public int getCountResult(String variableName) throws SQLException {
        if (isAsk)
            throw new SORRuntimeException("This method is not available for ASK queries.");
        // 2501 marks a COUNT aggregate result
        int columnIndex = findColumn(variableName, 2501);
        if (columnIndex == -1)
            throw new SORRuntimeException("The variable " + variableName + " is not found.");
        return rs.getInt(columnIndex + 1);
    }

    /**
     * Advances the SELECT cursor; returns false once all rows are consumed.
     */
    public boolean next() throws SQLException {
        if (isAsk)
            throw new SORRuntimeException("This method is not available for ASK queries.");
        return rs.next();
    }

    /**
     * Has no mode check, so for ASK it closes a result set the constructor already closed.
     */
    public void close() throws SQLException {
        rs.close();
    }

}
