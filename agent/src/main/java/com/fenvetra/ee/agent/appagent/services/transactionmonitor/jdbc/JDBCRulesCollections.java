/*
 * Defines the fully qualified JDBC class names of many database drivers as string constants and
 * groups them, by kind, into lookup collections: driver, connection, plain statement, prepared
 * statement, callable statement, result set and batch-capable statement. Each getter starts from
 * nothing and adds a fixed subset of the constants, so every call returns a new, independent
 * collection that the caller may change. The Oracle and non-Oracle getters split the statement and
 * prepared statement names into two groups. removeAndExtractOracleStatements can split a set in
 * place, and unifiedSet can merge sets back together. No state is kept between calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Every member declared here is static, so the class is used through its name. Each constant is a
 * compile-time String constant, which javac copies into any class that reads it. A changed value
 * therefore reaches such a class only after that class is recompiled. Lookups in the returned sets
 * compare whole names with String.equals, which is exact and case-sensitive.
 */
public class JDBCRulesCollections extends JDBCConstants{

    /**
     * Driver names go only into the array from getAllDriverClassNames and never into a HashSet.
     * MYSQL_DRIVER_CLASS_NAME and MYSQL_6_0_DRIVER_CLASS_NAME are both in that array, one for each
     * package root: com.mysql.jdbc and com.mysql.cj.jdbc.
     */
    public static final String MYSQL_DRIVER_CLASS_NAME = "com.mysql.jdbc.Driver";
    
    /**
     * Added only to getAllConnectionClassNames, next to the 5.1 and 6.0 connection names. All
     * three MySQL connection spellings are therefore in that set.
     */
    public static final String MYSQL_5_0_CONNECTION_CLASS_NAME = "com.mysql.jdbc.Connection";
    /**
     * Both this name and the ServerPreparedStatement name after it are added to
     * getAllPreparedStatementClassNames, getALLNonOraclePreparedStatementClassNames and
     * getAllBatchStatementClassNames.
     */
    public static final String MYSQL_5_0_PREPARED_STATEMENT_1_CLASS_NAME = "com.mysql.jdbc.PreparedStatement";
    public static final String MYSQL_5_0_PREPARED_STATEMENT_2_CLASS_NAME = "com.mysql.jdbc.ServerPreparedStatement";
    /**
     * Added to the statement set, the non-Oracle statement set and the batch set, together with
     * MYSQL_5_1_STATEMENT_CLASS_NAME and MYSQL_6_0_STATEMENT_CLASS_NAME.
     */
    public static final String MYSQL_5_0_STATEMENT_CLASS_NAME = "com.mysql.jdbc.Statement";
    /**
     * Listed only in getAllCallableStatementClassNames.
     */
    public static final String MYSQL_5_0_CALLABLE_STATEMENT_CLASS_NAME = "com.mysql.jdbc.CallableStatement";
    
    /**
     * The only com.mysql.jdbc result set name, added to getAllResultSetClassNames. The result set
     * name in the cj package is MYSQL_6_0_RESULTSET_CLASS_NAME.
     */
    public static final String MYSQL_RESULTSET_CLASS_NAME = "com.mysql.jdbc.ResultSetImpl";
    
    // MySQL 5.1 reuses the 5.0 prepared statement classes
    public static final String MYSQL_5_1_CONNECTION_CLASS_NAME = "com.mysql.jdbc.ConnectionImpl";
    /**
     * Same package as the 5.0 names, but with the Impl suffix. Both the Statement and
     * StatementImpl spellings are listed, because an exact-match lookup needs every spelling
     * present.
     */
    public static final String MYSQL_5_1_STATEMENT_CLASS_NAME = "com.mysql.jdbc.StatementImpl";
    
    /**
     * The cj names sit under com.mysql.cj.jdbc, so none of them equals a com.mysql.jdbc name
     * above. Each is added beside its older counterpart rather than in its place.
     */
    public static final String MYSQL_6_0_DRIVER_CLASS_NAME = "com.mysql.cj.jdbc.Driver";
    public static final String MYSQL_6_0_CONNECTION_CLASS_NAME = "com.mysql.cj.jdbc.ConnectionImpl";
    /**
     * Added together with MYSQL_6_0_PREPARED_STATEMENT_2_CLASS_NAME to the prepared set, the
     * non-Oracle prepared set and the batch set.
     */
    public static final String MYSQL_6_0_PREPARED_STATEMENT_1_CLASS_NAME = "com.mysql.cj.jdbc.PreparedStatement";
    public static final String MYSQL_6_0_PREPARED_STATEMENT_2_CLASS_NAME = "com.mysql.cj.jdbc.ServerPreparedStatement";
    public static final String MYSQL_6_0_STATEMENT_CLASS_NAME = "com.mysql.cj.jdbc.StatementImpl";
    /**
     * Appears only in getAllCallableStatementClassNames.
     */
    public static final String MYSQL_6_0_CALLABLE_STATEMENT_CLASS_NAME = "com.mysql.cj.jdbc.CallableStatement";
    /**
     * Unlike the other cj names, this one lives in the result subpackage,
     * com.mysql.cj.jdbc.result. It is added to getAllResultSetClassNames.
     */
    public static final String MYSQL_6_0_RESULTSET_CLASS_NAME = "com.mysql.cj.jdbc.result.ResultSetImpl";
    
    /**
     * Another prepared statement name in the same cj package, added to the prepared set, the
     * non-Oracle prepared set and the batch set alongside the two MYSQL_6_0 prepared names.
     */
    public static final String MYSQL_8_0_PREPARED_STATEMENT_CLASS_NAME = "com.mysql.cj.jdbc.ClientPreparedStatement";

    
    /**
     * The SQLSERVER_ group has all six kinds: driver, connection, statement, prepared, callable
     * and result set. Each name goes into its matching getter, and the plain, prepared and
     * callable names are all added to the batch set as well.
     */
    public static final String SQLSERVER_DRIVER_CLASS_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    public static final String SQLSERVER_CONNECTION_CLASS_NAME = "com.microsoft.sqlserver.jdbc.SQLServerConnection";
    public static final String SQLSERVER_PREPARED_STATEMENT_CLASS_NAME = "com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement";
    public static final String SQLSERVER_STATEMENT_CLASS_NAME = "com.microsoft.sqlserver.jdbc.SQLServerStatement";
    public static final String SQLSERVER_CALLABLE_STATEMENT_CLASS_NAME = "com.microsoft.sqlserver.jdbc.SQLServerCallableStatement";
    public static final String SQLSERVER_RESULTSET_CLASS_NAME = "com.microsoft.sqlserver.jdbc.SQLServerResultSet";

    // WebLogic wrapped connections
    public static final String WL_SQLSERVER_CONNECTION_CLASS_NAME = "weblogic.jdbc.base.BaseConnection";
    /**
     * The WL_SQLSERVER_ names use the weblogic.jdbc.base package and go into the same kinds of
     * sets as the SQLSERVER_ names, with all three statement kinds in the batch set. The group has
     * no driver name, so nothing from it reaches getAllDriverClassNames.
     */
    public static final String WL_SQLSERVER_PREPARED_STATEMENT_CLASS_NAME = "weblogic.jdbc.base.BasePreparedStatement";
    public static final String WL_SQLSERVER_STATEMENT_CLASS_NAME = "weblogic.jdbc.base.BaseStatement";
    public static final String WL_SQLSERVER_CALLABLE_STATEMENT_CLASS_NAME = "weblogic.jdbc.base.BaseCallableStatement";
    public static final String WL_SQLSERVER_RESULTSET_CLASS_NAME = "weblogic.jdbc.base.BaseResultSet";

    /**
     * The TERADATA_ group has no driver constant and no result set constant. Its names appear only
     * in the connection, statement, prepared, callable and batch collections.
     */
    public static final String TERADATA_CONNECTION_CLASS_NAME = "com.teradata.jdbc.TeraConnection";
    public static final String TERADATA_PREPARED_STATEMENT_CLASS_NAME = "com.teradata.jdbc.TeraPreparedStatement";
    public static final String TERADATA_STATEMENT_CLASS_NAME = "com.teradata.jdbc.TeraStatement";
    public static final String TERADATA_CALLABLE_STATEMENT_CLASS_NAME = "com.teradata.jdbc.TeraCallableStatement";

    /**
     * All three connection names in the net.sourceforge.jtds.jdbc package are added to
     * getAllConnectionClassNames.
     */
    public static final String JTDS_CONNECTION_CLASS_NAME_1 = "net.sourceforge.jtds.jdbc.ConnectionJDBC2";
    public static final String JTDS_CONNECTION_CLASS_NAME_2 = "net.sourceforge.jtds.jdbc.ConnectionJDBC3";
    public static final String JTDS_CONNECTION_CLASS_NAME_3 = "net.sourceforge.jtds.jdbc.JtdsConnection";
    public static final String JTDS_STATEMENT_CLASS_NAME = "net.sourceforge.jtds.jdbc.JtdsStatement";
    public static final String JTDS_PREPARED_STATEMENT_CLASS_NAME = "net.sourceforge.jtds.jdbc.JtdsPreparedStatement";
    public static final String JTDS_CALLABLE_STATEMENT_CLASS_NAME = "net.sourceforge.jtds.jdbc.JtdsCallableStatement";
    public static final String JTDS_RESULTSET_CLASS_NAME = "net.sourceforge.jtds.jdbc.JtdsResultSet";
    /**
     * Added beside JTDS_RESULTSET_CLASS_NAME in getAllResultSetClassNames, so that set holds both
     * result set names for this package.
     */
    public static final String JTDS_CACHED_RESULTSET_CLASS_NAME = "net.sourceforge.jtds.jdbc.CachedResultSet";

