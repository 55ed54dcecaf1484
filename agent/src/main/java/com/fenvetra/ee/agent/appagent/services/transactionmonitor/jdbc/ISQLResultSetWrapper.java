package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * Interface for reading the rows of a result set returned by the underlying database.
 *
 *
 */
public interface ISQLResultSetWrapper
{

    /**
     *
     * Moves the cursor to the next row of the result set.
     *
     * @throws Exception Unwrapped exception from the native database API
     */
    public void next() throws Exception;

    /**
     *
     * @param index index of the column to read
     * @return value of the column in the current row as a String
     * @throws Exception Unwrapped exception from the native database API
     */
    public String getString(int index) throws Exception ;

    /**
     * Closes the current <code>ISQLResultSetWrapper</code>
     * @throws Exception Unwrapped exception from the native database API
     */
    public void close() throws Exception;

}
