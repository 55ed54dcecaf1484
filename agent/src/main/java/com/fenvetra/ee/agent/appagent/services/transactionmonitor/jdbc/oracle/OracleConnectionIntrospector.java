/*
 * Static helpers that recognise an Oracle thin driver connection by exact class name and classify
 * its URL as RAC by prefix. They also dig out host, port and database name by reflection. Host and
 * port come from dotted getter chains whose null result maps to placeholders. The database name
 * comes from a session-properties object inside the connection and stays null on failure.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.oracle;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

public class OracleConnectionIntrospector {

    public static boolean isOracleConnection(IADLogger logger, Object connection) {
        if (connection == null) {
            logger.debug("connection is null!");
            return false;
        }

        String connectionClassName = ReflectionUtility.getClassName(connection.getClass());
        if (!OracleConstants.CONNECTION_CLASS.equals(connectionClassName)) {
            logger.debugParams("Connection class not of expected type - {}", connectionClassName);
            return false;
        }

        return true;
    }

    public static boolean isOracleRacConnection(IADLogger logger, Object connection, String connectionUrl) {
        if (!isOracleConnection(logger, connection)) {
            return false;
        }

        if (connectionUrl == null) {
            logger.debugParams("url is null for connection {}", connection);
            return false;
        }
        // The URL is lowercased before comparing, and the prefix constant is lowercase, so the
        // match ignores case. For example, "JDBC:ORACLE:THIN:@(DESCRIPTION=..." counts as RAC,
        // while an "@host:port:sid" style URL does not.
        if (!connectionUrl.toLowerCase().startsWith(OracleConstants.ORACLE_RAC_URL_PREFIX)) {
            logger.debug("Oracle connection is not RAC.");
            return false;
        }

        return true;
    }

    public static String getHost(IADLogger logger, Object connection) {
        // The recursive call reports failure by returning null rather than by throwing, so the
        // null check is the only fallback. It then returns UNKNOWN_HOST.
        String host = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(connection, OracleConstants.HOST_GETTER_CHAIN);

        if (host == null) {
            logger.debug("Failed to obtain host from connection object");
            return OracleConstants.UNKNOWN_HOST;
        }

        return host;
    }

    public static String getPort(IADLogger logger, Object connection) {
        // A null result here becomes UNKNOWN_PORT. A found Integer, such as 1521, is returned as
        // "1521".
        Integer port = (Integer) ReflectionUtility.invokeSimpleGetterRecursiveWithString(connection, OracleConstants.PORT_GETTER_CHAIN);

        if (port == null) {
            logger.debug("Failed to obtain port from connection object");
            return OracleConstants.UNKNOWN_PORT;
        }

        return String.valueOf(port);
    }

    public static String getDatabaseName(IADLogger logger, Object connection) {
        String dbName = null;
        try {
            // Two reflective steps are needed. The first reads the connection's sessionProperties
            // field, and the second calls getProperty(String) on it with the AUTH_DBNAME key. If
            // either step throws, dbName stays null.
            Object sessionProperties = ReflectionUtility.getField(connection, OracleConstants.SESSION_PROPERTIES_FIELD, true);
            dbName = (String) ReflectionUtility.invokeMethod(sessionProperties, OracleConstants.GET_PROPERTY_METHOD, Types.STRING_CLASS_ARRAY, new String[]{OracleConstants.DBNAME_PROPERTY});
        } catch (ReflectionException e) {
            // A ReflectionException that reports isCached() is swallowed silently. Others are
            // logged at debug with the exception attached.
            if (!e.isCached()) {
                logger.debug("Unable to get Database name from connection Object. ", e);
            }
        }
        // Logged even when dbName is null, so a trace shows failed lookups as "null".
        logger.traceParams("dbName: {} for RAC connection", dbName);
        return dbName;

    }


}
