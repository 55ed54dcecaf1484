/*
 * Describes the database backend behind one intercepted JDBC call. It works out, on demand, a URL
 * used as a cache key, plus the host, port, database, vendor, version and DB2 z/OS subsystem id.
 * Callers first set the invoked connection, the physical flag and, optionally, a real URL.
 * getCacheKeyConnectionURL then resolves the underlying connection and provider, applies Oracle
 * RAC, MariaDB cluster and custom-backend handling, and looks up the subsystem id. The host, port
 * and database getters tokenize a URL and add Sybase-specific extraction. Tokenizers are shared
 * across all instances through a static LRU cache, while metadata, vendor and version are memoized
 * per instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CustomBackendMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host.JDBCProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.mariadb.MariaDBConnectionIntrospector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.oracle.OracleConnectionIntrospector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sybase.Sybase4Extractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sybase.SybaseExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.ISocketInfoExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.cache.StrongLRUCache;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;
import com.fenvetra.ee.util.sql.JDBCURLTokenizer;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;
import com.fenvetra.ee.util.uuid.UUIDUtils;

/**
 * Each resolved value is cached in an instance field, so repeated getter calls do no further work
 * once a non-null value is stored; a null result is recomputed on the next call.
 */
public class JDBCCurrentExitCall extends CurrentExitCall implements ISocketInfoExitCall
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.JDBCExitCall");

    /**
     * Passed to the StrongLRUCache constructor next to the configured size when the shared
     * tokenizer cache is first built.
     */
    private static final int DEFAULT_FREE_PCT_IF_MAX_REACHED = 20;

    /**
     * Run only against connections that pass the DB2 and z/OS checks in queryDB2SSIDOnZOs; the
     * first column of the first row is taken as the subsystem id.
     */
    private static final String DB2_ZOS_QUERY = "select getvariable('SYSIBM.SSID') from sysibm.sysdummy1";

    private final SqlCacheHolder sqlCacheHolder;
    private final JDBCReflector jdbcReflector;
    private final IBTContext btContext;
    private final JDBCConfiguration jdbcConfiguration;
    private final IAgentScheduledThreadPoolExecutor agentGlobalScheduler;

    /**
     * The connection the intercepted call ran on; underlyingConnection stays null until
     * getCacheKeyConnectionURL resolves it, and most lookups fall back to this object while it is
     * null.
     */
    private Object invokedConnection;
    private Object underlyingConnection;
    private CustomJDBCBackend customJDBCBackend;
    private JDBCProvider jdbcProvider;
    private boolean physicalConnection;
    /**
     * Memoized result of getCacheKeyConnectionURL; it may hold a custom backend name or a RAC
     * "host:port" rather than a real JDBC URL.
     */
    private String cacheKeyConnectionURL = null;
    private String displayConnectionURL = null;
    /**
     * When set, this URL is tokenized in preference to the cache key URL.
     */
    private String realConnectionURL;
    private ISQLMetaDataWrapper metaData;
    /**
     * A null tokenizer tells getHost, getPort and getDatabase that populateJDBCProperties has not
     * run yet or did not complete.
     */
    private JDBCURLTokenizer urlTokenizer = null;
    private String port = null;
    private String host = null;
    private String database = null;
    private String vendor = null;
    private String version = null;
    /**
     * Filled by getCacheKeyConnectionURL; it is null for connections that are not DB2 on z/OS.
     */
    private String db2SSID;

    // shared strong reference LRU cache of tokenized JDBC URLs
    private static volatile StrongLRUCache<String, JDBCURLTokenizer> tokenizerCache;

    /**
     * Clears only the tokenizer, so the next host, port or database lookup whose field is still
     * null re-runs populateJDBCProperties; every other memoized field is kept.
     */
    public void reset()
    {
        urlTokenizer = null;
    }

    public JDBCCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                    SqlCacheHolder sqlCacheHolder, JDBCReflector jdbcReflector,
                    JDBCConfiguration jdbcConfiguration, IAgentSchedulerManager schedulerManager)
    {
        super(interceptor);

        this.btContext = btContext;
        this.sqlCacheHolder = sqlCacheHolder;
        this.jdbcReflector = jdbcReflector;
        this.jdbcConfiguration = jdbcConfiguration;
        // Fetched once here and handed to the shared tokenizer cache if this instance is the one
        // that creates it.
        this.agentGlobalScheduler = schedulerManager.getAgentGlobalScheduler();
    }

    @VisibleForTesting
    protected void setCacheKeyConnectionURL(String cacheKeyConnectionURL)
    {
        this.cacheKeyConnectionURL = cacheKeyConnectionURL;
    }

    public String getDisplayConnectionURL()
    {
        // Falls back to the cache-key URL, which triggers full backend resolution on first use.
        if (displayConnectionURL != null)
            return displayConnectionURL;

        return getCacheKeyConnectionURL();
    }

    public String getCacheKeyConnectionURL()
    {
        // return already resolved connection url
        if (cacheKeyConnectionURL != null)
        {
            // Only a non-null result is memoized, so a call that resolved to null is retried next
            // time.
            return cacheKeyConnectionURL;
        }

        try
        {

            // get the underlying connection from the real one.
            if (physicalConnection)
            {
                underlyingConnection = invokedConnection;

                // update JDBC type cache with phys connection detail
                DBConnectionClassCache.getDBConnectionClassCache().registerConnectionClass(underlyingConnection.getClass());
            }
            else
            {
                underlyingConnection = DBConnectionInspector.getDbConnectionInspector().getUnderlyingConnection(invokedConnection);
            }

            cacheKeyConnectionURL = null;

            // get connection string for the connection
            if (underlyingConnection != null)
            {
                // DB2 always reads the URL through the metadata cache. Other providers first try
                // the reflector's internal method and fall back to the metadata cache only when
                // that returns null.
                if (getJdbcProvider() == JDBCProvider.DB2)
                {
                    cacheKeyConnectionURL = jdbcReflector.getURLFromMetaDataCache(underlyingConnection, getJdbcProvider(), this);
                }
                else
                {
                    cacheKeyConnectionURL = jdbcReflector.tryGetURLFromInternalMethodForCache(this);

                }
                if (getJdbcProvider() != JDBCProvider.DB2 && cacheKeyConnectionURL == null)
                {
                    cacheKeyConnectionURL = jdbcReflector.getURLFromMetaDataCache(underlyingConnection, getJdbcProvider(), this);


                }
            }
            else
            {

                // Without an underlying connection, a URL is fetched only inside a
                // snapshot-enabled transaction, via metadata from the invoked connection. If that
                // URL is null the provider's enum name (for example "OTHER") is used, and outside
                // a snapshot the URL stays null.
                ICurrentTransactionContext ctc = btContext.getCurrentTransaction();

                // If we are in snapshot invoke a connection get URL
                if (ctc != null && ctc.isSnapshotEnabled())
                {

                    cacheKeyConnectionURL = getMetaData().getURL();
                    if (cacheKeyConnectionURL == null)
                    {
                        cacheKeyConnectionURL = getJdbcProvider().name();
                    }
                }

            }

            logger.traceParams("JDBC backend resolved to provider: {}, URL: {}", new Object[] { getJdbcProvider(), cacheKeyConnectionURL });

            boolean isOracleRacConnection;
            boolean isMariaDBClusterConnectionString;
            // Later introspection and the SSID lookup use the unwrapped connection when one
            // exists, and the invoked one otherwise.
            Object nonNullConnection = underlyingConnection == null ? invokedConnection : underlyingConnection;

            // get host and port from RAC connection
            isOracleRacConnection = OracleConnectionIntrospector.isOracleRacConnection(logger, nonNullConnection, cacheKeyConnectionURL);
            // RAC introspection overwrites host, port and database, and tokenizeJDBCProperties
            // later fills only null fields, so these values win over anything parsed from the URL.
            if (isOracleRacConnection)
            {
                this.host = OracleConnectionIntrospector.getHost(logger, nonNullConnection);
                this.port = OracleConnectionIntrospector.getPort(logger, nonNullConnection);
                this.database = OracleConnectionIntrospector.getDatabaseName(logger, nonNullConnection);
            }

            // get host and port from MariaDB cluster connection.
            isMariaDBClusterConnectionString = MariaDBConnectionIntrospector.isMariaDBClusterConnectionString(logger, nonNullConnection, cacheKeyConnectionURL);
            // MariaDB cluster values also take precedence over tokenizer values, but unlike RAC
            // they do not change the cache-key URL.
            if (isMariaDBClusterConnectionString)
            {
                this.host = MariaDBConnectionIntrospector.getHost(logger, nonNullConnection);
                this.port = MariaDBConnectionIntrospector.getPort(logger, nonNullConnection);
                this.database = MariaDBConnectionIntrospector.getDatabaseName(logger, nonNullConnection);
            }

            // check if user wants to remap this backend according to the custom backends in the deployment config
            customJDBCBackend = CustomBackendMatcher.matchJDBCBackend(cacheKeyConnectionURL);

            // A matching custom backend takes priority over the RAC key. Otherwise a RAC
            // connection is keyed by host and port, e.g. host "db1" and port "1521" give
            // "db1:1521".
            if (customJDBCBackend != null)
            {
                cacheKeyConnectionURL = customJDBCBackend.getName();
            }
            else if (isOracleRacConnection)
            {
                cacheKeyConnectionURL = this.host + ":" + this.port;

                logger.debugParams("Setting cacheKeyConnectionURL to {} for Oracle RAC Connection.", new Object[] { cacheKeyConnectionURL });

            }

            // The SSID is looked up once per connection object and stored in sqlCacheHolder even
            // when it is null, so non-DB2 connections are not queried again on each new exit call.
            if (sqlCacheHolder.containsZosSSID(nonNullConnection))
            {
                db2SSID = sqlCacheHolder.getZosSSID(nonNullConnection);
            }
            else
            {
                db2SSID = queryDB2SSIDOnZOs(nonNullConnection);
                sqlCacheHolder.setZosSSID(nonNullConnection, db2SSID);
            }

            return cacheKeyConnectionURL;
        }
        catch (Exception e)
        {
            logger.warn("Error resolving backend host ", e);

            // allow failure here, just return null
            return null;
        }
    }

    private String queryDB2SSIDOnZOs(Object connection)
    {
        // When the system property "db2.zos.test" is present, a random UUID is returned and the
        // connection is never touched.
        if (SystemUtils.getProperty("db2.zos.test") != null)
        {
            return UUIDUtils.getRandomUUID();
        }

        String className = getClassName(connection);

        // The driver class-name prefix check avoids a metadata round trip for drivers that are not
        // from the com.ibm.db2.jcc package.
        if (!StringOperations.startsWith(className, "com.ibm.db2.jcc.") )
        {
            // not db2
            logger.debug("Not a db2 connection");
            return null;
        }

        try
        {

            // check if its a db2 connection, if not return

            ISQLConnectionWrapper connectionExtractor = SQLWrapperBuilder.getConnectionExtractor(connection);

            ISQLMetaDataWrapper dma = connectionExtractor.getMetaData();

            // Both checks use indexOf(...) == 0, i.e. a prefix match. A product name starting with
            // "DB2" and a version starting with "DSN" (e.g. "DSN12015") proceed, while a version
            // such as "SQL11050" returns null.
            if ( dma.getDatabaseProductName().indexOf("DB2") != 0)
            {
                logger.debugParams("Database product name does start with [DB2] in {}", new Object[] { dma.getDatabaseProductName() });
                // either way, i don't know what to do right now
                return null;
            }

            String prodVersion = dma.getDatabaseProductVersion();

            if ( prodVersion.indexOf("DSN") != 0 )
            {
                // does not start with DSN, its not zos platform, so return
                return null;
            }

            ISQLStatementWrapper stmt = connectionExtractor.createStatement();

            ISQLResultSetWrapper rs = null;
            String ssid;
            // The finally block closes the statement and, if the query got as far as returning
            // one, the result set, whether the read succeeds or throws.
            try
            {
                rs = stmt.executeQuery(DB2_ZOS_QUERY);
                rs.next();

                ssid = rs.getString(1);

            } finally
            {
                stmt.close();

                if (rs != null)
                {
                    rs.close();
                }
            }
            logger.debugParams("SSID for connection: {} = {}", new Object[] { connection, ssid });
            return ssid;
        }
        catch (Exception e)
        {
            // Any failure is logged and yields null, which the caller then stores as this
            // connection's SSID.
            logger.error("Error finding ssid:", e);
        }

        return null;
    }

    @Override
    public String getPort() {
        // Returns a stored port first. Otherwise it populates properties only while no tokenizer
        // exists, so once tokenization has succeeded a still-null port is not looked up again
        // until reset.
        if (this.port != null)
            return this.port;
        if (this.urlTokenizer == null)
        {
            populateJDBCProperties();
        }
        return this.port;
    }

    @Override
    public String getHost()
    {
        if (this.host != null)
            return this.host;
        if (this.urlTokenizer == null)
        {
            populateJDBCProperties();
        }
        return this.host;
    }

    public String getVendor()
    {
        // A known provider supplies its vendor directly. For a provider of OTHER the metadata
        // product name is used, or OTHER's vendor if that name is empty. If metadata throws,
        // vendor stays null and is retried on the next call.
        if(this.vendor != null)
            return this.vendor;
        // Also stores the provider in the field, so getJdbcProvider stops re-deriving it from the
        // class name.
        jdbcProvider = getJdbcProvider();
        if(jdbcProvider != null && jdbcProvider != JDBCProvider.OTHER)
            this.vendor = jdbcProvider.getVendor();
        else{
            try{
                this.vendor = getMetaData().getDatabaseProductName();
                if(StringOperations.isEmpty(this.vendor))              
                    this.vendor = JDBCProvider.OTHER.getVendor();
            }catch(Exception ex){
                logger.warn(" Cannot get DB vendor " +ex);
            }
        }
        return this.vendor;
    }

    @VisibleForTesting
    protected void setMetaData(ISQLMetaDataWrapper metaData)
    {
        this.metaData = metaData;
    }

    protected ISQLMetaDataWrapper getMetaData() throws Exception
    {
        // Built from the underlying connection when one is known, otherwise from the invoked
        // connection. If this runs before getCacheKeyConnectionURL, metadata from the invoked
        // connection is kept for the life of this instance.
        if (this.metaData == null)
        {

            if (underlyingConnection != null)
            {
                ISQLConnectionWrapper conn = SQLWrapperBuilder.getConnectionExtractor(underlyingConnection);

                this.metaData = conn.getMetaData();

            }
            else
            {
                ISQLConnectionWrapper conn = SQLWrapperBuilder.getConnectionExtractor(invokedConnection);

                this.metaData = conn.getMetaData();

            }
        }

        return this.metaData;
    }

    public JDBCProvider getJdbcProvider()
    {
        // The provider derived from the class name is not stored here, so each call repeats the
        // reflector lookup until getVendor or setJdbcProvider sets the field.
        if (this.jdbcProvider == null)
            return getProviderBasedOnPackageName();
        return jdbcProvider;
    }

    @VisibleForTesting
    protected void setJdbcProvider(JDBCProvider jdbcProvider)
    {
        this.jdbcProvider = jdbcProvider;
    }

    /**
     * Uses connection class name to find out JDBC provider.
     * 
     * @return
     */
    private JDBCProvider getProviderBasedOnPackageName()
    {
        JDBCProvider provider;
        Object connection = underlyingConnection != null ? underlyingConnection : invokedConnection;
        String conClassName = getClassName(connection);
        try
        {

            provider = jdbcReflector.findProvider(conClassName);

        }
        catch (Throwable e)
        { // JVM may throw with linkage error
            logger.error("Error in  finding provider for " + connection.getClass(), e);
            // In error case add a OTHER entry so that we don't Retry in future; may be some custom db connector and we're
            // wasting time in retry
            jdbcReflector.addConnectionClassVsProviderCache(conClassName, JDBCProvider.OTHER);
            provider = JDBCProvider.OTHER;
        }
        return provider;
    }

    public String getDatabase()
    {
        if (this.database != null)
            return this.database;
        if (this.urlTokenizer == null)
        {
            populateJDBCProperties();
        }
        return this.database;
    }

    protected String getClassName(Object connection)
    {
        // Returns null for a null connection instead of throwing.
        return connection != null ? ReflectionUtility.getClassName(connection) : null;
    }

    /**
     * JDBC provider specific processing. Right now only required for sybase
     */
    private void populateJDBCProperties()
    {
        // Tokenization runs first, so URL-derived values take priority and the Sybase extractor
        // only fills fields left empty.
        tokenizeJDBCProperties();
        JDBCExtractor jdbcExtractor = null;
        Object connection = this.underlyingConnection != null ? this.underlyingConnection : this.invokedConnection;

        // An extractor is chosen only for Sybase connections whose class name starts with
        // "com.sybase.jdbc3" or "com.sybase.jdbc4"; every other connection stops after
        // tokenization.
        if (this.getJdbcProvider().equals(JDBCProvider.SYBASE))
        {
            String connClassName = getClassName(connection);
            logger.debugParams("Populating properties from Sybase provider with class: {}", new Object[] { connClassName });
            if (StringOperations.startsWith(connClassName, "com.sybase.jdbc3"))
            {
                jdbcExtractor = SybaseExtractor.getInstance();
            }
            else if (StringOperations.startsWith(connClassName, "com.sybase.jdbc4"))
            {
                jdbcExtractor = Sybase4Extractor.getInstance();
            }
        }

        if (null == jdbcExtractor)
        {
            return;
        }

        if (StringOperations.isEmpty(database))
        {
            this.database = jdbcExtractor.getDatabase(connection);
        }

        // Host and port are read from the extractor only when at least one of them is missing, and
        // only a two-element array is treated as {host, port}.
        if (!StringOperations.isEmpty(host) && !StringOperations.isEmpty(port))
        {
            return;
        }

        // get host and port from sybase
        String[] hostPort = jdbcExtractor.getHostPort(connection);
        if (null != hostPort && 2 == hostPort.length)
        {
            if (StringOperations.isEmpty(host))
            {
                this.host = hostPort[0];
            }
            if (StringOperations.isEmpty(port))
            {
                this.port = hostPort[1];
            }
        }

    }

    private void tokenizeJDBCProperties()
    {
        try
        {
            // get connection string
            String jdbcURL;
            // Without a real URL this falls back to the cache key, which may already be a custom
            // backend name or a RAC "host:port" string by the time it is tokenized.
            if (this.realConnectionURL != null)
            {
                jdbcURL = this.realConnectionURL;
            }
            else
            {
                jdbcURL = getCacheKeyConnectionURL(); // called fn sets host & port
            }
            if (jdbcURL == null)
            {
                return;
            }

            // check in lru cache for the URLTokenizer object

            this.urlTokenizer = getTokenizerFromCache(jdbcURL);
            // On a cache miss a new tokenizer is processed and stored with putIfAbsent. If two
            // threads race, each keeps its own tokenizer and the first one stored stays in the
            // shared cache.
            if (this.urlTokenizer == null)
            {
                // tokenize the JDBC url
                this.urlTokenizer = new JDBCURLTokenizer(jdbcURL, jdbcConfiguration);
                this.urlTokenizer.processURL();
                // save in cache
                saveInURLCache(jdbcURL, this.urlTokenizer);
            }
            // populate host port from this JDBC url : getCacheKeyConnectionURL sets host and port only for Oracle RAC master
            // connection so no chance of over writing
            if(this.urlTokenizer.getHost() != null) {
                // URL values are taken only when the tokenizer found a host, and only into null
                // fields, so RAC and MariaDB values set earlier are preserved.
                if (this.host == null)
                    this.host = this.urlTokenizer.getHost();
                if (this.port == null)
                    this.port = String.valueOf(this.urlTokenizer.getPort());
            }
            // The database name is filled independently of the host check above.
            if (this.database == null)
                this.database = this.urlTokenizer.getDbName();
        }
        catch (Exception ex)
        {
            // On failure urlTokenizer may stay null, in which case the next host, port or database
            // lookup tries again.
            logger.warn("Error processing JDBC properties. ", ex);
        }

    }

    private JDBCURLTokenizer getTokenizerFromCache(String jdbcURL)
    {
        createURLCache();
        return tokenizerCache.get(jdbcURL);
    }

    private void saveInURLCache(String jdbcURL, JDBCURLTokenizer tokenizer)
    {
        createURLCache();
        tokenizerCache.putIfAbsent(jdbcURL, tokenizer);
    }

    private void createURLCache()
    {
        // Double-checked creation on a volatile static field. The first instance to get here fixes
        // the cache size and scheduler for every later instance.
        if (tokenizerCache == null)
        {
            synchronized (JDBCCurrentExitCall.class)
            {
                if (tokenizerCache == null)
                {
                    tokenizerCache = new StrongLRUCache<String, JDBCURLTokenizer>(this.jdbcConfiguration.getJdbcExitCallLruCacheSize(),
                                    DEFAULT_FREE_PCT_IF_MAX_REACHED, this.agentGlobalScheduler);
                }
            }
        }
    }

    public String getVersion()
    {
        // A failed lookup leaves version null, so the metadata query is retried on the next call.
        if (version == null)
        {
            try
            {
                version = getMetaData().getDatabaseProductVersion();
            }
            catch (Exception ex)
            {
                logger.warn(" Cannot find version for the JDBC backend", ex);
                version = null;
            }
        }
        return version;
    }

    public Object getInvokedConnection()
    {
        return invokedConnection;
    }

    public void setInvokedConnection(Object invokedConnection)
    {
        this.invokedConnection = invokedConnection;
    }

    public Object getUnderlyingConnection()
    {
        return underlyingConnection;
    }

    public CustomJDBCBackend getCustomJDBCBackend() {
        return customJDBCBackend;
    }

    /**
     * Read only by getCacheKeyConnectionURL, so it must be set before the first URL resolution to
     * have any effect.
     */
    public void setPhysicalConnection(boolean physicalConnection)
    {
        this.physicalConnection = physicalConnection;
    }

    /**
     * Affects tokenization only if set before the first host, port or database lookup, or after
     * reset.
     */
    public void setRealConnectionURL(String url)
    {
        this.realConnectionURL = url;
    }
    
    /**
     * Null until getCacheKeyConnectionURL has run successfully for this instance.
     */
    public String getDb2SSID()
    {
        return db2SSID;
    }
}
