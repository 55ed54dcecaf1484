package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * Interface to wrap the java.sql.DatabaseMetaData class, specifically used to pull information to identify
 * the type and version of the database in use.
 *
 *
 */
public interface ISQLMetaDataWrapper
{

    /**
     *
     * @return Database Product Version used by DBMetaData Creator
     * @throws Exception Unwrapped exception from the native database API
     */
    public String getDatabaseProductVersion() throws Exception;

    /**
     *
     * @return Database Product Name used by DBMetaData Creator
     * @throws Exception Unwrapped exception from the native database API
     */
    public String getDatabaseProductName() throws Exception;

    /**
     * Database URL used by DBMetaData Creator
     * @return String
     * @throws Exception Unwrapped exception from the native database API
     */
    public String getURL() throws Exception;
}
