/*
 * Reads a logger's name by reflection for the logger interceptors. getLoggerDefaultName calls
 * getName() on the logger. getCommonsLoggerName serves commons logging wrappers: it tries the
 * getLogger().getName() method chain, then a field called name. For each logger class it records
 * in a small map which of the two worked, or that neither did, so later calls go straight to the
 * known way.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.collections.AdaptableConcurrentHashMap;

import java.util.Map;

public class ALoggerInterceptorHelper {
    private static final IADLogger logger = ADLoggerFactory.getLogger("LoggerInterceptorHelper");

    private static final String DEFAULT_LOGGER_NAME_METHOD_NAME = "getName";

    // For commons loggers
    private static final String DEFAULT_COMMONS_LOGGER_NAME_FIELD_NAME = "name";
    private static final String[] DEFAULT_COMMONS_LOGGER_NAME_METHOD_NAME = new String[] { "getLogger", "getName" };

    // Default implementation for most loggers
    static String getLoggerDefaultName(Object invokedObject) {
        try {
            return (String) ReflectionUtility.invokeSimpleGetter(invokedObject, DEFAULT_LOGGER_NAME_METHOD_NAME);
        } catch (ReflectionException e) {
            // The error is logged only when e.isCached() is false; in both cases the caller gets a
            // null name, which ALoggerInterceptor turns into UNKNOWN_LOGGER.
            if (!e.isCached()) ALoggerInterceptor.logger.error("Error invokinggetName on Logger " + ReflectionUtility.getClassName(invokedObject), e);
            return null;
        }
    }

    /**
     * METHOD means the getLogger().getName() chain worked for the class, FIELD means the name
     * field worked, and ERROR means neither did, so later calls return null without trying
     * reflection.
     */
    private static enum State {
        ERROR, FIELD, METHOD
    };

    // Caches, per logger class, how its name can be read; stops caching after 10 classes
    private static Map<Class, State> commonsLoggingNameGetterMap = new AdaptableConcurrentHashMap<Class, State>() {
        // Set after the first refused put is logged, so later refusals skip the error log.
        boolean loggedError = false;

        @Override
        public State put(Class key, State value) {
            // The size check ignores whether the key is already present, so once 10 classes are
            // stored every put is refused, including a change of an existing entry to ERROR. An
            // 11th logger class then goes through the full method-then-field probe on every call.
            if (size() < 10) {
                return super.put(key, value);
            } else {
                if (!loggedError) {
                    logger.error("Too many commons logging classes in the cache. Not caching anymore." + key.getName());
                    loggedError = true;
                }
                return null;
            }
        }
    };

    static String getCommonsLoggerName(Object invokedObject) {
        Class loggerClass = invokedObject.getClass();

        String commonsLoggerName;

        // Get from cache
        State state = commonsLoggingNameGetterMap.get(loggerClass);

        // On a class's first visit the method chain is tried before the field. The first way that
        // succeeds is cached. If both fail, ERROR is cached and a single error is logged.
        if (state == null) {
            // Try Method first
            try {
                commonsLoggerName = commonsLoggerTryMethod(invokedObject);
                commonsLoggingNameGetterMap.put(loggerClass, State.METHOD);
                return commonsLoggerName;
            } catch (ReflectionException re) {
                try {
                    commonsLoggerName = commonsLoggerTryField(invokedObject);
                    commonsLoggingNameGetterMap.put(loggerClass, State.FIELD);
                    return commonsLoggerName;
                } catch (ReflectionException re1) {
                    state = State.ERROR;
                    commonsLoggingNameGetterMap.put(loggerClass, state);
                    logger.error("Cannot find a field - " + DEFAULT_COMMONS_LOGGER_NAME_FIELD_NAME + ", or the method chain getLogger().getName() on class " + loggerClass.getName());
                    return null;
                }
            }
        } else {
            // Condition for null checked above.
            try {
                // ERROR falls to the default branch and returns null without any reflection call.
                switch (state) {
                case FIELD:
                    return commonsLoggerTryField(invokedObject);
                case METHOD:
                    return commonsLoggerTryMethod(invokedObject);
                default:
                    return null;
                }
            } catch (ReflectionException re) {
                // A way that worked before has now failed, so the class is moved to ERROR and
                // later calls skip reflection. This still depends on the map accepting the put.
                logger.error("Error fetching logger name using " + state + " for class [" + loggerClass.getName() + "]", re);
                commonsLoggingNameGetterMap.put(loggerClass, State.ERROR);
            }
        }
        return null;
    }

    private static String commonsLoggerTryMethod(Object invokedObject) throws ReflectionException {
        return (String) ReflectionUtility.invokeSimpleGetterRecursive(invokedObject, DEFAULT_COMMONS_LOGGER_NAME_METHOD_NAME);
    }

    private static String commonsLoggerTryField(Object invokedObject) throws ReflectionException {
        return (String) ReflectionUtility.getField(invokedObject, DEFAULT_COMMONS_LOGGER_NAME_FIELD_NAME, true);
    }
}
