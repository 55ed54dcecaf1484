package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * Interface for posting a SQL Statement to the underlying database, and retrieving and parsing the response.
 *
 *
 */
public interface ISQLStatementWrapper
{

    /**
     * returns a <code>ISQLResultSetWrapper</code> which wraps the java.sql.ResultSet from the underlying database
     * @param sql the query to execute
     * @return the wrapped result set
     * @throws Exception Unwrapped exception from the native database API
     */
    public ISQLResultSetWrapper executeQuery(String sql) throws Exception;

    /**
     * Closes the current <code>ISQLStatementWrapper</code>
     * @throws Exception Unwrapped exception from the native database API
     */
    public void close() throws Exception;

    /**
     *
     * @return the connection that created this statement
     * @throws Exception Unwrapped exception from the native database API
     */
    public ISQLConnectionWrapper getConnection() throws Exception;
}