    /**
     * JSQL_DRIVER_CLASS_NAME is in the driver array. The connection name on the next line is the
     * only JSQL entry in the connection set.
     */
    public static final String JSQL_DRIVER_CLASS_NAME = "com.jnetdirect.jsql.JSQLDriver";
    public static final String JSQL_CONNECTION_CLASS_NAME = "com.jnetdirect.jsql.JSQLConnection";
    // Class names of the obfuscated JSQL driver
    public static final String JSQL_STATEMENT_CLASS_NAME = "com.jnetdirect.jsql.ae";
    /**
     * Both this name and JSQL_STATEMENT_CLASS_NAME are added to the statement set, the non-Oracle
     * statement set and the batch set. They are used exactly as written.
     */
    public static final String JSQL_STATEMENT_CLASS_NAME_1 = "com.jnetdirect.jsql.u";
    /**
     * The three JSQL prepared names on this and the next two lines are all added to the prepared
     * set, the non-Oracle prepared set and the batch set.
     */
    public static final String JSQL_PREPARED_STATEMENT_CLASS_NAME_1 = "com.jnetdirect.jsql.am";
    public static final String JSQL_PREPARED_STATEMENT_CLASS_NAME_2 = "com.jnetdirect.jsql.l";
    public static final String JSQL_PREPARED_STATEMENT_CLASS_NAME_3 = "com.jnetdirect.jsql.x";
    /**
     * Added to the callable set and the batch set.
     */
    public static final String JSQL_CALLABLE_STATEMENT_CLASS_NAME_1 = "com.jnetdirect.jsql.h";
    /**
     * Added to getAllResultSetClassNames next to the JSQLResultSet name below.
     */
    public static final String JSQL_RESULTSET_CLASS_NAME = "com.jnetdirect.jsql.ab";

    /**
     * The JSQLStatement, JSQLPreparedStatement, JSQLCallableStatement and JSQLResultSet names are
     * added to the same getters as the short JSQL names above. Each of those sets therefore holds
     * both forms for every kind.
     */
    public static final String JSQL_STATEMENT_UNOBFUSCATED_CLASS_NAME = "com.jnetdirect.jsql.JSQLStatement";
    public static final String JSQL_PREPARED_STATEMENT_UNOBFUSCATED_CLASS_NAME = "com.jnetdirect.jsql.JSQLPreparedStatement";
    public static final String JSQL_CALLABLE_STATEMENT_UNOBFUSCATED_CLASS_NAME = "com.jnetdirect.jsql.JSQLCallableStatement";
    public static final String JSQL_RESULTSET_UNOBFUSCATED_CLASS_NAME = "com.jnetdirect.jsql.JSQLResultSet";
    
    /**IBM WebSphere wrapped connections*/
    public static final String IBM_MSSQL_CONNECTION_CLASS_NAME = "com.ibm.websphere.jdbc.base.BaseConnection";
    public static final String IBM_MSSQL_STATEMENT_CLASS_NAME = "com.ibm.websphere.jdbc.base.BaseStatement";
    /**
     * Holds the same string as IBM_MSSQL_STATEMENT_CLASS_NAME,
     * com.ibm.websphere.jdbc.base.BaseStatement. That one string is therefore a member of both the
     * statement sets and the prepared sets. The batch set adds both constants but stores the
     * string once.
     */
    public static final String IBM_MSSQL_PREPARED_STATEMENT_CLASS_NAME = "com.ibm.websphere.jdbc.base.BaseStatement";

    /**
     * MERLIA_DRIVER_CLASS_NAME goes into the driver array, and the five names after it are used
     * only through the getters. The callable and result set names are under com.inet.pool, not
     * com.inet.tds like the others.
     */
    public static final String MERLIA_DRIVER_CLASS_NAME = "com.inet.tds.TdsDriver";
    public static final String MERLIA_CONNECTION_CLASS_NAME = "com.inet.tds.n";
    public static final String MERLIA_PREPARED_STATEMENT_CLASS_NAME = "com.inet.tds.bg";
    public static final String MERLIA_STATEMENT_CLASS_NAME = "com.inet.tds.bk";
    public static final String MERLIA_CALLABLE_STATEMENT_CLASS_NAME = "com.inet.pool.at";
    public static final String MERLIA_RESULTSET_CLASS_NAME = "com.inet.pool.am";

    /**
     * The DB2_ group under com.ibm.db2.jcc has driver, connection, statement, prepared and
     * callable names but no result set name. The DB2 result set names are the DB2_10_DOT_5
     * constants further down.
     */
    public static final String DB2_DRIVER_CLASS_NAME = "com.ibm.db2.jcc.DB2Driver";
    public static final String DB2_CONNECTION_CLASS_NAME = "com.ibm.db2.jcc.DB2Connection";
    public static final String DB2_PREPARED_STATEMENT_CLASS_NAME = "com.ibm.db2.jcc.DB2PreparedStatement";
    public static final String DB2_STATEMENT_CLASS_NAME = "com.ibm.db2.jcc.DB2Statement";
    public static final String DB2_CALLABLE_STATEMENT_CLASS_NAME = "com.ibm.db2.jcc.DB2CallableStatement";

    /**
     * The driver name is in com.ddtek.jdbc.db2, while the other four DATADIRECT_DB2_ names are in
     * com.ddtek.jdbc.db2base. Those four are used exactly as written.
     */
    public static final String DATADIRECT_DB2_DRIVER_CLASS_NAME = "com.ddtek.jdbc.db2.DB2Driver";
    public static final String DATADIRECT_DB2_CONNECTION_CLASS_NAME = "com.ddtek.jdbc.db2base.BaseConnection";
    public static final String DATADIRECT_DB2_PREPARED_STATEMENT_CLASS_NAME = "com.ddtek.jdbc.db2base.dddl";
    public static final String DATADIRECT_DB2_STATEMENT_CLASS_NAME = "com.ddtek.jdbc.db2base.ddeq";
    public static final String DATADIRECT_DB2_CALLABLE_STATEMENT_CLASS_NAME = "com.ddtek.jdbc.db2base.ddm";

    /**
     * Class names for the JEE connection.
     */
    public static final String DATADIRECT_DB2_JEE_CONNECTION_CLASS_NAME = "com.ddtek.jdbcx.db2base.ddd";
    /**
     * The com.ddtek.jdbcx names are added to the same getters as the com.ddtek.jdbc names above,
     * and all three statement kinds among them go into the batch set.
     */
    public static final String DATADIRECT_DB2_JEE_PREPARED_STATEMENT_CLASS_NAME = "com.ddtek.jdbcx.db2base.ddn";
    public static final String DATADIRECT_DB2_JEE_STATEMENT_CLASS_NAME = "com.ddtek.jdbcx.db2base.ddu";
    public static final String DATADIRECT_DB2_JEE_CALLABLE_STATEMENT_CLASS_NAME = "com.ddtek.jdbcx.db2base.dda";
    


    /**
     * These names begin with upper-case COM. Java treats that as a different package from
     * com.ibm.db2, so these names never equal the DB2_ names above and must be listed separately.
     */
    public static final String DB2_TYPE_2_CONNECTION_CLASS_NAME = "COM.ibm.db2.jdbc.app.DB2Connection";
    public static final String DB2_TYPE_2_PREPARED_STATEMENT_CLASS_NAME = "COM.ibm.db2.jdbc.app.DB2PreparedStatement";
    public static final String DB2_TYPE_2_STATEMENT_CLASS_NAME = "COM.ibm.db2.jdbc.app.DB2Statement";
    public static final String DB2_TYPE_2_CALLABLE_STATEMENT_CLASS_NAME = "COM.ibm.db2.jdbc.app.DB2CallableStatement";


    /**
     * The SQLJ-prefixed names in com.ibm.db2.jcc: both connection names here go into the
     * connection set. The SQLJ callable and prepared names go into their kind's sets and the batch
     * set.
     */
    public static final String DB2_TYPE_3_CONNECTION_CLASS_NAME = "com.ibm.db2.jcc.SQLJConnection";
    public static final String DB2_TYPE_3A_CONNECTION_CLASS_NAME = "com.ibm.db2.jcc.SQLJContext";
    public static final String DB2_TYPE_3_CALLABLE_STATEMENT_CLASS_NAME = "com.ibm.db2.jcc.SQLJCallableStatement";
    public static final String DB2_TYPE_3_PREPARED_STATEMENT_CLASS_NAME = "com.ibm.db2.jcc.SQLJPreparedStatement";
    /**
     * The com.ibm.db2.jcc.am names are used exactly as written. The 3B name goes into the
     * connection set. The 3A name goes into both prepared sets and the batch set. The statement
     * name goes into both statement sets and the batch set.
     */
    public static final String DB2_TYPE_3B_CONNECTION_CLASS_NAME = "com.ibm.db2.jcc.am.kb";
    public static final String DB2_TYPE_3A_PREPARED_STATEMENT_CLASS_NAME = "com.ibm.db2.jcc.am.oo";
    public static final String DB2_TYPE_3_STATEMENT_CLASS_NAME = "com.ibm.db2.jcc.am.no";


    /**
     * The three DB2_10_DOT_5 driver names are used only in getAllDriverClassNames; nothing else in
     * this class refers to them.
     */
    public static final String DB2_10_DOT_5_TYPE_1_DRIVER_NAME = "COM.ibm.db2os390.sqlj.jdbc.DB2SQLJDriver";
    public static final String DB2_10_DOT_5_TYPE_2_DRIVER_NAME = "com.ibm.db2.jcc.uw.DB2StoredProcDriver";
    public static final String DB2_10_DOT_5_TYPE_3_DRIVER_NAME = "com.ibm.db2.jcc.t2zos.T2zosConfiguration";
 

    /**
     * The three DB2_10_DOT_5 result set names are used only in getAllResultSetClassNames.
     */
    public static final String DB2_10_DOT_5_TYPE_1_RESULTSET_CLASS_NAME = "com.ibm.db2.jcc.am.db";
    public static final String DB2_10_DOT_5_TYPE_2_RESULTSET_CLASS_NAME = "com.ibm.db2.jcc.am.eb";
    public static final String DB2_10_DOT_5_TYPE_3_RESULTSET_CLASS_NAME = "com.ibm.db2.jcc.am.fb";


    //The following 5 class names are used for AS400 JDBC generic monitoring.
    public static final String AS400_STATEMENT_CLASS_NAME = "com.ibm.as400.access.AS400JDBCStatement";
    /**
     * The AS400 connection name goes into the connection set and the result set name into the
     * result set collection. The statement, prepared and callable names each go into their own
     * sets and also into the batch set.
     */
    public static final String AS400_CONNECTION_CLASS_NAME = "com.ibm.as400.access.AS400JDBCConnection";
    public static final String AS400_PREPARED_STATEMENT_CLASS_NAME = "com.ibm.as400.access.AS400JDBCPreparedStatement";
    public static final String AS400_CALLABLE_STATEMENT_CLASS_NAME = "com.ibm.as400.access.AS400JDBCCallableStatement";
    public static final String AS400_RESULTSET_CLASS_NAME = "com.ibm.as400.access.AS400JDBCResultSet";
    

    // Oracle 9i connection class name
    public static final String ORACLE_CONNECTION_CLASS_NAME_9i = "oracle.jdbc.driver.OracleConnection";

