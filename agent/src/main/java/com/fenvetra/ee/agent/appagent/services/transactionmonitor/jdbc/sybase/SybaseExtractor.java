/*
 * Pulls connection details from a Sybase connection by reflection: the database name from the
 * _dbName field, and a host and port from the field g split at the first colon. Each lookup
 * returns null instead of throwing when the field is absent, null or unreadable. A single shared
 * instance is handed out by getInstance, and subclasses reuse HOST_PORT_SPLIT_LIMIT for their own
 * host and port parsing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sybase;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCExtractor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class SybaseExtractor implements JDBCExtractor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.SybaseExtractor");
    private static final SybaseExtractor INSTANCE = new SybaseExtractor();
    /**
     * Serves as both the split limit and the required element count, so a host and port value must
     * yield exactly two parts.
     */
    protected static final int HOST_PORT_SPLIT_LIMIT = 2;

    @Override
    public String getDatabase(Object connection) {
        try {
            Object dbName = ReflectionUtility.getFieldFromSpecifiedClass(connection.getClass(),
                    connection,
                    "_dbName",
                    true);
            if (logger.isDebugEnabled()) {
                logger.debug("Extracted DB name of: " + dbName);
            }
            // A field that is present but null gives null rather than the string "null"; otherwise
            // the field value's toString() is returned.
            return dbName == null ? null : dbName.toString();
        } catch (ReflectionException e) {
            // This path logs the exception at debug level whatever isCached() reports, whereas
            // getHostPort skips cached ones.
            if (logger.isDebugEnabled()) {
                logger.debug(e.getMessage(), e);
            }
        }
        return null;
    }

    @Override
    public String[] getHostPort(Object connection) {
        try {
            Object hostObject = ReflectionUtility.getFieldFromSpecifiedClass(
                    connection.getClass(),
                    connection,
                    "g",
                    true);
            if (hostObject == null) {
                return null;
            }
            String hostPort = hostObject.toString();
            // "x:4100" splits to {"x", "4100"}; "a:b:c" splits to {"a", "b:c"} and is still
            // accepted, because only the element count is checked.
            String[] returnValue = hostPort.split(":", HOST_PORT_SPLIT_LIMIT);
            if (returnValue.length == HOST_PORT_SPLIT_LIMIT) {
                return returnValue;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Host and Port in unexpected format: " + hostPort);
            }
        } catch (ReflectionException e) {
            if (!e.isCached() && logger.isDebugEnabled()) {
                logger.debug(e.getMessage(), e);
            }
        }
        return null;
    }

    public static SybaseExtractor getInstance() {
        return INSTANCE;
    }
}
