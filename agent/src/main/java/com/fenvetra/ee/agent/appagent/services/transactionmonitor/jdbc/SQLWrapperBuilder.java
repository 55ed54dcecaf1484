package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.java9.Java9PermissionObtainer;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * The {@link SQLWrapperBuilder} is responsible for providing wrappers of JDBC Types that do not cause
 * illegal access errors when used by the agent when running in Java9+ environment.
 */
abstract class SQLWrapperBuilder {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.SQLWrapperBuilder");

    /**
     * Whether access to the JDBC types has already been obtained in a Java9+ environment.
     */
    private static volatile boolean obtainedJava9Permission;

    /**
     * Package prefix of the JDBC types.
     */
    private static final String SQL_PACKAGE_NAME = "java.sql";

    /**
     * Returns a {@link ISQLConnectionWrapper} instance wrapping the supplied JDBC Connection instance.
     * <p>
     * Class access permission is automatically obtained if running in Java9+ environment.
     *
     * @param connection JDBC Connection instance to be wrapped and used.
     */
    public static ISQLConnectionWrapper getConnectionExtractor(Object connection) {

        if (JavaVersionUtil.isJava9orHigher()) {
            // Obtain permission to access JDBC objects (only until it has been obtained once)
            getAccessToClass(connection.getClass());
        }
        return new SQLConnectionWrapper(connection);
    }

    /**
     * Returns a {@link ISQLStatementWrapper} instance wrapping the supplied JDBC Statement-type instance.
     * <p>
     * Class access permission is automatically obtained if running in Java 9+ environment.
     *
     * @param statement JDBC Statement instance to be wrapped and used.
     */
    public static ISQLStatementWrapper getSQLStatement(Object statement) {

        if (JavaVersionUtil.isJava9orHigher()) {
            // Obtain permission to access JDBC objects (only until it has been obtained once)
            getAccessToClass(statement.getClass());
        }

        return new SQLConnectionWrapper.SQLStatementWrapper(statement);
    }

    /**
     * Obtains access Java9 module-system controlled access to the supplied class, or one of it's superclasses.
     * This enables us to access JDBC objects.
     *
     * @param clazz Class of object we wish to access
     */
    private static void getAccessToClass(Class<?> clazz) {

        // The flag is set only after access is granted for one java.sql type and is never reset,
        // so later classes are not checked again. The check and the set are not atomic, so
        // concurrent first calls may each request access.
        if (!obtainedJava9Permission) {
            // Assumes the injector is present here, unlike SQLNormalizer, which checks it for
            // null.
            Java9PermissionObtainer java9PermissionObtainer = LifeCycleManager.getInjector().getJava9PermissionObtainer();
            Class<?> sqlClass;
            if (clazz.getName().startsWith(SQL_PACKAGE_NAME)) {
                sqlClass = clazz;
            } else {
                // Look for a java.sql type among the ancestors
                sqlClass = findInheritedClassMatching(clazz, SQL_PACKAGE_NAME);
            }
            if (sqlClass != null) {
                // Access is requested for the java.sql type, not the driver class.
                java9PermissionObtainer.getAccessToClass(sqlClass, false, logger);
                obtainedJava9Permission = true;
            } else {
                // Without a java.sql ancestor the flag stays false, so the search is retried on
                // every call.
                if (logger.isDebugEnabled())
                    logger.debug(String.format("Unable to find %s class in ancestors of \"%s\"", SQL_PACKAGE_NAME, clazz.getName()));
            }
        }
    }

    /**
     * Searches and returns the first inherited class of supplied search class by searching for a class whose name started with
     * the supplied search string.
     *
     * @param clazz Class we wish to search through it's inherited classes and parent-interfaces.
     * @param searchClassPrefix search text string typically {@code "java.sql"} for JDBC Types.
     * @return a Class that matches the search string.
     */
    private static Class<?> findInheritedClassMatching(Class<?> clazz, String searchClassPrefix) {

        // Depth-first: each interface's own super-interfaces are searched before the next
        // interface, and superclasses only after all interfaces. The first prefix match wins.
        Class<?> returnClass = null;
        // Search up the interface tree first, then the superclasses
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (Class<?> nextInterface : interfaces) {
                if (nextInterface.getName().startsWith(searchClassPrefix)) {
                    returnClass = nextInterface;
                    break;
                } else {
                    returnClass = findInheritedClassMatching(nextInterface, searchClassPrefix);
                    if (returnClass != null){
                        break;
                    }
                }
            }
        }
        if (returnClass == null) {
            Class<?> superClass = clazz.getSuperclass();
            if (superClass != null) {
                if (superClass.getName().startsWith(searchClassPrefix)) {
                    returnClass = superClass;
                } else {
                    returnClass = findInheritedClassMatching(superClass, searchClassPrefix);
                }
            }
        }
        return returnClass;
    }
}
