/*
 * Fully qualified names of the standard JDBC statement, prepared statement, callable statement and
 * connection interfaces, plus javax.sql.DataSource, as shared string constants.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

public abstract interface JDBCRules
{
  public static final String STATEMENT_INTERFACE_NAME = "java.sql.Statement";
  public static final String PREPARED_STATEMENT_INTERFACE_NAME = "java.sql.PreparedStatement";
  public static final String CALLABLE_STATEMENT_INTERFACE_NAME = "java.sql.CallableStatement";
  public static final String CONNECTION_INTERFACE_NAME = "java.sql.Connection";
  public static final String DATASOURCE_INTERFACE_NAME = "javax.sql.DataSource";
}
