/*
 * Maps each listed database vendor to a display name and one or more JDBC connection class names,
 * with OTHER as the catch-all entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host;

public enum JDBCProvider {
  ORACLE("Oracle DB", "oracle.jdbc.driver.LogicalConnection", "oracle.jdbc.driver.PhysicalConnection"),
  MYSQL("MySQL DB", "com.mysql.jdbc.Connection", "com.mysql.jdbc.ConnectionImpl"),
  DB2("IBM DB2 DB", "com.ibm.db2.jcc.DB2Connection"),
  DERBY("Apache Derby", "org.apache.derby.impl.jdbc.EmbedConnection"),
  SQL_SERVER("MS SQL Server", "com.microsoft.sqlserver.jdbc.SQLServerConnection"),
  /**
   * Three constants share the vendor name MS SQL Server, so the vendor string alone does not tell
   * these drivers apart.
   */
  JNET_SQL_SERVER("MS SQL Server", "com.jnetdirect.jsql.JSQLConnection"),
  JTDS_SQL_SERVER("MS SQL Server", "net.sourceforge.jtds.jdbc.ConnectionJDBC2"),
  SYBASE("Sybase DB", "com.sybase.jdbc2.jdbc.SybConnection, com.sybase.jdbc3.jdbc.SybConnection, com.sybase.jdbc4.jdbc.SybConnection"),
  POINTBASE("Pointbase DB", "com.pointbase.net.netJDBCConnection"),
  POSTGRES("PostgreSQL", "org.postgresql.jdbc2.AbstractJdbc2Connection"),
  ADVANTAGE("Advantage DB", "com.extendedsystems.jdbc.advantage.ADSConnection"),
  INFORMIX("Informix DB", "com.informix.jdbc.IfxSqliConnect"),
  MARIADB("Maria DB","org.mariadb.jdbc.MariaDbConnection"),
  OTHER("Database", "");

  private String vendor;
  private String[] connectionClass;

  JDBCProvider(String vendor, String... connectionClassNames) {
    this.vendor = vendor;
    this.connectionClass = connectionClassNames;
  }

  public String getVendor() {
    return vendor;
  }

  /**
   * Returns the stored array itself, so a caller that changes its elements changes them for every
   * later caller.
   */
  public String[] getConnectionClassName() {
    return connectionClass;
  }
}