    /**
     * Both this PhysicalConnection name and ORACLE_CONNECTION_CLASS_NAME_9i are added to the
     * connection set.
     */
    public static final String ORACLE_CONNECTION_CLASS_NAME = "oracle.jdbc.driver.PhysicalConnection";
    /**
     * The only Oracle entry in the driver array; the Oracle Lite group has no driver name.
     */
    public static final String ORACLE_DRIVER_CLASS_NAME = "oracle.jdbc.OracleDriver";
    public static final String ORACLE_PREPARED_STATEMENT_CLASS_NAME = "oracle.jdbc.driver.OraclePreparedStatement";
    /**
     * The one name that getAllOracleStatementClassNames returns and
     * getAllNonOracleStatementClassNames leaves out. It is also in getAllStatementClassNames and
     * in the batch set.
     */
    public static final String ORACLE_STATEMENT_CLASS_NAME = "oracle.jdbc.driver.OracleStatement";
    /**
     * Used only by getAllBatchStatementClassNames; none of the statement getters include it.
     */
    public static final String ORACLE_STATEMENT_WRAPPER_CLASS_NAME = "oracle.jdbc.driver.OracleStatementWrapper";
    /**
     * Added to the callable set and the batch set.
     */
    public static final String ORACLE_CALLABLE_STATEMENT_CLASS_NAME = "oracle.jdbc.driver.OracleCallableStatement";
    /**
     * The second Oracle prepared name. It is included by getAllPreparedStatementClassNames,
     * getAllOraclePreparedStatementClassNames and the batch set. It is left out of
     * getALLNonOraclePreparedStatementClassNames, together with
     * ORACLE_PREPARED_STATEMENT_CLASS_NAME.
     */
    public static final String ORACLE_PREPARED_STATEMENT_WRAPPER = "oracle.jdbc.driver.OraclePreparedStatementWrapper";
    /**
     * Added to getAllResultSetClassNames next to ORACLE_RESULTSET_CLASS_NAME.
     */
    public static final String ORACLE_RESULTSET_IMPL_CLASS_NAME = "oracle.jdbc.driver.OracleResultSetImpl";
    //Oracle ResultSet class names
    public static final String ORACLE_RESULTSET_CLASS_NAME = "oracle.jdbc.driver.OracleResultSet";
    /**
     * Each result set name in this Oracle block is added to getAllResultSetClassNames by its own
     * add call. The lookup is by exact string, so every concrete class name has to appear.
     */
    public static final String ORACLE_RETURN_RESULTSET_CLASS_NAME = "oracle.jdbc.driver.OracleReturnResultSet";
    public static final String ORACLE_ARRAYDATA_RESULTSET_CLASS_NAME = "oracle.jdbc.driver.ArrayDataResultSett";
    public static final String ORACLE_INSENSITIVE_SCROLLABLE_RESULTSET_CLASS_NAME = "oracle.jdbc.driver.InsensitiveScrollableResultSet";
    public static final String ORACLE_UPDATABLE_RESULTSET_CLASS_NAME = "oracle.jdbc.driver.UpdatableResultSet";
    public static final String ORACLE_OLD_UPDATABLE_RESULTSET_CLASS_NAME = "oracle.jdbc.driver.OldUpdatableResultSet";
    public static final String ORACLE_SCROLLABLE_RESULTSET_CLASS_NAME = "oracle.jdbc.driver.ScrollableResultSet";

    /**
     * The Oracle Lite names are in the oracle.lite.poljdbc package. They go into the non-Oracle
     * prepared and statement sets as well as the general ones, because the Oracle/non-Oracle split
     * moves only the oracle.jdbc.driver statement and prepared names.
     */
    public static final String ORACLE_LITE_CONNECTION_CLASS_NAME = "oracle.lite.poljdbc.POLJDBCConnection";
    public static final String ORACLE_LITE_STATEMENT_CLASS_NAME = "oracle.lite.poljdbc.POLJDBCStatement";
    public static final String ORACLE_LITE_PREPARED_STATEMENT_CLASS_NAME = "oracle.lite.poljdbc.POLJDBCPreparedStatement";
    public static final String ORACLE_LITE_CALLABLE_STATEMENT_CLASS_NAME = "oracle.lite.poljdbc.POLJDBCCallableStatement";
    public static final String ORACLE_LITE_RESULTSET_CLASS_NAME = "oracle.lite.poljdbc.POLJDBCResultSet";

    /**
     * Added only to the driver array.
     */
    public static final String POSTGRES_DRIVER_CLASS_NAME = "org.postgresql.Driver";

    /**
     * The connection names in the jdbc4, jdbc2 and jdbc3g subpackages, plus the PgConnection name
     * below, are all added to the connection set.
     */
    public static final String POSTGRES_8_CONNECTION_1_CLASS_NAME = "org.postgresql.jdbc4.Jdbc4Connection";
    public static final String POSTGRES_8_CONNECTION_2_CLASS_NAME = "org.postgresql.jdbc2.AbstractJdbc2Connection";
    public static final String POSTGRES_8_CONNECTION_3_CLASS_NAME = "org.postgresql.jdbc3g.Jdbc3gConnection";
    
    public static final String POSTGRES_PG_CONNECTION_CLASS_NAME = "org.postgresql.jdbc.PgConnection";

    /**
     * This constant has the same value as POSTGRES_8_PREPARED_STATEMENT_1_CLASS_NAME. Likewise,
     * STATEMENT_2 equals PREPARED_STATEMENT_5 and STATEMENT_3 equals PREPARED_STATEMENT_3. Those
     * three strings are therefore members of both the statement sets and the prepared sets.
     */
    public static final String POSTGRES_8_STATEMENT_1_CLASS_NAME = "org.postgresql.jdbc3.AbstractJdbc3Statement";
    public static final String POSTGRES_8_STATEMENT_2_CLASS_NAME = "org.postgresql.jdbc2.AbstractJdbc2Statement";
    public static final String POSTGRES_8_STATEMENT_3_CLASS_NAME = "org.postgresql.jdbc4.Jdbc4Statement";
    /**
     * PgStatement goes into both statement sets. Through this same constant it also goes into both
     * prepared sets and the batch set.
     */
    public static final String POSTGRES_PG_STATEMENT_CLASS_NAME = "org.postgresql.jdbc.PgStatement";
    
    // Statement class of the org.postgresql 7.x driver
    public static final String POSTGRES_7_STATEMENT_4_CLASS_NAME = "org.postgresql.jdbc1.AbstractJdbc1Statement";


    /**
     * The batch set contains AbstractJdbc2Statement even though PREPARED_STATEMENT_5 is never
     * added there. The string arrives through POSTGRES_8_STATEMENT_2_CLASS_NAME, which holds the
     * same value.
     */
    public static final String POSTGRES_8_PREPARED_STATEMENT_1_CLASS_NAME = "org.postgresql.jdbc3.AbstractJdbc3Statement";
    public static final String POSTGRES_8_PREPARED_STATEMENT_2_CLASS_NAME = "org.postgresql.jdbc2.Jdbc2PreparedStatement";
    public static final String POSTGRES_8_PREPARED_STATEMENT_3_CLASS_NAME = "org.postgresql.jdbc4.Jdbc4Statement";
    public static final String POSTGRES_8_PREPARED_STATEMENT_4_CLASS_NAME = "org.postgresql.jdbc4.Jdbc4PreparedStatement";
    public static final String POSTGRES_8_PREPARED_STATEMENT_5_CLASS_NAME = "org.postgresql.jdbc2.AbstractJdbc2Statement";
    /**
     * PgPreparedStatement goes into both prepared sets and the batch set.
     */
    public static final String POSTGRES_PG_PREPARED_STATEMENT_CLASS_NAME = "org.postgresql.jdbc.PgPreparedStatement";

    /**
     * Two Postgres result set names are listed: this jdbc2 abstract class and PgResultSet on the
     * next line.
     */
    public static final String POSTGRES_RESULTSET_CLASS_NAME = "org.postgresql.jdbc2.AbstractJdbc2ResultSet";
    public static final String POSTGRES_PG_RESULTSET_CLASS_NAME = "org.postgresql.jdbc.PgResultSet";
    
    
    /**
     * The single Sybase driver name uses the jdbc2 package. The 5.5, 6.0 and 7.0 groups differ
     * only in the package segment (jdbc2, jdbc3 or jdbc4), so every full name is distinct. All
     * three groups are added to each getter that takes Sybase names.
     */
    public static final String SYBASE_DRIVER_CLASS_NAME = "com.sybase.jdbc2.jdbc.SybDriver";
    public static final String SYBASE_5_5_CONNECTION_CLASS_NAME = "com.sybase.jdbc2.jdbc.SybConnection";
    public static final String SYBASE_5_5_STATEMENT_CLASS_NAME = "com.sybase.jdbc2.jdbc.SybStatement";
    public static final String SYBASE_5_5_PREPARED_STATEMENT_CLASS_NAME = "com.sybase.jdbc2.jdbc.SybPreparedStatement";
    public static final String SYBASE_5_5_CALLABLE_STATEMENT_CLASS_NAME = "com.sybase.jdbc2.jdbc.SybCallableStatement";
    public static final String SYBASE_5_5_RESULTSET_CLASS_NAME = "com.sybase.jdbc2.jdbc.SybResultSet";
    
    public static final String SYBASE_6_0_CONNECTION_CLASS_NAME = "com.sybase.jdbc3.jdbc.SybConnection";
    public static final String SYBASE_6_0_STATEMENT_CLASS_NAME = "com.sybase.jdbc3.jdbc.SybStatement";
    public static final String SYBASE_6_0_PREPARED_STATEMENT_CLASS_NAME = "com.sybase.jdbc3.jdbc.SybPreparedStatement";
    public static final String SYBASE_6_0_CALLABLE_STATEMENT_CLASS_NAME = "com.sybase.jdbc3.jdbc.SybCallableStatement";
    public static final String SYBASE_6_0_RESULTSET_CLASS_NAME = "com.sybase.jdbc3.jdbc.SybResultSet";
    
    public static final String SYBASE_7_0_CONNECTION_CLASS_NAME = "com.sybase.jdbc4.jdbc.SybConnection";
    public static final String SYBASE_7_0_STATEMENT_CLASS_NAME = "com.sybase.jdbc4.jdbc.SybStatement";
    public static final String SYBASE_7_0_PREPARED_STATEMENT_CLASS_NAME = "com.sybase.jdbc4.jdbc.SybPreparedStatement";
    public static final String SYBASE_7_0_CALLABLE_STATEMENT_CLASS_NAME = "com.sybase.jdbc4.jdbc.SybCallableStatement";
    public static final String SYBASE_7_0_RESULTSET_CLASS_NAME = "com.sybase.jdbc4.jdbc.SybResultSet";
    
    

