/*
 * Calls a logging framework's static put or remove method by reflection, finding the class named
 * by a LogGuidInjector through the current thread's context classloader. Loaded classes and found
 * methods are cached in static arrays of weak references, indexed by the injector's cache index.
 * Put and remove methods have separate arrays, and the weak references do not keep a framework's
 * classes reachable. safeTag and safeUnTag wrap tag and unTag, turning any thrown error into a
 * logged message and a false result.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LogGuidInjectionReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.LogGuidInjectionReflector");

    /**
     * These arrays are shared by all injectors and all threads. A slot holds the class most
     * recently loaded for that index, and a lookup under another classloader replaces it.
     */
    private static WeakReference<Class<?>>[] classArray = new WeakReference[LogGuidInjectionConstants.NUM_FRAMEWORKS_SUPPORTED];
    private static WeakReference<Method>[] putMethodArray = new WeakReference[LogGuidInjectionConstants.NUM_FRAMEWORKS_SUPPORTED];
    private static WeakReference<Method>[] removeMethodArray = new WeakReference[LogGuidInjectionConstants.NUM_FRAMEWORKS_SUPPORTED];

    /**
     * Returns true only when tag completes. Checked exceptions are logged at a level chosen by
     * their kind. Anything else, including an InvocationTargetException from the invoked method,
     * falls into the Throwable branch and is also printed to the agent console.
     */
    public static boolean safeTag(LogGuidInjector guidInjector, String guid) {
        try {
            tag(guidInjector, guid);
            return true;
        } catch (ClassNotFoundException e) {
            logger.trace("Unable to load GuidInjector class: " + guidInjector.getClassName() + "using classloader" + Thread.currentThread().getContextClassLoader(), e);
        } catch (IllegalAccessException e) {
            logger.warn("Failed to invoke GuidInjector method: " + guidInjector.getPutMethod() + "using classloader: " + Thread.currentThread().getContextClassLoader(), e);
        } catch (NoSuchMethodException e) {
            logger.info("Failed to find method: " + guidInjector.getClassName() + "." + guidInjector.getPutMethod() + " using classloader: " + Thread.currentThread().getContextClassLoader(), e);
        } catch (Throwable th) {
            logger.trace("Error occurred while trying to tag GUID context.", th);
            th.printStackTrace(Console.out());
        }
        return false;
    }

    /**
     * Uses the same handling as safeTag; LogGuidInjectionManager ignores the result.
     */
    public static boolean safeUnTag(LogGuidInjector guidInjector) {
        try {
            unTag(guidInjector);
            return true;
        } catch (ClassNotFoundException e) {
            logger.trace("Unable to load GuidInjector class: " + guidInjector.getClassName() + "using classloader" + Thread.currentThread().getContextClassLoader(), e);
        } catch (IllegalAccessException e) {
            logger.warn("Failed to invoke GuidInjector method: " + guidInjector.getPutMethod() + "using classloader: " + Thread.currentThread().getContextClassLoader(), e);
        } catch (NoSuchMethodException e) {
            logger.info("Failed to find method: " + guidInjector.getClassName() + "." + guidInjector.getPutMethod() + " using classloader: " + Thread.currentThread().getContextClassLoader(), e);
        } catch (Throwable th) {
            logger.trace("Error occurred while trying to tag GUID context.", th);
            th.printStackTrace(Console.out());
        }
        return false;
    }

    public static void unTag(LogGuidInjector guidInjector) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        String className = guidInjector.getClassName();
        // The class is looked up through the current thread's context classloader. A cached class
        // is reused only by threads whose context classloader defined it.
        Class<?> clazz = getClass(className, guidInjector.getCacheIndex());
        Method method = getMethod(clazz, guidInjector.getRemoveMethod(), guidInjector.getRemoveArgs(), guidInjector.getCacheIndex(), false);
        // The remove method is static, so the invocation target is null and the key is the only
        // argument.
        method.invoke(null, guidInjector.getKey());
    }

    public static void tag(LogGuidInjector guidInjector, String guid) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        String className = guidInjector.getClassName();
        Class<?> clazz = getClass(className, guidInjector.getCacheIndex());
        Method method = getMethod(clazz, guidInjector.getPutMethod(), guidInjector.getPutArgs(), guidInjector.getCacheIndex(), true);
        // Invoked statically with the key and the formatted GUID, matching the two-parameter put
        // signature held by the injector.
        method.invoke(null, guidInjector.getKey(), guid);
    }

    private static Class<?> getClass(String className, int cacheIndex) throws ClassNotFoundException {
        if (classArray[cacheIndex] != null) {
            Class<?> clazz = classArray[cacheIndex].get();
            // A cleared weak reference returns null here and also falls through to a fresh lookup.
            if (clazz != null && clazz.getClassLoader() == Thread.currentThread().getContextClassLoader()) {
                return clazz;
            }
        }
        Class<?> clazz = ReflectionUtility.classForName(className, false, Thread.currentThread().getContextClassLoader());
        if (clazz != null) {
            // Overwrites the slot, so threads that alternate between classloaders keep reloading
            // the class.
            classArray[cacheIndex] = new WeakReference<Class<?>>(clazz);
            return clazz;
        }
        throw new ClassNotFoundException("ReflectionUtility returned null class");
    }

    private static Method getMethod(Class<?> clazz, String methodName, Class<?>[] paramTypes, int cacheIndex, boolean isPut) throws NoSuchMethodException {
        WeakReference<Method>[] methodArray;
        if (isPut) {
            methodArray = putMethodArray;
        } else {
            methodArray = removeMethodArray;
        }
        if (methodArray[cacheIndex] != null) {
            Method method = methodArray[cacheIndex].get();
            // A cached method is kept only if its declaring class is the given class or one of its
            // supertypes. A method from a copy of the class defined by another classloader fails
            // this check and is looked up again.
            if (method != null && method.getDeclaringClass().isAssignableFrom(clazz)) {
                return method;
            }
        }

        // getMethod finds public methods, inherited ones included, and throws
        // NoSuchMethodException itself when no method matches the parameter types exactly.
        Method method = clazz.getMethod(methodName, paramTypes);
        if (method != null) {
            methodArray[cacheIndex] = new WeakReference<Method>(method);
            return method;
        }
        throw new NoSuchMethodException("Method " + methodName + " not found for class " + clazz.getName());
    }
}
