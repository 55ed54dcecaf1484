/*
 * Static helpers that recognise a MariaDB driver connection by its exact runtime class name and
 * tell whether its URL uses the cluster address form. They also read host, port and database name
 * through reflective getters. The cluster check builds on the connection check, so both log and
 * return false for a null or foreign connection. The getters turn reflection failures into debug
 * logs: host and port fall back to placeholder strings, while the database name falls back to
 * null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.mariadb;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class MariaDBConnectionIntrospector {

    public static boolean isMariaDBConnection(IADLogger logger, Object connection) {
        if (connection == null) {
            logger.debug("connection is null!");
            return false;
        }

        // An exact name match means subclasses, proxies and wrapped connections are all rejected,
        // even if they delegate to a MariaDB connection.
        String connectionClassName = ReflectionUtility.getClassName(connection.getClass());
        if (!MariaDBConstants.CONNECTION_CLASS.equals(connectionClassName)) {
            logger.debugParams("Connection class not of expected type - {}", connectionClassName);
            return false;
        }

        return true;
    }

    public static boolean isMariaDBClusterConnectionString(IADLogger logger, Object connection, String connectionUrl) {
        if (!isMariaDBConnection(logger, connection)) {
            return false;
        }

        if (connectionUrl == null) {
            logger.debugParams("url is null for connection {}", connection);
            return false;
        }
        // Case-sensitive substring test anywhere in the URL. A URL containing "address=(host="
        // passes, while one using the same words in uppercase does not.
        if (!connectionUrl.contains(MariaDBConstants.MARIADB_CLUSTER_URL_HOST_DESCRIPTION_PREFIX)) {
            logger.debug("Connection string not of MariaDB cluster format");
            return false;
        }

        return true;
    }

    public static String getHost(IADLogger logger, Object connection) {
        String host = null;
        try {
            // A getter that succeeds but returns null yields null, not UNKNOWN_HOST. The
            // placeholder is used only when reflection throws.
            host = (String) ReflectionUtility.invokeSimpleGetter(connection, MariaDBConstants.HOST_GETTER);
        } catch (ReflectionException e) {
            logger.debug("Failed to obtain host from connection object");
            return MariaDBConstants.UNKNOWN_HOST;
        }
        return host;
    }

    public static String getPort(IADLogger logger, Object connection) {
        Integer port = null;

        try {
            // If the getter returns a null Integer, String.valueOf(Object) produces the text
            // "null" rather than UNKNOWN_PORT.
            port = (Integer) ReflectionUtility.invokeSimpleGetter(connection, MariaDBConstants.PORT_GETTER);
        } catch (ReflectionException e) {
            logger.debug("Failed to obtain port from connection object");
            return MariaDBConstants.UNKNOWN_PORT;
        }

        return String.valueOf(port);
    }

    public static String getDatabaseName(IADLogger logger, Object connection) {
        String dbName = null;
        try {
            dbName = (String) ReflectionUtility.invokeSimpleGetter(connection, MariaDBConstants.DATABASE_GETTER);
        } catch (ReflectionException e) {
            // Unlike host and port, there is no placeholder here. A failure leaves dbName null,
            // and null is what the caller receives.
            logger.debug("Failed to obtain database name from connection object");
        }
        return dbName;
    }
}