    // Embedded driver
    public static final String DERBY_EMBED_CONNECTION_CLASS_NAME  = "org.apache.derby.impl.jdbc.EmbedConnection"  ;
    /**
     * The embedded Derby names in org.apache.derby.impl.jdbc are added to the connection,
     * statement, prepared, callable and result set collections. Their plain, prepared and callable
     * names also go into the batch set.
     */
    public static final String DERBY_EMBED_STATEMENT_CLASS_NAME   = "org.apache.derby.impl.jdbc.EmbedStatement"   ;
    public static final String DERBY_EMBED_PREPARED_STATEMENT_CLASS_NAME = "org.apache.derby.impl.jdbc.EmbedPreparedStatement" ;
    public static final String DERBY_EMBED_CALLABLE_STATEMENT_CLASS_NAME = "org.apache.derby.impl.jdbc.EmbedCallableStatement";
    public static final String DERBY_EMBED_RESULTSET_CLASS_NAME          = "org.apache.derby.impl.jdbc.EmbedResultSet"        ;

    //Client driver
    public static final String DERBY_CLIENT_CONNECTION_CLASS_NAME  = "org.apache.derby.client.am.Connection"  ;
    /**
     * The client names in org.apache.derby.client.am match the embedded group kind for kind and
     * reach the same getters. There is no Derby driver name, so the driver array has no Derby
     * entry.
     */
    public static final String DERBY_CLIENT_STATEMENT_CLASS_NAME   = "org.apache.derby.client.am.Statement"   ;
    public static final String DERBY_CLIENT_PREPARED_STATEMENT_CLASS_NAME = "org.apache.derby.client.am.PreparedStatement" ;
    public static final String DERBY_CLIENT_CALLABLE_STATEMENT_CLASS_NAME = "org.apache.derby.client.am.CallableStatement";
    public static final String DERBY_CLIENT_RESULTSET_CLASS_NAME          = "org.apache.derby.client.am.ResultSet"        ;

    /** PointBase uses two class names for some driver classes; both are listed. */
    public static final String POINTBASE_EMBEDDED_CONNECTION_CLASS_NAME_1 = "com.pointbase.net.netJDBCConnection"  ;
    /**
     * The name with the 30 suffix is added beside the plain one wherever the plain one appears.
     * For connections that is the connection set. For prepared names it is both prepared sets and
     * the batch set. For callable names it is the callable set and the batch set.
     */
    public static final String POINTBASE_EMBEDDED_CONNECTION_CLASS_NAME_2 = "com.pointbase.net.netJDBCConnection30" ;
    /**
     * PointBase has a single statement name, added to both statement sets and the batch set.
     */
    public static final String POINTBASE_EMBEDDED_STATEMENT_CLASS_NAME    = "com.pointbase.net.netJDBCStatement"      ;
    public static final String POINTBASE_EMBEDDED_PREPARED_STATEMENT_CLASS_NAME_1  = "com.pointbase.net.netJDBCPreparedStatement"  ;
    public static final String POINTBASE_EMBEDDED_PREPARED_STATEMENT_CLASS_NAME_2  = "com.pointbase.net.netJDBCPreparedStatement30" ;
    public static final String POINTBASE_EMBEDDED_CALLABLE_STATEMENT_CLASS_NAME_1 = "com.pointbase.net.netJDBCCallableStatement"   ;
    public static final String POINTBASE_EMBEDDED_CALLABLE_STATEMENT_CLASS_NAME_2 = "com.pointbase.net.netJDBCCallableStatement30";

    /**
     * The mock connection, statement and prepared names are added to the same connection,
     * statement, prepared and batch sets as real driver names.
     */
    public static final String MOCK_DB_CONNECTION_CLASS_NAME           = "com.appdynamics.jdbc.MConnection";
    public static final String MOCK_DB_PREPARED_STATEMENT_CLASS_NAME   = "com.appdynamics.jdbc.MPrepareStatement";
    public static final String MOCK_DB_STATEMENT_CLASS_NAME            = "com.appdynamics.jdbc.MStatement";
    /**
     * The test application server names also go into the connection, statement, prepared and batch
     * sets. Neither this group nor the mock group has callable or result set entries.
     */
    public static final String TESTAPPSERVER_CONNECTION_CLASS_NAME           = "com.appdynamics.testappserver.runtime.database.supported.SConnection";
    public static final String TESTAPPSERVER_STATEMENT_CLASS_NAME            = "com.appdynamics.testappserver.runtime.database.supported.SStatement";
    public static final String TESTAPPSERVER_PREPARED_STATEMENT_CLASS_NAME   = "com.appdynamics.testappserver.runtime.database.supported.SPreparedStatement";
    
    /**Informix DB*/
    public static final String INFORMIX_DRIVER_CLASS_NAME = "com.informix.jdbc.IfxDriver";
    /**
     * The INFORMIX_ group has all six kinds. The driver goes into the driver array, each other
     * name into its matching getter, and all three statement kinds into the batch set.
     */
    public static final String INFORMIX_CONNECTION_CLASS_NAME = "com.informix.jdbc.IfxSqliConnect";
    public static final String INFORMIX_STATEMENT_CLASS_NAME = "com.informix.jdbc.IfxStatement";
    public static final String INFORMIX_PREPARED_STATEMENT_CLASS_NAME = "com.informix.jdbc.IfxPreparedStatement";
    public static final String INFORMIX_CALLABLE_STATEMENT_CLASS_NAME = "com.informix.jdbc.IfxCallableStatement";
    public static final String INFORMIX_RESULTSET_CLASS_NAME = "com.informix.jdbc.IfxResultSet";
    
    /** Advantage Database **/
    public static final String ADVANTAGE_CONNECTION_CLASS_NAME = "com.extendedsystems.jdbc.advantage.ADSConnection";
    /**
     * The Advantage group has no driver name. Its other five names go into their matching getters,
     * and the three statement kinds go into the batch set.
     */
    public static final String ADVANTAGE_STATEMENT_CLASS_NAME = "com.extendedsystems.jdbc.advantage.ADSStmt";
    public static final String ADVANTAGE_PREPARED_STATEMENT_CLASS_NAME = "com.extendedsystems.jdbc.advantage.ADSPreparedStmt";
    public static final String ADVANTAGE_CALLABLE_STATEMENT_CLASS_NAME = "com.extendedsystems.jdbc.advantage.ADSCallableStatement";
    public static final String ADVANTAGE_RESULTSET_CLASS_NAME = "com.extendedsystems.jdbc.advantage.ADSResultSet";
    
    
    /** BEA WebLogic connection wrapper */
    public static final String WEBLOGIC_WRAPPER_CONNECTION_CLASS_NAME =  "weblogic.jdbc.wrapper.Connection";
    /**
     * The wrapper statement and prepared statement names go into their sets and into the batch
     * set. This package has no callable or result set entry here.
     */
    public static final String WEBLOGIC_WRAPPER_STATEMENT_CLASS_NAME = "weblogic.jdbc.wrapper.Statement";
    public static final String WEBLOGIC_WRAPPER_PREPARED_STATEMENT_CLASS_NAME = "weblogic.jdbc.wrapper.PreparedStatement";  
    
    /**
     * Holds the same string as WEBLOGIC_WRAPPER_STATEMENT_CLASS_NAME. Adding it to the prepared
     * sets therefore puts weblogic.jdbc.wrapper.Statement into those sets, while the batch set
     * gets that string through the statement constant.
     */
    public static final String WEBLOGIC_WRAPPER_PREPARED_STATEMENT_CLASS_NAME_1 = "weblogic.jdbc.wrapper.Statement";


    
    //CA Clarity driver
    public final static String CLARITY_CONNECTION_CLASS_NAME = "com.ca.clarity.jdbc.base.BaseConnection";
    /**
     * Each name in this group goes into its matching getter, and the statement, prepared and
     * callable names also go into the batch set.
     */
    public final static String CLARITY_STATEMENT_CLASS_NAME = "com.ca.clarity.jdbc.base.BaseStatement";
    public final static String CLARITY_PREPARED_STATEMENT_CLASS_NAME = "com.ca.clarity.jdbc.base.BasePreparedStatement";
    public final static String CLARITY_CALLABLE_STATEMENT_CLASS_NAME="com.ca.clarity.jdbc.base.BaseCallableStatement";
    public final static String CLARITY_RESULTSET_CLASS_NAME="com.ca.clarity.jdbc.base.BaseResultSet";
    
    //H2 driver
    public final static String H2_CONNECTION_CLASS_NAME = "org.h2.jdbc.JdbcConnection";
    /**
     * No driver or result set name is defined for this package. The connection, statement,
     * prepared and callable names go into their sets, and the three statement kinds also go into
     * the batch set.
     */
    public final static String H2_STATEMENT_CLASS_NAME = "org.h2.jdbc.JdbcStatement";
    public final static String H2_PREPARED_STATEMENT_CLASS_NAME = "org.h2.jdbc.JdbcPreparedStatement";
    public final static String H2_CALLABLE_STATEMENT_CLASS_NAME = "org.h2.jdbc.JdbcCallableStatement";
    
    //MariaDb support - 1.4,1.6,1.7,1.8
    public static final String MARIADB_1_4_DRIVER_CLASS_NAME = "org.mariadb.jdbc.Driver";
    /**
     * The driver, connection, statement and callable names exist only for 1.4. The later versions
     * add only prepared and result set names, so the 1.4 names here are the sole MariaDB entries
     * of those kinds.
     */
    public static final String MARIADB_1_4_CONNECTION_CLASS_NAME = "org.mariadb.jdbc.MariaDbConnection";
    public static final String MARIADB_1_4_STATEMENT_CLASS_NAME = "org.mariadb.jdbc.MariaDbStatement";
    public static final String MARIADB_1_4_PREPARED_STATEMENT_1_CLASS_NAME = "org.mariadb.jdbc.MariaDbClientPreparedStatement";
    public static final String MARIADB_1_4_PREPARED_STATEMENT_2_CLASS_NAME = "org.mariadb.jdbc.MariaDbServerPreparedStatement";
    public static final String MARIADB_1_4_CALLABLE_STATEMENT_1_CLASS_NAME = "org.mariadb.jdbc.MariaDbFunctionStatement";
    public static final String MARIADB_1_4_CALLABLE_STATEMENT_2_CLASS_NAME = "org.mariadb.jdbc.MariaDbProcedureStatement";
    /**
     * Each MariaDB result set name (1.4, 1.6 and 1.7) is added to getAllResultSetClassNames,
     * because the package path differs between them.
     */
    public static final String MARIADB_1_4_RESULTSET_CLASS_NAME = "org.mariadb.jdbc.internal.queryresults.resultset.MariaSelectResultSet";
 
