/*
 * Names used by OracleConnectionIntrospector. The dotted chains are walked one segment at a time
 * by the recursive reflective getter. The RAC prefix is kept lowercase because it is compared
 * against a lowercased URL.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.oracle;

public class OracleConstants {
    public static final String UNKNOWN_HOST = "<unknown-host>";
    public static final String UNKNOWN_PORT = "<unknown-port>";

    public static final String CONNECTION_CLASS = "oracle.jdbc.driver.T4CConnection";
    public static final String HOST_GETTER_CHAIN = "net.sAtts.nt.host";
    public static final String PORT_GETTER_CHAIN = "net.sAtts.nt.port";
    public static final String SESSION_PROPERTIES_FIELD = "sessionProperties";
    public static final String GET_PROPERTY_METHOD = "getProperty";
    public static final String DBNAME_PROPERTY = "AUTH_DBNAME";

    public static final String ORACLE_RAC_URL_PREFIX = "jdbc:oracle:thin:@(description";

    private OracleConstants() {
    }
}
