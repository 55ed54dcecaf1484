/*
 * Specializes the JDBC base for calls made on statement objects. The connection is found by
 * wrapping the invoked statement through SQLWrapperBuilder and unwrapping its connection to the
 * native object. Subclasses can add snapshot name-value pairs by overriding
 * getNameValuePairsForSnapshot, whose default is a shared empty array. They can also call
 * getDB2SSID, which looks up the SSID for the statement's connection in the SQL cache.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;

public abstract class AJDBCStatementInterceptor extends AJDBCInterceptor
{

    /**
     * A single zero-length array is shared by all instances; because it is empty, callers cannot
     * alter its contents.
     */
    private static final NameValuePair[] EMPTY_PAIRS = new NameValuePair[0];

    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.AJDBCStatementInterceptor");

    private boolean isTrace = logger.isTraceEnabled();

    @Override
    protected Object getConnection(
            final Object invokedObject,
            final Object[] params,
            final Object returnValue) throws Exception
    {
        // params and returnValue are ignored because the connection comes only from the invoked
        // statement, which lets this work at method begin. Exceptions from wrapping or unwrapping
        // propagate; getBackendResolver and getDB2SSID catch them, log them and return null.
        ISQLStatementWrapper statement = SQLWrapperBuilder.getSQLStatement(invokedObject);
        return statement.getConnection().getNativeObject();
    }

    protected NameValuePair[] getNameValuePairsForSnapshot(
            final Object invokedObject,
            final String className,
            final String methodName,
            final Object[] paramValues,
            final Throwable thrownException,
            final Object returnValue)
    {
        return EMPTY_PAIRS;
    }

    /**
     * Provides a method for subclasses to invoke at their own discretion to fetch and return the
     * z/OS SSID for the statement's connection.
     *
     * @return the SSID, or null if it could not be found
     */
    protected String getDB2SSID(
            final Object invokedObject,
            final Object[] paramValues,
            final Object returnValue,
            final SqlCacheHolder cacheHolder)
    {
        try {
            // Resolves the connection again through getConnection rather than taking it from an
            // exit call, so this works whenever the invoked statement is available.
            return cacheHolder.getZosSSID(getConnection(invokedObject, paramValues, returnValue));
        }
        catch (Exception e) {
            logger.error("Error finding zos ssid", e);
        }

        return null;
    }
}
