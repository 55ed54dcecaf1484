/*
 * Calls into the agent's own class loader by reflection, invoking methods by name on the loader
 * that loaded this class instead of linking against that loader's type. defineImplementedInterface
 * reports success only when the reflective call returns a non-null Class. On Java 9 or higher it
 * then has the permission obtainer open the new class's module to the caller. Reflection failures
 * are logged, and the caller gets false or null rather than an exception.
 */
package com.fenvetra.ee.agent.appagent.kernel.classloader;

import com.fenvetra.ee.agent.appagent.java9.Java9PermissionObtainer;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

/**
 * All agent to agent class loader communication should be done through this class to avoid {@link ClassNotFoundException}'s
 * due to incompatible class between the agent and its class loader
 *
 */
public abstract class AgentClassLoaderReflector {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.AgentClassLoaderReflector");


    // Module access for the new class is only granted on Java 9 and above
    public static boolean defineImplementedInterface(String interfaceName, Java9PermissionObtainer java9PermissionObtainer){

        ClassLoader agentClassLoader = AgentClassLoaderReflector.class.getClassLoader();

        boolean OK = false;
        try {
            if(logger.isDebugEnabled()){
                logger.debug(String.format("defineImplementedInterface called for \"%s\"", interfaceName));
            }
            // The method is looked up by name with a single String parameter, so a loader lacking
            // it raises ReflectionException and ends in the catch below with OK still false.
            Class<?> clazz = (Class<?>) AgentReflectionUtility.invokeMethod(agentClassLoader, "defineImplementedInterface", new Class[]{String.class}, new Object[]{interfaceName});
            OK = clazz != null ;
            if(OK){
                // Module access is requested only after a successful definition and only on Java
                // 9+, where module boundaries would otherwise stop the caller from using the new
                // class.
                if (JavaVersionUtil.isJava9orHigher()) {
                    giveCallerAccessToNewModule(clazz, java9PermissionObtainer);
                }
                if(logger.isDebugEnabled()){
                    logger.debug(String.format("Interface \"%s\" has been defined", interfaceName));
                }
            }


        } catch (ReflectionException e) {
            // The failure is logged, not rethrown, so callers learn of it only through the false
            // return.
            logger.error(String.format("Caught %s trying dynamically define implemented interface %s", e, interfaceName), e);
        }
        return OK ;

    }

    public static ClassLoader getClassLoaderDynamicallyDefinedIn(String interfaceName){

        ClassLoader agentClassLoader = AgentClassLoaderReflector.class.getClassLoader();

        ClassLoader classLoaderDefinedIn = null;
        try {
            // The result is whatever loader the agent loader reports, and it stays null when the
            // reflective call fails.
            classLoaderDefinedIn = (ClassLoader) AgentReflectionUtility.invokeMethod(agentClassLoader, "getClassLoaderDynamicallyDefinedIn", new Class[]{String.class}, new Object[]{interfaceName});
        } catch (ReflectionException e) {
            logger.error(String.format("Caught %s trying dynamically define implemented interface %s", e, interfaceName), e);
        }

        return classLoaderDefinedIn;
    }

    private static void giveCallerAccessToNewModule(Class<?> newClass, Java9PermissionObtainer java9PermissionObtainer){

        // The grant itself is delegated to the obtainer, which is passed true and this class's
        // logger.
        java9PermissionObtainer.getAccessToClass(newClass, true, logger);

        if(logger.isDebugEnabled()){
            logger.debug(String.format("Current module has been given access to module containing class %s", newClass.getName()));
        }

    }

}
