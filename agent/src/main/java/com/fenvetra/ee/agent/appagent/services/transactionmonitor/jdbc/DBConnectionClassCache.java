package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.reflect.IClassList;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.concurrent.ConcurrentMap;

/**
 * Cache for DB Connections
 * This cache is populated by registering connection implementations at Agent runtime.
 * Connection classes are registered and then cached. It is an identity based cache.
 *
 *
 */
public class DBConnectionClassCache implements IClassList
{

    private static ILogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.DBConnectionClassCache") ;
    /**
     * The single shared instance. All registrations live in the static map below, so every caller
     * sees the same set.
     */
    private static DBConnectionClassCache dbConnectionClassCache = new DBConnectionClassCache();
    /**
     * The map is used as an identity set, so every key maps to this one placeholder value.
     */
    private static Object dummyVal = new Object();

    //Identity based driver connection cache
    private static ConcurrentMap<Class<?>, Object> driverConnectionClassCache = new AdaptableConcurrentHashMap<Class<?>, Object>(AdaptableConcurrentHashMap.Option.IDENTITY_COMPARISONS);

    /**
     * Allow for custom logging within this package flow.
     * @param logger the logger to use within this package
     */
    public static void setLogger(ILogger logger)
    {
        DBConnectionClassCache.logger = logger;
    }

    /**
     * returns a reference to the singleton of this class
     */
    public static DBConnectionClassCache getDBConnectionClassCache() {
        return dbConnectionClassCache;
    }

    /**
     * Will clear all class lists (and any derived data) in order to register new
     * class entries or compute new field path data.
     */
    public void flushAllRuntimeCaches() {
       // This forgets every registered class. Classes have to be registered again before
       // isDriverConnection reports them.
       driverConnectionClassCache.clear();
    }

    /**
     * Registers a driver connection class. When a new class is added, the caches of the
     * dbConnectionInspector are flushed so that connections get inspected again.
     */
    public void registerConnectionClass(Class<?> connectionClass)
    {

        // Only if it is not yet present do we proceed
        if(!driverConnectionClassCache.containsKey(connectionClass))
        {
            // Then we add it
            driverConnectionClassCache.putIfAbsent(connectionClass, dummyVal);
            // Logged only on the first registration of a class. Later calls with the same class
            // return before this point.
            logger.info("Registering connection [" + connectionClass+"]");
            // The inspector caches an empty field list for classes it could not unwrap. Flushing
            // it lets those classes be walked again now that a new target class exists.
            DBConnectionInspector.getDbConnectionInspector().flushAllRuntimeCaches();
        }

    }

    /**
     * Returns whether the given class is a registered driver connection class.
     */
    public boolean isDriverConnection(Class<?> connection) {
        // The raw cast adapts to the non-generic isContained signature required by IClassList.
        // Lookup is by identity, so a same-named class from another loader does not match.
        return isContained((Class)connection);
    }

    /** {@inheritDoc} */
    public boolean isContained(Class connection) {
        return driverConnectionClassCache.containsKey(connection);  
    }
}
