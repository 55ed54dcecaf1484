package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * Interface to support wrapping SQL Connections.
 *
 *
 */
public interface ISQLConnectionWrapper
{
    /**
     * Returns <code>ISQLMetaDataWrapper</code> which wraps the native java.sql.DatabaseMetaData.
     *
     * @return <code>ISQLMetaDataWrapper</code>
     * @throws Exception Unwrapped exception from the native database API
     */
    public ISQLMetaDataWrapper getMetaData() throws Exception;

    /**
     * Creates a <code>ISQLStatementWrapper</code> which implements the standard methods necessary to be able to access
     * and parse that data within a Resultset.
     *
     * @return <code>ISQLStatementWrapper</code>
     * @throws Exception Unwrapped exception from the native database API
     */
    public ISQLStatementWrapper createStatement() throws Exception;

    /**
     *
     * @return get Native Connection object
     */
    public Object getNativeObject();
}
