package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.reflect.DeepDiveObjectFinder;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;
import com.fenvetra.ee.util.logging.ILogger;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

/**
 * Utility class used to drill down the layers of wrappers for a particular connection and obtain the internal underlying connection.
 *
 *
 */
public class DBConnectionInspector
{
    /**
     * The default maximum number of attempts to drill into the lowest layer of a connection
     */
    public static final int DEFAULT_MAX_RECURSION_LEVEL = 3;

    /**
     * Logger of this class
     */
    private static ILogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.DBConnectionInspector");
    /**
     * This is an instance field, but the only instance is the singleton, so setMaxRecursionLevel
     * in effect changes a global setting.
     */
    private int maxRecursionLevel = DEFAULT_MAX_RECURSION_LEVEL;
    private static DBConnectionInspector dbConnectionInspector = new DBConnectionInspector();
    private static DeepDiveObjectFinder objectFinder;

    public static DBConnectionInspector getDbConnectionInspector()
    {
        return dbConnectionInspector;
    }

    static
    {
        objectFinder = new DeepDiveObjectFinder();

    }

    /**
     * Private constructor
     */
    private DBConnectionInspector() {}

    /**
     * Keys and values are weak, so an entry can vanish once a wrapper class is unloaded or its
     * field list is collected. A missing entry only causes the wrapper to be walked again.
     */
    private final ConcurrentMap<Class, List<Field>> levelCache = new AdaptableConcurrentHashMap<Class, List<Field>>(
            32, AdaptableConcurrentHashMap.ReferenceType.WEAK, AdaptableConcurrentHashMap.ReferenceType.WEAK);

    /**
     * Allow for configuration of the maximum number of tries that will be attempted to get the
     * underlying connection below any wrappers.
     *
     * @param maxRecursionLevel sets the maximum number of tries that will be attempted to get the underlying connection
     */
    public void setMaxRecursionLevel(int maxRecursionLevel) {
        this.maxRecursionLevel = maxRecursionLevel;
    }

    /**
     * Accessor for the maximum number of tries that will be attempted to get the underlying connection
     * @return the maximum number of tries
     */
    public int getMaxRecursionLevel() {
        return maxRecursionLevel;
    }

    public void setLogger(ILogger logger) {
        DBConnectionInspector.logger = logger;
        // The finder is static and shared, so it takes the same logger as this class.
        objectFinder.setLogger(logger);
    }

    /**
     * Goes through the layers of wrappers until it reaches the innermost connection implementation.
     * @param invokedConnection connection for which to find the connection implementation instance
     * @return connection implementation instance, not the wrapper, or null if none was found
     */
    @SuppressWarnings("unchecked")
    public Object getUnderlyingConnection(Object invokedConnection){
        if (invokedConnection == null) return null;
        Class<?> invokedConnectionClass = invokedConnection.getClass();
        // A null result means the class has not been examined yet. An empty list means it was
        // examined earlier and yielded nothing.
        List<Field> fields = levelCache.get(invokedConnectionClass);
        Object underlyingConnection = null;
        try
        {
            if (fields != null) 
            {
                // A negative result is cached, so repeated calls for a class that cannot be
                // unwrapped return at once without reflection.
                if (fields.isEmpty()) {
                    return null;
                }
                underlyingConnection = objectFinder.getObjectFromFieldLocation(invokedConnection, fields);
            } else {
                // The object is already a registered driver connection, so it is returned as-is
                // and nothing is cached for its class.
                if(DBConnectionClassCache.getDBConnectionClassCache().isDriverConnection(invokedConnectionClass)) {
                    return invokedConnection;
                }
                // The walk goes at most maxRecursionLevel layers deep. It looks for a Connection
                // whose class is in the registered set, and levelCache is passed in along with it.
                underlyingConnection = objectFinder.findUnderlyingObject(invokedConnection, maxRecursionLevel, Connection.class, DBConnectionClassCache.getDBConnectionClassCache(), levelCache);
            }
        }
        catch(Throwable t)
        {
            // Any Throwable is swallowed here and handled like "not found", so the negative result
            // below is cached for this class.
            logger.info("Failed to obtain underlying connection, will use default mechanism",t);
        }
        if(underlyingConnection == null)
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("For connection "+invokedConnectionClass+" underlying connection returned from cached fields "+levelCache+" is NULL, echoing back the input connection");
            }
            // This records the class as not unwrappable until the next flush, for example when a
            // new connection class is registered.
            levelCache.put(invokedConnectionClass, Collections.emptyList());
            // The caller always receives null here, never the input connection.
            return null;
        }
        return underlyingConnection;
    }


    /**
     * Flush all caches once some configuration change is made.
     */
    public void flushAllRuntimeCaches()
    {
        levelCache.clear();
    }

}