    /**
     * The 1.6 and 1.8 prepared pairs are added next to the 1.4 pair in both prepared sets and the
     * batch set, which gives six distinct MariaDB prepared names in each.
     */
    public static final String MARIADB_1_6_PREPARED_STATEMENT_1_CLASS_NAME = "org.mariadb.jdbc.MariaDbPreparedStatementClient";
    public static final String MARIADB_1_6_PREPARED_STATEMENT_2_CLASS_NAME = "org.mariadb.jdbc.MariaDbPreparedStatementServer";
    public static final String MARIADB_1_6_RESULTSET_CLASS_NAME = "org.mariadb.jdbc.internal.com.read.resultset.SelectResultSet";
    
    /**
     * Version 1.7 contributes only this result set name.
     */
    public static final String MARIADB_1_7_RESULTSET_CLASS_NAME = "org.mariadb.jdbc.internal.com.read.resultset.UpdatableResultSet";
 
    public static final String MARIADB_1_8_PREPARED_STATEMENT_1_CLASS_NAME = "org.mariadb.jdbc.ClientSidePreparedStatement";
    public static final String MARIADB_1_8_PREPARED_STATEMENT_2_CLASS_NAME = "org.mariadb.jdbc.ServerSidePreparedStatement";

    
    
    /**
     * Builds a new HashSet with one add call per connection constant. The caller owns the result
     * and may change it without affecting later calls, since each call starts from an empty set.
     */
    public static Set<String> getAllConnectionClassNames()
    {
        Set<String> connectionClassNames = new HashSet<String>();

        connectionClassNames.add(MYSQL_5_0_CONNECTION_CLASS_NAME);
        connectionClassNames.add(MYSQL_5_1_CONNECTION_CLASS_NAME);
        connectionClassNames.add(MYSQL_6_0_CONNECTION_CLASS_NAME);
        connectionClassNames.add(SQLSERVER_CONNECTION_CLASS_NAME);
        connectionClassNames.add(WL_SQLSERVER_CONNECTION_CLASS_NAME);
        connectionClassNames.add(TERADATA_CONNECTION_CLASS_NAME);
        connectionClassNames.add(JTDS_CONNECTION_CLASS_NAME_1);
        connectionClassNames.add(JTDS_CONNECTION_CLASS_NAME_2);
        connectionClassNames.add(JTDS_CONNECTION_CLASS_NAME_3);
        connectionClassNames.add(JSQL_CONNECTION_CLASS_NAME);        
        connectionClassNames.add(IBM_MSSQL_CONNECTION_CLASS_NAME);
        connectionClassNames.add(MERLIA_CONNECTION_CLASS_NAME);
        connectionClassNames.add(DB2_CONNECTION_CLASS_NAME);
        connectionClassNames.add(DATADIRECT_DB2_CONNECTION_CLASS_NAME);
        connectionClassNames.add(DATADIRECT_DB2_CONNECTION_CLASS_NAME);
        connectionClassNames.add(DATADIRECT_DB2_JEE_CONNECTION_CLASS_NAME);
        connectionClassNames.add(DB2_TYPE_2_CONNECTION_CLASS_NAME);
        connectionClassNames.add(DB2_TYPE_3_CONNECTION_CLASS_NAME);
        connectionClassNames.add(DB2_TYPE_3A_CONNECTION_CLASS_NAME);
        connectionClassNames.add(DB2_TYPE_3B_CONNECTION_CLASS_NAME);
        connectionClassNames.add(AS400_CONNECTION_CLASS_NAME);
        connectionClassNames.add(ORACLE_CONNECTION_CLASS_NAME_9i);
        connectionClassNames.add(ORACLE_CONNECTION_CLASS_NAME);      
        connectionClassNames.add(ORACLE_LITE_CONNECTION_CLASS_NAME);
        connectionClassNames.add(POSTGRES_8_CONNECTION_1_CLASS_NAME);
        connectionClassNames.add(POSTGRES_8_CONNECTION_2_CLASS_NAME);
        connectionClassNames.add(POSTGRES_8_CONNECTION_3_CLASS_NAME);
        connectionClassNames.add(POSTGRES_PG_CONNECTION_CLASS_NAME);
        connectionClassNames.add(SYBASE_5_5_CONNECTION_CLASS_NAME);
        connectionClassNames.add(SYBASE_6_0_CONNECTION_CLASS_NAME);
        connectionClassNames.add(SYBASE_7_0_CONNECTION_CLASS_NAME);
        connectionClassNames.add(DERBY_EMBED_CONNECTION_CLASS_NAME);
        connectionClassNames.add(DERBY_CLIENT_CONNECTION_CLASS_NAME);
        connectionClassNames.add(POINTBASE_EMBEDDED_CONNECTION_CLASS_NAME_1);
        connectionClassNames.add(POINTBASE_EMBEDDED_CONNECTION_CLASS_NAME_2);
        connectionClassNames.add(MOCK_DB_CONNECTION_CLASS_NAME);
        connectionClassNames.add(TESTAPPSERVER_CONNECTION_CLASS_NAME);        
        connectionClassNames.add(INFORMIX_CONNECTION_CLASS_NAME);
        connectionClassNames.add(ADVANTAGE_CONNECTION_CLASS_NAME);
        connectionClassNames.add(WEBLOGIC_WRAPPER_CONNECTION_CLASS_NAME);
        connectionClassNames.add(CLARITY_CONNECTION_CLASS_NAME);
        connectionClassNames.add(H2_CONNECTION_CLASS_NAME);
        
        // MariaDB contributes only its 1.4 connection name.
        connectionClassNames.add(MARIADB_1_4_CONNECTION_CLASS_NAME);
                        
        // The iteration order of the returned HashSet is unspecified and need not follow the order
        // of the add calls.
        return connectionClassNames;
    }

    /**
     * Returns the driver names in a plain array rather than a set. It has 15 entries, none
     * repeated, in the order written.
     */
    public static String[] getAllDriverClassNames()
    {
        // The array literal is built anew on each call, so writing into a returned array does not
        // change what the next caller receives.
        return new String[]{
                MYSQL_DRIVER_CLASS_NAME,
                MYSQL_6_0_DRIVER_CLASS_NAME,
                SQLSERVER_DRIVER_CLASS_NAME,
                JSQL_DRIVER_CLASS_NAME,
                MERLIA_DRIVER_CLASS_NAME,
                DB2_DRIVER_CLASS_NAME,
                DATADIRECT_DB2_DRIVER_CLASS_NAME,
                DB2_10_DOT_5_TYPE_1_DRIVER_NAME,
                DB2_10_DOT_5_TYPE_2_DRIVER_NAME,
                DB2_10_DOT_5_TYPE_3_DRIVER_NAME,
                ORACLE_DRIVER_CLASS_NAME,
                POSTGRES_DRIVER_CLASS_NAME,
                SYBASE_DRIVER_CLASS_NAME,
                INFORMIX_DRIVER_CLASS_NAME,
                MARIADB_1_4_DRIVER_CLASS_NAME
        };
    }

