/*
 * Fixed strings that MariaDBConnectionIntrospector matches or invokes: placeholder results, the
 * driver connection class name, the reflective getter names, and the URL fragment that marks a
 * cluster connection string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.mariadb;

public class MariaDBConstants {
    public static final String UNKNOWN_HOST = "<unknown-host>";
    public static final String UNKNOWN_PORT = "<unknown-port>";

    public static final int MARIADB_DEFAULT_PORT = 3306;

    public static final String CONNECTION_CLASS = "org.mariadb.jdbc.MariaDbConnection";
    public static final String HOST_GETTER = "getHostname";
    public static final String PORT_GETTER = "getPort";
    public static final String DATABASE_GETTER = "getDatabase";

    public static final String MARIADB_CLUSTER_URL_HOST_DESCRIPTION_PREFIX = "address=(host=";
}
