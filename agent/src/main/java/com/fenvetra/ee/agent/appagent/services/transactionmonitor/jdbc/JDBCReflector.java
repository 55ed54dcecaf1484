/*
 * Maps JDBC connection classes to a JDBCProvider and resolves a connection URL in one of two ways:
 * a vendor accessor found by reflection and cached per connection class, or the metadata URL held
 * in SqlCacheHolder. findProvider matches class-name prefixes and memoizes the result.
 * tryGetURLFromInternalMethodForCache uses the per-class method cache, discovers a method through
 * getURLMethod and getCacheKeyMethod on a miss, and drops a provider from cacheKeyAvailableFor
 * after a failure so it is not retried. A scheduled task started in the constructor logs and
 * resets the metadata cache hit and miss counters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.host.JDBCProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JDBCReflector {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.JDBCReflector");
    private static final String GET_URL_UPPER_CASE = "getURL";
    private static final String GET_URL_LOWER_CASE = "getUrl";
    private static final String GET_DATABASE_NAME = "getDatabaseName";
    private static final int DEFAULT_JDBC_PKG_VS_PROVIDER_NAME = 32;
    private static final int DEFAULT_CACHE_KEY_AVAILABLE_FOR_SIZE = 8;
    private static final int DEFAULT_CONNECTION_CLASS_VS_PROVIDER_CACHE_SIZE = 32;
    private static final int DEFAULT_CONNECTION_VS_GET_URL_METHOD_SIZE = 32;
    private static final int INITIAL_DELAY_IN_SECONDS = 60;
    private static final int NUMBER_OF_SECONDS_IN_MINUTE = 60;
    private static final int RESET_CACHE_HIT_INTERVAL_IN_MINUTES = 30;
    /**
     * Hit and miss counts for getURLFromMetaDataCache, logged and zeroed by the scheduled task set
     * up in the constructor.
     */
    private volatile int hitCount;
    private volatile int missCount;
    /**
     * Class-name prefix to provider, filled by initCache during construction and afterwards only
     * read by findProvider.
     */
    private final Map<String, JDBCProvider> jdbcPkgVsProviderName = new HashMap<String, JDBCProvider>(DEFAULT_JDBC_PKG_VS_PROVIDER_NAME);
    /**
     * Providers still eligible for reflective URL lookup. After the first failure a provider is
     * removed for good, and tryGetURLFromInternalMethodForCache then returns null for it unless a
     * method is already cached for the connection class.
     */
    private final ConcurrentMap<JDBCProvider, Object> cacheKeyAvailableFor = new ConcurrentHashMap<JDBCProvider, Object>(DEFAULT_CACHE_KEY_AVAILABLE_FOR_SIZE);
    /**
     * Underlying connection class to its verified URL accessor, built with WEAK reference types
     * for both sides.
     */
    private final Map<Class, Method> connectionVsGetUrlMethod;
    /**
     * Memoizes findProvider results, including OTHER for unmatched names;
     * addConnectionClassVsProviderCache can also put entries here directly.
     */
    private final Map<String, JDBCProvider> connectionClassVsProviderCache;
    private final SqlCacheHolder sqlCacheHolder;

    @Inject
    public JDBCReflector(final SqlCacheHolder sqlCacheHolder, IAgentSchedulerManager agentSchedulerManager) {
        // Runs after the field initializers, so both maps it fills already exist.
        initCache();
        connectionClassVsProviderCache = new ConcurrentHashMap<String, JDBCProvider>(DEFAULT_CONNECTION_CLASS_VS_PROVIDER_CACHE_SIZE);
        connectionVsGetUrlMethod = new AdaptableConcurrentHashMap<Class, Method>(DEFAULT_CONNECTION_VS_GET_URL_METHOD_SIZE,
                AdaptableConcurrentHashMap.ReferenceType.WEAK, AdaptableConcurrentHashMap.ReferenceType.WEAK);
        // First run after 60 seconds, then every 60 * 30 = 1800 seconds; the counters are logged
        // and reset only when both are non-zero, so a period with hits but no misses keeps
        // accumulating.
        agentSchedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(new IAgentRunnable() {
            @Override
            public void run() {
                if (hitCount != 0 && missCount != 0) {
                    logger.info("DB Metadata cache hits[" + hitCount + "], miss[" + missCount + "]");
                    hitCount = 0;
                    missCount = 0;
                }
            }
        }, INITIAL_DELAY_IN_SECONDS, NUMBER_OF_SECONDS_IN_MINUTE * RESET_CACHE_HIT_INTERVAL_IN_MINUTES, AgentTimeUnit.SECONDS);
        this.sqlCacheHolder = sqlCacheHolder;
    }

    private void initCache() {
        // Each value records the accessor name, but only the presence of the key is ever read.
        cacheKeyAvailableFor.put(JDBCProvider.ORACLE, GET_URL_UPPER_CASE);
        cacheKeyAvailableFor.put(JDBCProvider.MYSQL, GET_URL_UPPER_CASE);
        cacheKeyAvailableFor.put(JDBCProvider.POSTGRES, GET_URL_UPPER_CASE);
        cacheKeyAvailableFor.put(JDBCProvider.JTDS_SQL_SERVER, GET_URL_UPPER_CASE);
        cacheKeyAvailableFor.put(JDBCProvider.SQL_SERVER, GET_URL_LOWER_CASE);
    	cacheKeyAvailableFor.put(JDBCProvider.JNET_SQL_SERVER, GET_URL_LOWER_CASE);
        // Keys are matched case-insensitively as prefixes of the connection class name; the
        // POINTBASE key is a full class name, so it matches that class name and any name that
        // begins with it.
        jdbcPkgVsProviderName.put("oracle.jdbc.driver.", JDBCProvider.ORACLE);
        jdbcPkgVsProviderName.put("com.mysql.jdbc.",JDBCProvider.MYSQL);
        jdbcPkgVsProviderName.put("com.ibm.db2.",JDBCProvider.DB2);
        jdbcPkgVsProviderName.put("org.apache.derby.",JDBCProvider.DERBY);
        jdbcPkgVsProviderName.put("com.microsoft.sqlserver.",JDBCProvider.SQL_SERVER);
        jdbcPkgVsProviderName.put("com.sybase.jdbc",JDBCProvider.SYBASE);
        jdbcPkgVsProviderName.put("com.pointbase.net.netJDBCConnection", JDBCProvider.POINTBASE);
        jdbcPkgVsProviderName.put("org.postgresql.", JDBCProvider.POSTGRES);
        jdbcPkgVsProviderName.put("com.jnetdirect.jsql.", JDBCProvider.JNET_SQL_SERVER);
        jdbcPkgVsProviderName.put("net.sourceforge.jtds.", JDBCProvider.JTDS_SQL_SERVER);
        jdbcPkgVsProviderName.put("com.extendedsystems.jdbc.advantage.", JDBCProvider.ADVANTAGE);
        jdbcPkgVsProviderName.put("com.informix.jdbc.", JDBCProvider.INFORMIX);
		jdbcPkgVsProviderName.put("org.mariadb.jdbc.", JDBCProvider.MARIADB);
    }

    /**
     * Returns the URL from a vendor accessor, or null when no method is cached or can be found, or
     * when the call fails. A cached method is invoked directly; otherwise, if the provider is
     * still eligible, a method is discovered, invoked and then cached for the underlying
     * connection class.
     */
    protected String tryGetURLFromInternalMethodForCache(JDBCCurrentExitCall jdbcExitCall) {
        String connectionURL = null;
        Method m = connectionVsGetUrlMethod.get(jdbcExitCall.getUnderlyingConnection().getClass());
        if (m != null) {
            try {
                connectionURL = (String) m.invoke(jdbcExitCall.getUnderlyingConnection());
            } catch (Throwable e) {
                // A failing cached method is dropped for this class and its whole provider is
                // disabled, so later calls for that provider skip reflection and return null.
                logger.error("Error in invoking [" + m + "] on [" + jdbcExitCall.getUnderlyingConnection().getClass() + "], will use default metadata", e);
                //marking that we cant find URL method for the current underlying connection
                connectionVsGetUrlMethod.remove(jdbcExitCall.getUnderlyingConnection().getClass());
                cacheKeyAvailableFor.remove(jdbcExitCall.getJdbcProvider());
            }
        } else if (cacheKeyAvailableFor.containsKey(jdbcExitCall.getJdbcProvider())) {
            try {
                // Discovery already invoked the method once in checkIfMethodPresentInConnection,
                // so a newly seen class costs two invocations before caching.
                m = getURLMethod(jdbcExitCall);
                if (m != null) {
                    logger.debugParams("For provider: {}, invoked connection: {}, underlying connection: {}, caching method: {}",
                            jdbcExitCall.getJdbcProvider(), jdbcExitCall.getInvokedConnection().getClass()
                            , jdbcExitCall.getUnderlyingConnection().getClass(), m);
                    connectionURL = (String) m.invoke(jdbcExitCall.getUnderlyingConnection());
                    // Cached only after a successful invoke; if the invoke throws, the catch below
                    // disables the provider and nothing is cached.
                    connectionVsGetUrlMethod.put(jdbcExitCall.getUnderlyingConnection().getClass(), m);
                } else {
                    cacheKeyAvailableFor.remove(jdbcExitCall.getJdbcProvider());
                    logger.info("Failed to identify efficient cache key method for " + jdbcExitCall.getJdbcProvider() +
                            " invoked connection " + jdbcExitCall.getInvokedConnection().getClass() +
                            ", connection: " + jdbcExitCall.getUnderlyingConnection().getClass().getName()
                            + ", will use default method");
                }
            } catch (Throwable e) {
                logger.error("Error in identifying method for " + jdbcExitCall.getJdbcProvider() +
                        " invoked connection " + jdbcExitCall.getInvokedConnection().getClass() +
                        ", underlying connection [" + jdbcExitCall.getUnderlyingConnection().getClass() + ", will use default method", e);
                cacheKeyAvailableFor.remove(jdbcExitCall.getJdbcProvider());
            }
        }
        return connectionURL;
    }

    /**
     * Returns the cached provider, or scans every prefix; e.g. oracle.jdbc.driver.T4CConnection
     * starts with oracle.jdbc.driver. and maps to ORACLE. An unmatched name maps to OTHER and is
     * cached, so each class name is scanned once. A null name fails at the ConcurrentHashMap
     * lookup.
     */
    public JDBCProvider findProvider(String conClassName) {
        JDBCProvider provider = connectionClassVsProviderCache.get(conClassName);
        if (null == provider) {
            String conClsName = conClassName;
            for (String pkg : jdbcPkgVsProviderName.keySet()) {
                if (conClsName.toLowerCase().startsWith(pkg.toLowerCase())) {
                    provider = jdbcPkgVsProviderName.get(pkg);
                    logger.info("Class: " + conClsName + " mapped to " + provider);
                    connectionClassVsProviderCache.put(conClsName, provider);
                }
            }
            if (provider == null) {
                provider = JDBCProvider.OTHER;
            }
            connectionClassVsProviderCache.put(conClsName, provider);
            logger.debugParams("Class {} mapped to {}", conClassName, provider.name());
        }

        return provider;
    }

    /**
     * Chooses the accessor by provider: getURL for Oracle, MySQL, Postgres and jTDS, getUrl for
     * the other two SQL Server drivers, and getDatabaseName on a fixed DB2 class; every other
     * provider yields null, which makes the caller remove it from cacheKeyAvailableFor.
     */
    private Method getURLMethod(JDBCCurrentExitCall jdbcExitCall) {
        Method cacheKeyMethod = null;
        JDBCProvider jdbcProvider = jdbcExitCall.getJdbcProvider();
        switch (jdbcProvider) {
            case ORACLE:
            case MYSQL:
            case POSTGRES:
            case JTDS_SQL_SERVER:
                cacheKeyMethod = getCacheKeyMethod(jdbcProvider.getConnectionClassName(), GET_URL_UPPER_CASE, jdbcExitCall, jdbcProvider);
                break;
            case JNET_SQL_SERVER:
            case SQL_SERVER:
                cacheKeyMethod = getCacheKeyMethod(jdbcProvider.getConnectionClassName(), GET_URL_LOWER_CASE, jdbcExitCall, jdbcProvider);
                break;
            case DB2:
                cacheKeyMethod = getCacheKeyMethod("com.ibm.db2.jcc.SQLJConnection", GET_DATABASE_NAME, jdbcExitCall, jdbcProvider);
                break;
            case DERBY:
            case SYBASE:
            case POINTBASE:
            default:
        }

        return cacheKeyMethod;
    }

    /**
     * Tries each candidate class in order and returns the first verified method, or null if none
     * qualifies.
     */
    private Method getCacheKeyMethod(String[] classNames, String methodName, JDBCCurrentExitCall jdbcExitCall, JDBCProvider jdbcProvider) {
        for (String className : classNames) {
            Method cacheKeyMethod = getCacheKeyMethod(className, methodName, jdbcExitCall, jdbcProvider);
            if (cacheKeyMethod != null) {
                return cacheKeyMethod;
            }
        }
        logger.debugParams("Cache key method cannot be found from connections {}", Arrays.toString(classNames));
        return null;
    }

    /**
     * Resolves the no-argument method through the underlying connection's class loader and keeps
     * it only if a trial call on that connection succeeds. Lookup failures return null and are
     * logged at debug level only when the exception is not marked as cached.
     */
    @VisibleForTesting
    protected Method getCacheKeyMethod(String className, String methodName, JDBCCurrentExitCall jdbcExitCall, JDBCProvider jdbcProvider) {
        Method cacheKeyMethod = null;
        try {
            cacheKeyMethod = ReflectionUtility.getDeclaredMethodWithSpecifiedClassLoader(className, methodName
                    , jdbcExitCall.getUnderlyingConnection(), new Class<?>[]{});
            if (!checkIfMethodPresentInConnection(jdbcExitCall, cacheKeyMethod)) {
                return null;
            }
            logger.debugParams("Cache key method {} found for class: {}, method: {}", cacheKeyMethod, className, methodName);
        } catch (ReflectionException e) {
            //no point in logging this many times
            if (!e.isCached()) {
                logger.debugParams("For {}, method: {}, connection: {}.. {}", jdbcProvider, cacheKeyMethod, jdbcExitCall.getUnderlyingConnection().getClass().getName(), e.getMessage());
            }
            return null;
        }
        return cacheKeyMethod;
    }

    /**
     * Any exception from the trial call counts as the method being absent; the result of a
     * successful call is thrown away.
     */
    private boolean checkIfMethodPresentInConnection(JDBCCurrentExitCall jdbcExitCall, Method m) {
        try {
            m.invoke(jdbcExitCall.getUnderlyingConnection());
            return true;
        } catch (Exception e) {
            logger.debugParams("For provider: {} Method: {} not available in {}. Error message: {}",
                    jdbcExitCall.getJdbcProvider(), m,
                    jdbcExitCall.getUnderlyingConnection().getClass().getName(),
                    e.getMessage());
        }
        return false;
    }

    /**
     * Prefers the URL already cached for this connection object, which counts as a hit; otherwise
     * it reads getURL from the exit call's metadata, caches it and counts a miss. If the metadata
     * URL is also null, the provider's vendor string is cached and returned instead, and neither
     * counter changes. Exceptions from reading the metadata propagate to the caller.
     */
    public String getURLFromMetaDataCache(Object connection, JDBCProvider jdbcProvider, JDBCCurrentExitCall jdbcCurrentExitCall) throws Exception {
        String connectionURL = sqlCacheHolder.getConnectionURL(connection);
        if (connectionURL == null) {
            connectionURL = jdbcCurrentExitCall.getMetaData().getURL();
            if (connectionURL == null) {
                sqlCacheHolder.setConnectionVsURL(connection, jdbcProvider.getVendor());
                return jdbcProvider.getVendor();
            }
            sqlCacheHolder.setConnectionVsURL(connection, connectionURL);
            logger.debugParams("For [{}] adding [{}] to sql cache.", connection.getClass(), connectionURL);
            missCount++;
        } else {
            hitCount++;
        }
        return connectionURL;

    }

    /**
     * Seeds or overrides the provider that findProvider will return for this exact class name.
     */
    public void addConnectionClassVsProviderCache(String className, JDBCProvider provider) {
        this.connectionClassVsProviderCache.put(className, provider);
    }

}