    /**
     * Every constant with RESULTSET in its name is added here, and no other constant is. Only
     * result set classes whose exact names appear here are in the set.
     */
    public static Set<String> getAllResultSetClassNames()
    {
        Set<String> resultSetClassNames = new HashSet<String>();

        
        resultSetClassNames.add(MYSQL_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(MYSQL_6_0_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(SQLSERVER_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(WL_SQLSERVER_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(JTDS_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(JTDS_CACHED_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(JSQL_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(JSQL_RESULTSET_UNOBFUSCATED_CLASS_NAME);
        resultSetClassNames.add(MERLIA_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(DB2_10_DOT_5_TYPE_1_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(DB2_10_DOT_5_TYPE_2_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(DB2_10_DOT_5_TYPE_3_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(AS400_RESULTSET_CLASS_NAME);
        // The Oracle result set names form their own block: the Impl name, the base name, and the
        // six specialised names that follow.
        resultSetClassNames.add(ORACLE_RESULTSET_IMPL_CLASS_NAME);
        resultSetClassNames.add(ORACLE_RESULTSET_CLASS_NAME);
        
        resultSetClassNames.add(ORACLE_RETURN_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(ORACLE_ARRAYDATA_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(ORACLE_INSENSITIVE_SCROLLABLE_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(ORACLE_UPDATABLE_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(ORACLE_OLD_UPDATABLE_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(ORACLE_SCROLLABLE_RESULTSET_CLASS_NAME);
                
        resultSetClassNames.add(ORACLE_LITE_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(POSTGRES_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(POSTGRES_PG_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(SYBASE_5_5_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(SYBASE_6_0_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(SYBASE_7_0_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(DERBY_EMBED_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(DERBY_CLIENT_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(INFORMIX_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(ADVANTAGE_RESULTSET_CLASS_NAME); // For advantage database
        resultSetClassNames.add(CLARITY_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(MARIADB_1_4_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(MARIADB_1_6_RESULTSET_CLASS_NAME);
        resultSetClassNames.add(MARIADB_1_7_RESULTSET_CLASS_NAME);
        

        // The method returns the set it built and keeps no reference to it.
        return resultSetClassNames;
    }
    
    /**
     * Every constant whose name contains CALLABLE_STATEMENT is added here. Unlike the statement
     * and prepared getters, this group has no Oracle/non-Oracle variant.
     */
    public static Set<String> getAllCallableStatementClassNames()
    {
        Set<String> callableStatementClassNames = new HashSet<String>();

        
        callableStatementClassNames.add(MYSQL_5_0_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(MYSQL_6_0_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(SQLSERVER_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(WL_SQLSERVER_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(TERADATA_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(JTDS_CALLABLE_STATEMENT_CLASS_NAME);
        // The short JSQL callable name and the JSQLCallableStatement name on the next line are
        // both added.
        callableStatementClassNames.add(JSQL_CALLABLE_STATEMENT_CLASS_NAME_1);
        callableStatementClassNames.add(JSQL_CALLABLE_STATEMENT_UNOBFUSCATED_CLASS_NAME);        
        callableStatementClassNames.add(MERLIA_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(DB2_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(DATADIRECT_DB2_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(DATADIRECT_DB2_JEE_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(DB2_TYPE_2_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(DB2_TYPE_3_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(AS400_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(ORACLE_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(ORACLE_LITE_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(SYBASE_5_5_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(SYBASE_6_0_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(SYBASE_7_0_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(DERBY_EMBED_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(DERBY_CLIENT_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(POINTBASE_EMBEDDED_CALLABLE_STATEMENT_CLASS_NAME_1);
        callableStatementClassNames.add(POINTBASE_EMBEDDED_CALLABLE_STATEMENT_CLASS_NAME_2);
        callableStatementClassNames.add(INFORMIX_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(ADVANTAGE_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(CLARITY_CALLABLE_STATEMENT_CLASS_NAME);
        callableStatementClassNames.add(H2_CALLABLE_STATEMENT_CLASS_NAME) ;
        callableStatementClassNames.add(MARIADB_1_4_CALLABLE_STATEMENT_1_CLASS_NAME) ;
        callableStatementClassNames.add(MARIADB_1_4_CALLABLE_STATEMENT_2_CLASS_NAME) ;
        return callableStatementClassNames;
    }

    /**
     * Adds every prepared name, Oracle names included. Its contents equal the union of
     * getAllOraclePreparedStatementClassNames and getALLNonOraclePreparedStatementClassNames.
     */
    public static Set<String> getAllPreparedStatementClassNames()
    {
        Set<String> preparedStatementClassNames = new HashSet<String>();
        
        preparedStatementClassNames.add(MYSQL_5_0_PREPARED_STATEMENT_1_CLASS_NAME);
        preparedStatementClassNames.add(MYSQL_5_0_PREPARED_STATEMENT_2_CLASS_NAME);
        preparedStatementClassNames.add(MYSQL_6_0_PREPARED_STATEMENT_1_CLASS_NAME);
        preparedStatementClassNames.add(MYSQL_6_0_PREPARED_STATEMENT_2_CLASS_NAME);

        // The 8.0 name is in the same cj package as the 6.0 pair and is listed separately because
        // its class name differs.
        preparedStatementClassNames.add(MYSQL_8_0_PREPARED_STATEMENT_CLASS_NAME);
        
        preparedStatementClassNames.add(SQLSERVER_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(WL_SQLSERVER_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(TERADATA_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(JTDS_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(JSQL_PREPARED_STATEMENT_CLASS_NAME_1);
        preparedStatementClassNames.add(JSQL_PREPARED_STATEMENT_CLASS_NAME_2);
        preparedStatementClassNames.add(JSQL_PREPARED_STATEMENT_CLASS_NAME_3);
        preparedStatementClassNames.add(JSQL_PREPARED_STATEMENT_UNOBFUSCATED_CLASS_NAME);
        // IBM_MSSQL_PREPARED_STATEMENT_CLASS_NAME holds the BaseStatement string, so this call
        // puts that statement class name into the prepared set.
        preparedStatementClassNames.add(IBM_MSSQL_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(MERLIA_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(DB2_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(DATADIRECT_DB2_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(DATADIRECT_DB2_JEE_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(DB2_TYPE_2_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(DB2_TYPE_3_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(DB2_TYPE_3A_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(AS400_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(ORACLE_PREPARED_STATEMENT_CLASS_NAME);
        // These two Oracle prepared names are the only entries that
        // getALLNonOraclePreparedStatementClassNames leaves out.
        preparedStatementClassNames.add(ORACLE_PREPARED_STATEMENT_WRAPPER);
        preparedStatementClassNames.add(ORACLE_LITE_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(POSTGRES_8_PREPARED_STATEMENT_1_CLASS_NAME);
        preparedStatementClassNames.add(POSTGRES_8_PREPARED_STATEMENT_2_CLASS_NAME);
        preparedStatementClassNames.add(POSTGRES_8_PREPARED_STATEMENT_3_CLASS_NAME);
        preparedStatementClassNames.add(POSTGRES_8_PREPARED_STATEMENT_4_CLASS_NAME);
        preparedStatementClassNames.add(POSTGRES_8_PREPARED_STATEMENT_5_CLASS_NAME);
        // A statement constant, added here as well as to the statement sets, so PgStatement is a
        // member of both.
        preparedStatementClassNames.add(POSTGRES_PG_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(POSTGRES_PG_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(SYBASE_5_5_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(SYBASE_6_0_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(SYBASE_7_0_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(DERBY_EMBED_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(DERBY_CLIENT_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(POINTBASE_EMBEDDED_PREPARED_STATEMENT_CLASS_NAME_1);
        preparedStatementClassNames.add(POINTBASE_EMBEDDED_PREPARED_STATEMENT_CLASS_NAME_2);
        preparedStatementClassNames.add(MOCK_DB_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(TESTAPPSERVER_PREPARED_STATEMENT_CLASS_NAME);        
        preparedStatementClassNames.add(INFORMIX_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(ADVANTAGE_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(WEBLOGIC_WRAPPER_PREPARED_STATEMENT_CLASS_NAME);
        // This constant equals WEBLOGIC_WRAPPER_STATEMENT_CLASS_NAME, so the wrapper Statement
        // name becomes a member of this set.
        preparedStatementClassNames.add(WEBLOGIC_WRAPPER_PREPARED_STATEMENT_CLASS_NAME_1);
        preparedStatementClassNames.add(CLARITY_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(H2_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(MARIADB_1_4_PREPARED_STATEMENT_1_CLASS_NAME);
        preparedStatementClassNames.add(MARIADB_1_4_PREPARED_STATEMENT_2_CLASS_NAME);
        preparedStatementClassNames.add(MARIADB_1_6_PREPARED_STATEMENT_1_CLASS_NAME);
        preparedStatementClassNames.add(MARIADB_1_6_PREPARED_STATEMENT_2_CLASS_NAME);
        preparedStatementClassNames.add(MARIADB_1_8_PREPARED_STATEMENT_1_CLASS_NAME);
        preparedStatementClassNames.add(MARIADB_1_8_PREPARED_STATEMENT_2_CLASS_NAME);
        return preparedStatementClassNames;
    }
    
    /**
     * Returns a new two-entry set of the oracle.jdbc.driver prepared names. Merging it with
     * getALLNonOraclePreparedStatementClassNames through unifiedSet gives the same contents as
     * getAllPreparedStatementClassNames.
     */
    public static Set<String> getAllOraclePreparedStatementClassNames()
    {
        Set<String> preparedStatementClassNames = new HashSet<String>();

        preparedStatementClassNames.add(ORACLE_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(ORACLE_PREPARED_STATEMENT_WRAPPER);

        return preparedStatementClassNames;
    }
    
    /**
     * Same entries as getAllPreparedStatementClassNames, minus
     * ORACLE_PREPARED_STATEMENT_CLASS_NAME and ORACLE_PREPARED_STATEMENT_WRAPPER. The two lists
     * are written out separately, so a new non-Oracle prepared name must be added to both methods
     * to keep that relation.
     */
    public static Set<String> getALLNonOraclePreparedStatementClassNames()
    {
        Set<String> preparedStatementClassNames = new HashSet<String>();
        
        preparedStatementClassNames.add(MYSQL_5_0_PREPARED_STATEMENT_1_CLASS_NAME);
        preparedStatementClassNames.add(MYSQL_5_0_PREPARED_STATEMENT_2_CLASS_NAME);
        preparedStatementClassNames.add(MYSQL_6_0_PREPARED_STATEMENT_1_CLASS_NAME);
        preparedStatementClassNames.add(MYSQL_6_0_PREPARED_STATEMENT_2_CLASS_NAME);
        preparedStatementClassNames.add(MYSQL_8_0_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(SQLSERVER_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(WL_SQLSERVER_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(TERADATA_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(JTDS_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(JSQL_PREPARED_STATEMENT_CLASS_NAME_1);
        preparedStatementClassNames.add(JSQL_PREPARED_STATEMENT_CLASS_NAME_2);
        preparedStatementClassNames.add(JSQL_PREPARED_STATEMENT_CLASS_NAME_3);
        preparedStatementClassNames.add(JSQL_PREPARED_STATEMENT_UNOBFUSCATED_CLASS_NAME);
        preparedStatementClassNames.add(IBM_MSSQL_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(MERLIA_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(DB2_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(DATADIRECT_DB2_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(DATADIRECT_DB2_JEE_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(DB2_TYPE_2_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(DB2_TYPE_3_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(DB2_TYPE_3A_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(AS400_PREPARED_STATEMENT_CLASS_NAME);
        // Oracle Lite stays in the non-Oracle set; only the oracle.jdbc.driver names are left out.
        preparedStatementClassNames.add(ORACLE_LITE_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(POSTGRES_8_PREPARED_STATEMENT_1_CLASS_NAME);
        preparedStatementClassNames.add(POSTGRES_8_PREPARED_STATEMENT_2_CLASS_NAME);
        preparedStatementClassNames.add(POSTGRES_8_PREPARED_STATEMENT_3_CLASS_NAME);
        preparedStatementClassNames.add(POSTGRES_8_PREPARED_STATEMENT_4_CLASS_NAME);
        preparedStatementClassNames.add(POSTGRES_8_PREPARED_STATEMENT_5_CLASS_NAME);
        preparedStatementClassNames.add(POSTGRES_PG_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(POSTGRES_PG_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(SYBASE_5_5_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(SYBASE_6_0_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(SYBASE_7_0_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(DERBY_EMBED_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(DERBY_CLIENT_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(POINTBASE_EMBEDDED_PREPARED_STATEMENT_CLASS_NAME_1);
        preparedStatementClassNames.add(POINTBASE_EMBEDDED_PREPARED_STATEMENT_CLASS_NAME_2);
        preparedStatementClassNames.add(MOCK_DB_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(TESTAPPSERVER_PREPARED_STATEMENT_CLASS_NAME);        
        preparedStatementClassNames.add(INFORMIX_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(ADVANTAGE_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(WEBLOGIC_WRAPPER_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(WEBLOGIC_WRAPPER_PREPARED_STATEMENT_CLASS_NAME_1);
        preparedStatementClassNames.add(CLARITY_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(H2_PREPARED_STATEMENT_CLASS_NAME);
        preparedStatementClassNames.add(MARIADB_1_4_PREPARED_STATEMENT_1_CLASS_NAME);
        preparedStatementClassNames.add(MARIADB_1_4_PREPARED_STATEMENT_2_CLASS_NAME);
        preparedStatementClassNames.add(MARIADB_1_6_PREPARED_STATEMENT_1_CLASS_NAME);
        preparedStatementClassNames.add(MARIADB_1_6_PREPARED_STATEMENT_2_CLASS_NAME);
        preparedStatementClassNames.add(MARIADB_1_8_PREPARED_STATEMENT_1_CLASS_NAME);
        preparedStatementClassNames.add(MARIADB_1_8_PREPARED_STATEMENT_2_CLASS_NAME);

               return preparedStatementClassNames;
    }

    /**
     * Adds every plain statement name, including ORACLE_STATEMENT_CLASS_NAME and the Oracle Lite
     * name. ORACLE_STATEMENT_WRAPPER_CLASS_NAME is not among them.
     */
    public static Set<String> getAllStatementClassNames()
    {
        Set<String> statementClassNames = new HashSet<String>();

        statementClassNames.add(MYSQL_5_0_STATEMENT_CLASS_NAME);
        statementClassNames.add(MYSQL_5_1_STATEMENT_CLASS_NAME);
        statementClassNames.add(MYSQL_6_0_STATEMENT_CLASS_NAME);
        statementClassNames.add(SQLSERVER_STATEMENT_CLASS_NAME);
        statementClassNames.add(WL_SQLSERVER_STATEMENT_CLASS_NAME);
        statementClassNames.add(TERADATA_STATEMENT_CLASS_NAME);
        statementClassNames.add(JTDS_STATEMENT_CLASS_NAME);
        statementClassNames.add(JSQL_STATEMENT_CLASS_NAME);
        statementClassNames.add(JSQL_STATEMENT_CLASS_NAME_1);
        statementClassNames.add(JSQL_STATEMENT_UNOBFUSCATED_CLASS_NAME);
        statementClassNames.add(IBM_MSSQL_STATEMENT_CLASS_NAME);
        statementClassNames.add(MERLIA_STATEMENT_CLASS_NAME);
        statementClassNames.add(DB2_STATEMENT_CLASS_NAME);
        statementClassNames.add(DATADIRECT_DB2_STATEMENT_CLASS_NAME);
        statementClassNames.add(DATADIRECT_DB2_JEE_STATEMENT_CLASS_NAME);
        statementClassNames.add(DB2_TYPE_2_STATEMENT_CLASS_NAME);
        statementClassNames.add(DB2_TYPE_3_STATEMENT_CLASS_NAME);
        statementClassNames.add(AS400_STATEMENT_CLASS_NAME);
        // This entry is the one difference between this set and
        // getAllNonOracleStatementClassNames.
        statementClassNames.add(ORACLE_STATEMENT_CLASS_NAME);
        statementClassNames.add(ORACLE_LITE_STATEMENT_CLASS_NAME);
        statementClassNames.add(POSTGRES_8_STATEMENT_1_CLASS_NAME);
        statementClassNames.add(POSTGRES_8_STATEMENT_2_CLASS_NAME);
        statementClassNames.add(POSTGRES_8_STATEMENT_3_CLASS_NAME);
        statementClassNames.add(POSTGRES_7_STATEMENT_4_CLASS_NAME);
        statementClassNames.add(POSTGRES_PG_STATEMENT_CLASS_NAME);
        statementClassNames.add(SYBASE_5_5_STATEMENT_CLASS_NAME);
        statementClassNames.add(SYBASE_6_0_STATEMENT_CLASS_NAME);
        statementClassNames.add(SYBASE_7_0_STATEMENT_CLASS_NAME);
        statementClassNames.add(DERBY_EMBED_STATEMENT_CLASS_NAME);
        statementClassNames.add(DERBY_CLIENT_STATEMENT_CLASS_NAME);
        statementClassNames.add(POINTBASE_EMBEDDED_STATEMENT_CLASS_NAME);
        statementClassNames.add(MOCK_DB_STATEMENT_CLASS_NAME);
        statementClassNames.add(TESTAPPSERVER_STATEMENT_CLASS_NAME);        
        statementClassNames.add(INFORMIX_STATEMENT_CLASS_NAME);
        statementClassNames.add(ADVANTAGE_STATEMENT_CLASS_NAME);
        statementClassNames.add(WEBLOGIC_WRAPPER_STATEMENT_CLASS_NAME);
        statementClassNames.add(CLARITY_STATEMENT_CLASS_NAME);
        statementClassNames.add(H2_STATEMENT_CLASS_NAME);
        statementClassNames.add(MARIADB_1_4_STATEMENT_CLASS_NAME);
 
        return statementClassNames;
    }

    /**
     * Returns a new one-entry set. It holds the same string that removeAndExtractOracleStatements
     * returns when given getAllStatementClassNames() and ORACLE_STATEMENT_CLASS_NAME.
     */
    public static Set<String> getAllOracleStatementClassNames()
    {
        Set<String> statementClassNames = new HashSet<String>();

        statementClassNames.add(ORACLE_STATEMENT_CLASS_NAME);
        return statementClassNames;
    }

    /**
     * The same list as getAllStatementClassNames without ORACLE_STATEMENT_CLASS_NAME, written out
     * by hand. A new non-Oracle statement name therefore has to be added to both methods to keep
     * them in step.
     */
    public static Set<String> getAllNonOracleStatementClassNames()
    {
        Set<String> statementClassNames = new HashSet<String>();

        statementClassNames.add(MYSQL_5_0_STATEMENT_CLASS_NAME);
        statementClassNames.add(MYSQL_5_1_STATEMENT_CLASS_NAME);
        statementClassNames.add(MYSQL_6_0_STATEMENT_CLASS_NAME);
        statementClassNames.add(SQLSERVER_STATEMENT_CLASS_NAME);
        statementClassNames.add(WL_SQLSERVER_STATEMENT_CLASS_NAME);
        statementClassNames.add(TERADATA_STATEMENT_CLASS_NAME);
        statementClassNames.add(JTDS_STATEMENT_CLASS_NAME);
        statementClassNames.add(JSQL_STATEMENT_CLASS_NAME);
        statementClassNames.add(JSQL_STATEMENT_CLASS_NAME_1);
        statementClassNames.add(JSQL_STATEMENT_UNOBFUSCATED_CLASS_NAME);
        statementClassNames.add(IBM_MSSQL_STATEMENT_CLASS_NAME);
        statementClassNames.add(MERLIA_STATEMENT_CLASS_NAME);
        statementClassNames.add(DB2_STATEMENT_CLASS_NAME);
        statementClassNames.add(DATADIRECT_DB2_STATEMENT_CLASS_NAME);
        statementClassNames.add(DATADIRECT_DB2_JEE_STATEMENT_CLASS_NAME);
        statementClassNames.add(DB2_TYPE_2_STATEMENT_CLASS_NAME);
        statementClassNames.add(DB2_TYPE_3_STATEMENT_CLASS_NAME);
        statementClassNames.add(AS400_STATEMENT_CLASS_NAME);
        // Oracle Lite's statement name stays in this set.
        statementClassNames.add(ORACLE_LITE_STATEMENT_CLASS_NAME);
        statementClassNames.add(POSTGRES_8_STATEMENT_1_CLASS_NAME);
        statementClassNames.add(POSTGRES_8_STATEMENT_2_CLASS_NAME);
        statementClassNames.add(POSTGRES_8_STATEMENT_3_CLASS_NAME);
        statementClassNames.add(POSTGRES_7_STATEMENT_4_CLASS_NAME);
        statementClassNames.add(POSTGRES_PG_STATEMENT_CLASS_NAME);
        statementClassNames.add(SYBASE_5_5_STATEMENT_CLASS_NAME);
        statementClassNames.add(SYBASE_6_0_STATEMENT_CLASS_NAME);
        statementClassNames.add(SYBASE_7_0_STATEMENT_CLASS_NAME);
        statementClassNames.add(DERBY_EMBED_STATEMENT_CLASS_NAME); 
        statementClassNames.add(DERBY_CLIENT_STATEMENT_CLASS_NAME);       
        statementClassNames.add(POINTBASE_EMBEDDED_STATEMENT_CLASS_NAME);
        statementClassNames.add(MOCK_DB_STATEMENT_CLASS_NAME);
        statementClassNames.add(TESTAPPSERVER_STATEMENT_CLASS_NAME);       
        statementClassNames.add(INFORMIX_STATEMENT_CLASS_NAME);
        statementClassNames.add(ADVANTAGE_STATEMENT_CLASS_NAME);
        statementClassNames.add(WEBLOGIC_WRAPPER_STATEMENT_CLASS_NAME);
        statementClassNames.add(CLARITY_STATEMENT_CLASS_NAME);
        statementClassNames.add(H2_STATEMENT_CLASS_NAME);
        statementClassNames.add(MARIADB_1_4_STATEMENT_CLASS_NAME);
        return statementClassNames;
    }
    
    /**
     * Builds one set that mixes plain, prepared and callable statement names, grouped by driver.
     * The kind-specific getters each hold a single kind, while this set holds all three.
     */
    public static Set<String> getAllBatchStatementClassNames() {
        
        Set<String> batchStatementClassNames =new HashSet<String>();
        batchStatementClassNames.add(MYSQL_5_0_PREPARED_STATEMENT_1_CLASS_NAME);
        batchStatementClassNames.add(MYSQL_5_0_PREPARED_STATEMENT_2_CLASS_NAME);
        batchStatementClassNames.add(MYSQL_6_0_PREPARED_STATEMENT_1_CLASS_NAME);
        batchStatementClassNames.add(MYSQL_6_0_PREPARED_STATEMENT_2_CLASS_NAME);

        batchStatementClassNames.add(MYSQL_8_0_PREPARED_STATEMENT_CLASS_NAME);
        // The MySQL plain statement names follow the prepared ones. The order of add calls has no
        // effect on a HashSet.
        batchStatementClassNames.add(MYSQL_5_0_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(MYSQL_5_1_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(MYSQL_6_0_STATEMENT_CLASS_NAME);
        
        // The SQLSERVER_ and WL_SQLSERVER_ groups each contribute their prepared, plain and
        // callable names.
        batchStatementClassNames.add(SQLSERVER_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(SQLSERVER_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(SQLSERVER_CALLABLE_STATEMENT_CLASS_NAME);        
        
        batchStatementClassNames.add(WL_SQLSERVER_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(WL_SQLSERVER_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(WL_SQLSERVER_CALLABLE_STATEMENT_CLASS_NAME);
        

        batchStatementClassNames.add(TERADATA_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(TERADATA_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(TERADATA_CALLABLE_STATEMENT_CLASS_NAME);
        
        batchStatementClassNames.add(JTDS_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(JTDS_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(JTDS_CALLABLE_STATEMENT_CLASS_NAME);
        
        batchStatementClassNames.add(JSQL_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(JSQL_STATEMENT_CLASS_NAME_1);
        batchStatementClassNames.add(JSQL_PREPARED_STATEMENT_CLASS_NAME_1);
        batchStatementClassNames.add(JSQL_PREPARED_STATEMENT_CLASS_NAME_2);
        batchStatementClassNames.add(JSQL_PREPARED_STATEMENT_CLASS_NAME_3);
        batchStatementClassNames.add(JSQL_CALLABLE_STATEMENT_CLASS_NAME_1);        
        batchStatementClassNames.add(JSQL_STATEMENT_UNOBFUSCATED_CLASS_NAME);
        batchStatementClassNames.add(JSQL_PREPARED_STATEMENT_UNOBFUSCATED_CLASS_NAME);
        batchStatementClassNames.add(JSQL_CALLABLE_STATEMENT_UNOBFUSCATED_CLASS_NAME);
                
        batchStatementClassNames.add(IBM_MSSQL_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(IBM_MSSQL_PREPARED_STATEMENT_CLASS_NAME);
        
        batchStatementClassNames.add(MERLIA_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(MERLIA_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(MERLIA_CALLABLE_STATEMENT_CLASS_NAME);
        
        
        batchStatementClassNames.add(DB2_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(DB2_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(DB2_CALLABLE_STATEMENT_CLASS_NAME);
        
        batchStatementClassNames.add(DATADIRECT_DB2_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(DATADIRECT_DB2_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(DATADIRECT_DB2_CALLABLE_STATEMENT_CLASS_NAME);
        
        batchStatementClassNames.add(DATADIRECT_DB2_JEE_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(DATADIRECT_DB2_JEE_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(DATADIRECT_DB2_JEE_CALLABLE_STATEMENT_CLASS_NAME);
        
        batchStatementClassNames.add(DB2_TYPE_2_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(DB2_TYPE_2_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(DB2_TYPE_2_CALLABLE_STATEMENT_CLASS_NAME);
        
        batchStatementClassNames.add(DB2_TYPE_3_CALLABLE_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(DB2_TYPE_3_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(DB2_TYPE_3A_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(DB2_TYPE_3_STATEMENT_CLASS_NAME);
        
        batchStatementClassNames.add(AS400_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(AS400_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(AS400_CALLABLE_STATEMENT_CLASS_NAME);
        
        // Both Oracle prepared names and the plain Oracle statement name go in here, because this
        // set has no Oracle/non-Oracle variant. The Oracle statement wrapper is added further
        // down.
        batchStatementClassNames.add(ORACLE_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(ORACLE_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(ORACLE_CALLABLE_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(ORACLE_PREPARED_STATEMENT_WRAPPER);
        
        batchStatementClassNames.add(ORACLE_LITE_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(ORACLE_LITE_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(ORACLE_LITE_CALLABLE_STATEMENT_CLASS_NAME);
        
        // Four of the five POSTGRES_8 prepared constants are added directly. The fifth one's value
        // still enters through POSTGRES_8_STATEMENT_2_CLASS_NAME below.
        batchStatementClassNames.add(POSTGRES_8_PREPARED_STATEMENT_1_CLASS_NAME);
        batchStatementClassNames.add(POSTGRES_8_PREPARED_STATEMENT_2_CLASS_NAME);
        batchStatementClassNames.add(POSTGRES_8_PREPARED_STATEMENT_3_CLASS_NAME);
        batchStatementClassNames.add(POSTGRES_8_PREPARED_STATEMENT_4_CLASS_NAME);
        batchStatementClassNames.add(POSTGRES_8_STATEMENT_1_CLASS_NAME);
        batchStatementClassNames.add(POSTGRES_8_STATEMENT_2_CLASS_NAME);
        batchStatementClassNames.add(POSTGRES_8_STATEMENT_3_CLASS_NAME);
        batchStatementClassNames.add(POSTGRES_7_STATEMENT_4_CLASS_NAME);
        batchStatementClassNames.add(POSTGRES_PG_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(POSTGRES_PG_STATEMENT_CLASS_NAME);
        
        
        batchStatementClassNames.add( SYBASE_5_5_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( SYBASE_5_5_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( SYBASE_5_5_CALLABLE_STATEMENT_CLASS_NAME);
        
        batchStatementClassNames.add( SYBASE_6_0_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( SYBASE_6_0_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( SYBASE_6_0_CALLABLE_STATEMENT_CLASS_NAME);
        
        
        batchStatementClassNames.add( SYBASE_7_0_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( SYBASE_7_0_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( SYBASE_7_0_CALLABLE_STATEMENT_CLASS_NAME);
        
        batchStatementClassNames.add( DERBY_EMBED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( DERBY_EMBED_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( DERBY_EMBED_CALLABLE_STATEMENT_CLASS_NAME);
        
        
        batchStatementClassNames.add( DERBY_CLIENT_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( DERBY_CLIENT_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( DERBY_CLIENT_CALLABLE_STATEMENT_CLASS_NAME);
        
        batchStatementClassNames.add( POINTBASE_EMBEDDED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( POINTBASE_EMBEDDED_PREPARED_STATEMENT_CLASS_NAME_1);
        batchStatementClassNames.add( POINTBASE_EMBEDDED_PREPARED_STATEMENT_CLASS_NAME_2);
        batchStatementClassNames.add( POINTBASE_EMBEDDED_CALLABLE_STATEMENT_CLASS_NAME_1);
        batchStatementClassNames.add( POINTBASE_EMBEDDED_CALLABLE_STATEMENT_CLASS_NAME_2);
        
        batchStatementClassNames.add( MOCK_DB_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( MOCK_DB_STATEMENT_CLASS_NAME);
        
        batchStatementClassNames.add( TESTAPPSERVER_STATEMENT_CLASS_NAME);        
        batchStatementClassNames.add( TESTAPPSERVER_PREPARED_STATEMENT_CLASS_NAME);        
                    
        batchStatementClassNames.add( INFORMIX_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( INFORMIX_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( INFORMIX_CALLABLE_STATEMENT_CLASS_NAME);        
        
        batchStatementClassNames.add( ADVANTAGE_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( ADVANTAGE_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( ADVANTAGE_CALLABLE_STATEMENT_CLASS_NAME);

        
        // The wrapper Statement string comes in here.
        // WEBLOGIC_WRAPPER_PREPARED_STATEMENT_CLASS_NAME_1 holds the same string, so adding it as
        // well would not change the set.
        batchStatementClassNames.add( WEBLOGIC_WRAPPER_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( WEBLOGIC_WRAPPER_PREPARED_STATEMENT_CLASS_NAME);
        
        batchStatementClassNames.add( CLARITY_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( CLARITY_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( CLARITY_CALLABLE_STATEMENT_CLASS_NAME);
        
        batchStatementClassNames.add( H2_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( H2_PREPARED_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add( H2_CALLABLE_STATEMENT_CLASS_NAME);
        // ORACLE_STATEMENT_WRAPPER_CLASS_NAME is added here and in no other getter.
        batchStatementClassNames.add(ORACLE_STATEMENT_WRAPPER_CLASS_NAME);
        
        batchStatementClassNames.add(MARIADB_1_4_STATEMENT_CLASS_NAME);
        batchStatementClassNames.add(MARIADB_1_4_PREPARED_STATEMENT_1_CLASS_NAME);
        batchStatementClassNames.add(MARIADB_1_4_PREPARED_STATEMENT_2_CLASS_NAME);
        batchStatementClassNames.add(MARIADB_1_4_CALLABLE_STATEMENT_1_CLASS_NAME);
        batchStatementClassNames.add(MARIADB_1_4_CALLABLE_STATEMENT_2_CLASS_NAME);
        batchStatementClassNames.add(MARIADB_1_6_PREPARED_STATEMENT_1_CLASS_NAME);
        batchStatementClassNames.add(MARIADB_1_6_PREPARED_STATEMENT_2_CLASS_NAME);
        batchStatementClassNames.add(MARIADB_1_8_PREPARED_STATEMENT_1_CLASS_NAME);
        batchStatementClassNames.add(MARIADB_1_8_PREPARED_STATEMENT_2_CLASS_NAME);

        
        return batchStatementClassNames;
    }

    /**
     * Moves each entry of classNames that equals oracleStatementClass into a new set and returns
     * that set, so the argument is modified in place. A set holds at most one match, so the result
     * has zero or one element. Example: given getAllStatementClassNames() and
     * ORACLE_STATEMENT_CLASS_NAME, the result equals getAllOracleStatementClassNames(), and the
     * argument is left with the same contents as getAllNonOracleStatementClassNames().
     */
    public static Set<String> removeAndExtractOracleStatements(Set<String> classNames, String oracleStatementClass)
    {
        // A new set is returned even when nothing matches, so callers receive an empty set rather
        // than null.
        Set<String> oracleStatements = new HashSet<String>();
        // An explicit Iterator is used because calling Set.remove during a for-each loop over a
        // HashSet makes its fail-fast iterator throw ConcurrentModificationException.
        // Iterator.remove is the supported way to drop the current element.
        for(Iterator<String> iterator = classNames.iterator(); iterator.hasNext();)
        {
            String className = iterator.next();
            // A null oracleStatementClass never equals a name, so nothing is removed. A null
            // element in classNames would throw NullPointerException here, but the getters in this
            // class add only non-null constants.
            if(className.equals(oracleStatementClass))
            {
                oracleStatements.add(className);
                // Needs a set whose iterator supports remove. Every HashSet from this class's
                // getters does, while an unmodifiable view would throw
                // UnsupportedOperationException here.
                iterator.remove();
            }
        }
        return oracleStatements;
    }
    
    /**
     * Merges any number of sets into one new HashSet. An entry found in several inputs appears
     * once, and the inputs are only read. With no arguments the result is empty. Example:
     * unifiedSet(getAllOracleStatementClassNames(), getAllNonOracleStatementClassNames()) has the
     * same contents as getAllStatementClassNames().
     */
    public static <T> Set<T> unifiedSet(Set<T> ...classNamesSets)
    {
        // The result is a new set even for a single input, so changing it leaves every input
        // untouched.
        Set<T> unifiedSet = new HashSet<T>();
        // A null array throws NullPointerException in this loop, and a null set among the
        // arguments throws it from addAll.
        for(Set<T> classNames : classNamesSets)
        {
            unifiedSet.addAll(classNames);
        }
        return unifiedSet;
    }
}
