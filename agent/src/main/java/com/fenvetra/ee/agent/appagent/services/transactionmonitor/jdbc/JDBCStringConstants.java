/*
 * Holds the fixed strings the JDBC monitoring code compares against: configuration property keys,
 * JDBC method names, type names for parameters and return values, Sybase driver package prefixes,
 * and the java.sql and javax.sql interface names. Every member is a public static final String, so
 * the class is only read through its constants.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

public abstract class JDBCStringConstants {

    /**
     * The same property key, once in dotted spelling and once in hyphenated spelling.
     */
    public static final String DETECT_DRIVER_CLASS_NAMES1 = "detect.driver.classes";
    public static final String DETECT_DRIVER_CLASS_NAMES2 = "detect-driver-classes";

    public static final String PREPARE_STATEMENT_METHOD = "prepareStatement";
    public static final String PREPARE_CALL_METHOD = "prepareCall";
    public static final String EXECUTE_METHOD = "execute";
    public static final String EXECUTE_QUERY_METHOD = "executeQuery";
    public static final String EXECUTE_UPDATE_METHOD = "executeUpdate";
    public static final String ADD_BATCH = "addBatch";
    public static final String EXECUTE_BATCH = "executeBatch";
    public static final String CLEAR_BATCH = "clearBatch";
    /**
     * RULESET_CLOSE, CLOSE and CONNECTION_CLOSE_METHOD all hold "close", so a match on the method
     * name alone cannot tell which of them was meant.
     */
    public static final String RULESET_CLOSE = "close";
    public static final String RULESET_NEXT = "next";

    public static final String CLOSE = "close";
    public static final String CONNECTION_COMMIT_METHOD = "commit";
    public static final String CONNECTION_ROLLBACK_METHOD = "rollback";
    public static final String CONNECTION_CLOSE_METHOD = "close";
    public static final String GET_CONNECTION_METHOD = "getConnection";
    public static final String CONNECT_METHOD = "connect";

    public static final String STRING_PARAM = "java.lang.String";
    public static final String INT_PARAM = "int";
    /**
     * Array types are spelled as in source, "int[]" and "java.lang.String[]", not in the "[I"
     * style that Class.getName returns for arrays.
     */
    public static final String INT_ARRAY_PARAM = "int[]";
    public static final String STRING_ARRAY_PARAM = "java.lang.String[]";
    public static final String VOID = "void";
    public static final String BOOLEAN = "boolean";
    /**
     * Same value as INT_PARAM.
     */
    public static final String INT = "int";
    public static final String RESULTSET = "java.sql.ResultSet";

    public static final String PROP_DISABLE_DRIVER_SUPPORT = "disable-driver-support";

    public static final String SYBASE_JDBC3 = "com.sybase.jdbc3";
    public static final String SYBASE_JDBC4 = "com.sybase.jdbc4";
    public static final String ANALYTICS_ENABLED = "analytics-dynamic-service-enabled";

    public static final String STATEMENT_INTERFACE_NAME = "java.sql.Statement";
    public static final String PREPARED_STATEMENT_INTERFACE_NAME = "java.sql.PreparedStatement";
    public static final String CALLABLE_STATEMENT_INTERFACE_NAME = "java.sql.CallableStatement";
    public static final String CONNECTION_INTERFACE_NAME = "java.sql.Connection";
    public static final String DATASOURCE_INTERFACE_NAME = "javax.sql.DataSource";

    public static final String ENABLE_NEW_JDBC_RULEAPPLIER = "enable-new-jdbc-ruleapplier";
}
