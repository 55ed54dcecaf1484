/*
 * Records the SQL text, bind variables and batch data of JDBC statements for the transaction
 * monitor, and maps connection objects to their URL and ZosSSID value. Most statement calls are
 * forwarded to a replaceable ISqlCachingStrategy held in a volatile field, which the switch
 * methods and configuration callbacks swap at runtime. For two Oracle statement class names, SQL
 * text is instead read by reflection from driver fields, and any failure there turns this
 * reflection off for good. Separately, each added SQL is truncated, upper-cased and reduced to an
 * MD5 SqlDigestHexKey kept in a weak LRU cache keyed by the statement object. The constructor
 * builds the strategy and digest cache before it registers this object with the thread-local
 * manager and the config manager.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentReferenceHashMapBuilder;
import com.fenvetra.ee.agent.util.cache.WeakLRUCache;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ClassLoaderUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.string.StringOperations;

import dagger.CustomImpl;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@CustomImpl
@NodePropertyListener(id = "SqlCacheHolder")
public class SqlCacheHolder
{

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.SqlCacheHolder");

    private static final String ORACLE_PREPARED_STATEMENT_FIELD_NAME = "preparedStatement";
    private static final String ORACLE_SQL_OBJECT_FIELD_NAME = "sqlObject";
    private static final String ORACLE_ORIGINAL_SQL_FIELD_NAME = "originalSql";

    /**
     * Sentinel stored for connections known to have no ZosSSID, so a connection that was checked
     * can be told apart from one never seen.
     */
    private static final String AD_NOT_ZOS = "_AD_NOT_ZOS_";

    private static final String MAX_PREPARED_STATEMENT_GLOBAL_CACHE_SIZE = "max-prepared-statement-cache-size";
    private static final String MAX_PREPARED_STATEMENT_SQL_LENGTH = "max-prepared-statement-sql-length";
    private static final int DEFAULT_MAX_SIZE_FOR_SQL_QUERY_CACHE = 1000;
    private static final int DEFAULT_PERCENT_FREE_ON_MAX_FOR_SQL_QUERY_CACHE = 10;

    /**
     * A bounded cache mapping connections to jdbc url.
     */
    private final Map<Object, String> connectionVsURL =
            new BoundedConcurrentReferenceHashMapBuilder().
                    withServiceName("TransactionMonitoringService").
                    withPropertyName("SqlCacheHolder-connectionVsURL-limit").
                    build();

    /**
     * Bounded map like connectionVsURL, holding either a real ZosSSID or the AD_NOT_ZOS sentinel
     * per connection.
     */
    private final Map<Object, String> connectionVsZosSSID =
            new BoundedConcurrentReferenceHashMapBuilder().
                    withServiceName("TransactionMonitoringService").
                    withPropertyName("SqlCacheHolder-connectionVsZosSSID-limit").
                    build();

    private final IAgentSchedulerManager schedulerManager;

    private static final int DEFAULT_MAX_PREPARED_STATEMENT_GLOBAL_CACHE_SIZE = 5000;
    private static final int DEFAULT_MAX_PREPARED_STATEMENT_SQL_LENGTH = 500;
    /**
     * Starts at 500, the same number as the max-jdbc-calls-per-snapshot property default; the
     * atomic wrapper lets a configuration update be read by other threads.
     */
    private final IAgentAtomicInteger maxJDBCCallsPerSnapshot = new AgentAtomicIntegerImpl(500);

    private final ThreadLocalManager tlm;
    private final JDBCConfiguration jdbcConfiguration;

    /**
     * Keyed by statement object and filled by addSqlMapping for every statement, including those
     * whose SQL mapping is skipped for the Oracle class names.
     */
    private final WeakLRUCache<Object, SqlDigestHexKey> sqlDigestCache;

    /**
     * Volatile because the switch methods replace the whole strategy object while other threads
     * call the forwarding methods; each such call sees one complete strategy.
     */
    private volatile ISqlCachingStrategy sqlCacheStrategy;

    /**
     * Set after the first failed reflective read and never reset here, so every later Oracle
     * lookup returns null at once and getSql falls back to the strategy.
     */
    private volatile boolean gotReflectionErrorFromOracle;

    /**
     * These hold their defaults until the configuration system calls the matching setters.
     */
    private int maxPreparedStatementGlobalCacheSize = DEFAULT_MAX_PREPARED_STATEMENT_GLOBAL_CACHE_SIZE;
    private int maxPreparedStatementSqlLength = DEFAULT_MAX_PREPARED_STATEMENT_SQL_LENGTH;

    @Inject
    public SqlCacheHolder(
            IAgentSchedulerManager schedulerManager,
            IConfigManager configManager,
            ThreadLocalManager tlm,
            JDBCConfiguration jdbcConfiguration)
    {
        this.schedulerManager = schedulerManager;
        this.jdbcConfiguration = jdbcConfiguration;
        this.tlm = tlm;
        logger.info("Starting with global and thread-local SQL data caching strategy");
        // The holder always starts in the combined global and thread-local strategy; the strategy
        // is given this holder.
        this.sqlCacheStrategy = new GlobalAndThreadLocalSqlCachingStrategy(this);

        this.sqlDigestCache = new WeakLRUCache<Object, SqlDigestHexKey>(
                DEFAULT_MAX_SIZE_FOR_SQL_QUERY_CACHE,
                DEFAULT_PERCENT_FREE_ON_MAX_FOR_SQL_QUERY_CACHE,
                schedulerManager.getAgentGlobalScheduler());

        // Both fields above must be assigned first: registration hands this object to other
        // components, and the property setters it can trigger call methods on sqlCacheStrategy.
        tlm.registerSqlCacheHolder(this);
        configManager.registerConfigPropertyChangeListener(this);
    }

    /**
     * Stores the SQL for a statement in the current strategy and always records its digest; sql
     * must not be null, since sql.length() would throw NullPointerException.
     */
    public void addSqlMapping(String classname, Object pstmt, String sql, boolean localTransactionEnabled)
    {
        // Truncate SQL to the configured maximum length
        final int maxSqlLength = getMaxPreparedStatementSqlLength();
        // Example: with the default limit 500, a 700-character SQL keeps only its first 500
        // characters; a limit of 0 stores an empty string.
        if(sql.length() > maxSqlLength)
        {
            sql = sql.substring(0, maxSqlLength);
        }

        // When classname is one of the two names isOraclePreparedStatement accepts, no strategy
        // mapping is stored, but the digest below is still inserted.
        if (!isOraclePreparedStatement(classname, pstmt))
        {
            this.sqlCacheStrategy.addSqlMapping(pstmt, sql, localTransactionEnabled);
        }

        // Add to digest cache
        final String upperCaseSQL = sql.toUpperCase();
        final SqlDigestHexKey sqlDigestHexKey = new SqlDigestHexKey(upperCaseSQL);
        this.sqlDigestCache.insert(pstmt, sqlDigestHexKey);
    }

    public void removeSqlMapping(Object pstmt, boolean localTransactionEnabled)
    {
        this.sqlCacheStrategy.removeSqlMapping(pstmt, localTransactionEnabled);
    }

    /**
     * A bind variable is kept only when SQL can be resolved for the statement through getSql;
     * otherwise the value is dropped without notice.
     */
    public void addBindVariable(Object pstmt, String className, Integer index, Object value)
    {
        String sql = getSql(pstmt, className);

        if (StringOperations.isNotEmpty(sql))
        {
            this.sqlCacheStrategy.addBindVariable(pstmt, sql, index, value);
        }
    }

    public void addStatementBatchSql(Object stmt, String sql)
    {
        this.sqlCacheStrategy.addStatementBatchSql(stmt, sql);
    }

    public void addPreparedStatementBatchBindVariables(Object pstmt, String className)
    {
        // Same rule as addBindVariable: batch bind variables are recorded only when the
        // statement's SQL is known.
        String sql = getSql(pstmt, className);

        if (StringOperations.isNotEmpty(sql))
        {
            this.sqlCacheStrategy.addPreparedStatementBatchBindVariables(pstmt, sql);
        }
    }

    public void clearBatchData(Object stmt)
    {
        this.sqlCacheStrategy.clearBatchData(stmt);
    }

    public void clearBindVariables(Object stmt)
    {
        this.sqlCacheStrategy.clearBindVariables(stmt);
    }

    /**
     * Tries the reflective Oracle read first, then the strategy's stored mapping; the result is
     * null when neither finds SQL.
     */
    public String getSql(Object pstmt, String className)
    {
        String sql = this.getSqlFromOracleStatement(pstmt, className);

        if (sql == null)
        {
            sql = this.sqlCacheStrategy.getSql(pstmt);
        }

        return sql;
    }

    public SqlDigestHexKey getSqlDigest(Object pstmt, String className)
    {
        // Only the digest cache is read, keyed by the statement alone; the result is null for a
        // statement never added or one the cache no longer holds.
        SqlDigestHexKey sqlDigestHexKey = this.sqlDigestCache.get(pstmt);

        return sqlDigestHexKey;
    }

    public Object[] getBindVariables(Object pstmt)
    {
        return this.sqlCacheStrategy.getBindVariables(pstmt);
    }

    public BatchMetaData getBatchData(Object stmt)
    {
        return this.sqlCacheStrategy.getBatchData(stmt);
    }

    public String getConnectionURL(Object connection)
    {
        return connectionVsURL.get(connection);
    }

    public void setConnectionVsURL(Object connection, String url)
    {
        this.connectionVsURL.put(connection, url);
    }

    /**
     * The URL map clear is guarded so that a failure there still lets the strategy be cleared; the
     * ZosSSID map and the digest cache are left untouched.
     */
    public void flushAllCaches()
    {
        try
        {
            this.connectionVsURL.clear();
        }
        catch (Exception e)
        {
            logger.error("Error clearing connection url cache", e);
        }
        this.sqlCacheStrategy.clearAll();
    }

    public void flushCacheForThread(Thread thread)
    {
        this.sqlCacheStrategy.clear(thread);
    }

    public void flushCacheForCurrentThread()
    {
        this.sqlCacheStrategy.clearForCurrentThread();
    }

    /**
     * Retrieves the SQL statement from the underlying Oracle prepared statement.
     *
     * @param pstmt     The prepared statement from which to get the SQL string
     * @param className The name of the class
     *
     * @return The SQL string used to create the Oracle prepared statement or null if no string can be extracted
     */
    private String getSqlFromOracleStatement(Object pstmt, String className)
    {
        // Returns null without reflection for a null class name, after an earlier failure, and for
        // any class name other than the two Oracle statement classes.
        String returnSql = null;

        if (className == null)
        {
            logger.debug("Class name of prepared statement is null");

            return returnSql;
        }

        if (gotReflectionErrorFromOracle)
        {
            return returnSql;
        }

        try
        {
            if (className.equals("oracle.jdbc.driver.OraclePreparedStatementWrapper"))
            {
                returnSql = getSqlFromOraclePreparedStatementWrapper(pstmt);
            }
            else if (className.equals("oracle.jdbc.driver.OraclePreparedStatement"))
            {
                returnSql = getSqlFromOraclePreparedStatement(pstmt);
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Class name of prepared statement is " + className + ".  Cannot extract SQL text from statement");
                }
            }
        }
        catch (Throwable t)
        {
            // Any Throwable, including a ReflectionException thrown by the helpers, lands here and
            // disables the reflective path for all statements from then on.
            logger.error("Received an exception while attempting to get SQL text from object " + pstmt + " of class \"" + pstmt.getClass().getName() + "\"", t);
            this.gotReflectionErrorFromOracle = true;
        }

        return returnSql;
    }

    private String getSqlFromOraclePreparedStatementWrapper(Object pstmt)
            throws ReflectionException
    {
        if (pstmt == null)
        {
            return null;
        }

        String returnSql = null;
        // The wrapper keeps the real driver statement in its preparedStatement field; a null field
        // ends the lookup with a warning.
        Object wrappedOracleStmt = ReflectionUtility.getFieldFromSpecifiedClass(pstmt.getClass(), pstmt, ORACLE_PREPARED_STATEMENT_FIELD_NAME, true);
        if (wrappedOracleStmt == null)
        {
            logger
                    .warn("Unable to obtain SQL text from class \"" + pstmt.getClass().getName() + "\" for object instance \"" + pstmt + "\" since 'preparedStatement' field is null");
            return null;
        }

        try
        {
            final Class<?> wrappedOracleStmtClass = wrappedOracleStmt.getClass();
            // The Oracle class is resolved relative to the wrapped object's class, and the wrapped
            // object is only read further if it is an instance of that class.
            final Class<?> oraclePreparedStatementClass = ClassLoaderUtil.loadClass(wrappedOracleStmtClass, "oracle.jdbc.driver.OraclePreparedStatement");
            if(!oraclePreparedStatementClass.isAssignableFrom(wrappedOracleStmtClass)) {
                logger.warn(new StringBuilder().append("Unable to obtain SQL text from class \"").append(pstmt.getClass().getName()).
                        append("\" for object instance \"").append(pstmt).
                        append("\" since 'preparedStatement' field does not reference ").
                        append("oracle.jdbc.driver.OraclePreparedStatement").toString());

                return null;
            }
            returnSql = getSqlFromOraclePreparedStatement(wrappedOracleStmt);
        }
        catch (ClassNotFoundException cnfe)
        {
            // A class-loading failure is caught here, so it returns null without setting
            // gotReflectionErrorFromOracle.
            logger.error("Received an exception [" + cnfe.toString() + "] while attempting to get SQL text from class \"" + pstmt.getClass().getName() + " for object instance \"" + pstmt + "\"", cnfe);
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Extracted SQL statement \"" + returnSql + "\" from Oracle PreparedStatement");
        }

        return returnSql;
    }

    private String getSqlFromOraclePreparedStatement(Object pstmt)
            throws ReflectionException
    {
        String returnSql = null;
        // SQL text is reached in two hops, the statement's sqlObject field and then that object's
        // originalSql field.
        Object sqlObject = ReflectionUtility.getFieldFromSpecifiedClass(pstmt.getClass(), pstmt, ORACLE_SQL_OBJECT_FIELD_NAME, true);
        if (sqlObject == null)
        {
            logger.warn("Unable to obtain SQL text for class " + pstmt.getClass().getName() + " from " + pstmt + " because 'sqlObject' field is null");
            return null;
        }

        try
        {
            // A non-String originalSql value is logged and gives null without disabling
            // reflection; a ReflectionException still goes up to the caller.
            returnSql = (String) ReflectionUtility.getFieldFromSpecifiedClass(sqlObject.getClass(), sqlObject, ORACLE_ORIGINAL_SQL_FIELD_NAME, true);
        }
        catch (ClassCastException cce)
        {
            logger.error("Received an exception [" + cce.toString() + "] while attempting to get SQL text from class \"" + pstmt.getClass().getName() + " for object instance \"" + pstmt + "\"", cce);
        }

        if (returnSql != null && logger.isDebugEnabled())
        {
            logger.debug("Extracted SQL statement \"" + returnSql + "\" from Oracle PreparedStatement wrapper");
        }

        return returnSql;
    }

    /**
     * Indicates that the given prepared statement is an oracle prepared statement and needs to be handled differently
     *
     * @param className The name of the prepared statment class
     * @param pstmt     The instance to test
     *
     * @return {@code true} if this is an oracle statement, {@code false} otherwise
     */
    protected boolean isOraclePreparedStatement(String className, Object pstmt)
    {
        // Returns true only when both arguments are non-null and className equals one of the two
        // connection class names below.
        if (pstmt != null && className != null)
        {
            if(className.equals("oracle.jdbc.driver.OracleConnection"))
            {
                return true;
            } else if (className.equals("oracle.jdbc.driver.PhysicalConnection"))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Get the current cache strategy
     *
     * @return The current cache strategy
     */
    public ISqlCachingStrategy getCurrentCachingStrategy()
    {
        return this.sqlCacheStrategy;
    }

    /**
     * Indicates whether the prepared statement caching strategy is using the global cache
     *
     * @return {@code true} if the strategy is using the global cache, {@code false} otherwise
     */
    public boolean isGlobalCachingOn()
    {
        return this.sqlCacheStrategy.isGlobalCachingOn();
    }

    /**
     * Switches to the global only cached data strategy.
     */
    public void switchToGlobalOnlyStrategy()
    {
        // From the combined strategy the existing global cache is reused, so its entries survive
        // the switch; from thread-local only, a fresh global-only strategy is built; if it is
        // already global-only, nothing changes.
        if (this.sqlCacheStrategy instanceof GlobalAndThreadLocalSqlCachingStrategy)
        {
            this.sqlCacheStrategy = new GlobalOnlySqlCachingStrategy(this.sqlCacheStrategy.getGlobalCache());
        }
        else if (this.sqlCacheStrategy instanceof ThreadLocalOnlySqlCachingStrategy)
        {
            this.sqlCacheStrategy = new GlobalOnlySqlCachingStrategy(this);
        }
    }

    /**
     * Switches to the thread local only cached data strategy.
     */
    public void switchToLocalOnlyStrategy()
    {
        // Any strategy other than thread-local only is replaced, reusing the current thread-local
        // cache when there is one.
        if (!(this.sqlCacheStrategy instanceof ThreadLocalOnlySqlCachingStrategy))
        {
            ClearableThreadLocal<SQLDataCache> threadLocalSQLCache = getThreadLocalSQLDataCache();
            this.sqlCacheStrategy = new ThreadLocalOnlySqlCachingStrategy(threadLocalSQLCache, this);
        }
    }

    /**
     * Switches to the global, thread local cached data strategy.
     */
    public void switchToDefaultStrategy()
    {
        // Only a strategy that is neither combined nor global-only is replaced, so this cannot
        // undo a switch to global-only.
        if (!(this.sqlCacheStrategy instanceof GlobalAndThreadLocalSqlCachingStrategy)
                && !(this.sqlCacheStrategy instanceof GlobalOnlySqlCachingStrategy))
        {
            ClearableThreadLocal<SQLDataCache> threadLocalSQLCache = getThreadLocalSQLDataCache();
            this.sqlCacheStrategy = new GlobalAndThreadLocalSqlCachingStrategy(threadLocalSQLCache, this);
        }
    }

    /**
     * Returns a new thread local cache or the current one if it exists.
     *
     * @return The new, or currently used thread local cache.
     */
    private ClearableThreadLocal<SQLDataCache> getThreadLocalSQLDataCache()
    {
        // Reusing the current strategy's thread-local cache keeps per-thread data across a switch;
        // a new empty one is made only when the strategy has none.
        ClearableThreadLocal<SQLDataCache> threadLocalSQLCache = this.sqlCacheStrategy.getThreadLocalSQLDataCache();
        if (threadLocalSQLCache == null)
        {
            threadLocalSQLCache = new ClearableThreadLocal<SQLDataCache>();
        }
        return threadLocalSQLCache;
    }

    public void setZosSSID(final Object connection, final String zosSSID)
    {
        // A null zosSSID is stored as the sentinel, so containsZosSSID becomes true while
        // getZosSSID still returns null.
        connectionVsZosSSID.put(connection, zosSSID == null ? AD_NOT_ZOS : zosSSID);
    }

    public String getZosSSID(final Object connection)
    {
        final String ssid = connectionVsZosSSID.get(connection);
        // Both an unknown connection and one marked with the sentinel give null; containsZosSSID
        // tells the two apart.
        return (ssid == null || ssid.equals(AD_NOT_ZOS)) ? null : ssid;
    }

    public boolean containsZosSSID(final Object connection)
    {
        return connectionVsZosSSID.containsKey(connection);
    }

    public SQLDataCache createSQLDataCache(boolean useConcurrentMaps)
    {
        // Each call builds a new cache wired to this holder's scheduler, thread-local manager and
        // JDBC configuration.
        return new SQLDataCache(this.schedulerManager, this.tlm, this, this.jdbcConfiguration, useConcurrentMaps);
    }

    @NodeProperty(key = MAX_PREPARED_STATEMENT_GLOBAL_CACHE_SIZE,
            description = "Maximum prepared statements per cache",
            defaultValue = "" + DEFAULT_MAX_PREPARED_STATEMENT_GLOBAL_CACHE_SIZE
    )
    public void setMaxPreparedStatementGlobalCacheSize(int maxPreparedStatementGlobalCacheSize)
    {
        // The value is always stored; the live global cache is resized only when the current
        // strategy returns a non-null global cache.
        this.maxPreparedStatementGlobalCacheSize = maxPreparedStatementGlobalCacheSize;

        if (this.sqlCacheStrategy.getGlobalCache() != null)
        {
            this.sqlCacheStrategy.getGlobalCache().setNewUpperBound(maxPreparedStatementGlobalCacheSize);
        }

        logger.info("Updated maxPreparedStatementGlobalCacheSize to [" + maxPreparedStatementGlobalCacheSize + "]");

    }

    public int getMaxPreparedStatementGlobalCacheSize()
    {
        return maxPreparedStatementGlobalCacheSize;
    }

    @NodeProperty(key = MAX_PREPARED_STATEMENT_SQL_LENGTH,
            description = "Maximum SQL statement length for prepared statements",
            defaultValue = "" + DEFAULT_MAX_PREPARED_STATEMENT_SQL_LENGTH
    )
    public void setMaxPreparedStatementSqlLength(int newMaxSqlLength)
    {
        // Negative values are ignored and the previous limit stays; zero is accepted and makes
        // addSqlMapping store empty SQL.
        if(newMaxSqlLength < 0)
        {
            logger.warn("Ignoring new value of " + newMaxSqlLength + " for mazPreparedStatementSqlLength");
            return;
        }

        this.maxPreparedStatementSqlLength = newMaxSqlLength;
        logger.info("Changed maxPreparedStatementSqlLength to [" + maxPreparedStatementSqlLength + "]");
    }

    int getMaxPreparedStatementSqlLength()
    {
        return this.maxPreparedStatementSqlLength;
    }


    @NodeProperty(key = "max-jdbc-calls-per-snapshot",
            description = "Maximum JDBC Calls collected per snapshot",
            defaultValue = "" + 500
    )
    public void setMaxJDBCCallsPerSnapshot(int newValue) {
        // Stored without a range check.
        this.maxJDBCCallsPerSnapshot.set(newValue);
    }

    public int getMaxJDBCCallsPerSnapshot() {
        return this.maxJDBCCallsPerSnapshot.get();
    }

    @NodeProperty(key = "common-sql-cache",
            description = "True if we want to only have a global cache",
            defaultValue = "false")
    public void setCommonSQLCache(boolean newValue) {
        // Only true has an effect; false leaves the current strategy as it is, so this property
        // cannot switch back from global-only.
        if(newValue)
        {
            switchToGlobalOnlyStrategy();
        }
    }
}
