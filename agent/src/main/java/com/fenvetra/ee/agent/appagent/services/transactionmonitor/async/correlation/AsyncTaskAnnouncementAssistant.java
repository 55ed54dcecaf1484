package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.boot.intf.TaskExecutionInterceptable;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentWeakKeyIdentityHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncTaskAnnouncementAssistant
{
    /**
     * Trace and debug output for every acceptance decision below goes through this shared logger.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.segment.AsyncTaskAnnouncementAssistant");

    /**
     * Set once in the static block and never changed afterwards.
     */
    private static boolean ACCEPT_ALL_TASKS;

    private static final Class<? extends Annotation> TASK_EXECUTION_INTERCEPTABLE_ANNOTATION = TaskExecutionInterceptable.class;

    /**
     * Default size of the class map.
     */
    private static final int DEFAULT_MAP_SIZE = 200;

    /**
     * The property only has to exist; any value, even an empty one, turns on acceptance of every
     * task.
     */
    static
    {
        String s = System.getProperty("appdynamics.agent.accept.all.async.tasks");
        ACCEPT_ALL_TASKS = s != null;
    }

    /**
     * Caches the run() defining class per task class, or DO_NOT_ACCEPT when there is none, so each
     * hierarchy is walked once per class.
     */
    private final BoundedConcurrentWeakKeyIdentityHashMap<Class<? extends Runnable>, Class> classMap;
    private final Class forkJoinPoolClass;
    private final Class forkJoinTaskClass;

    @Inject
    public AsyncTaskAnnouncementAssistant(IAgentSchedulerManager schedulerManager)
    {
        classMap = new BoundedConcurrentWeakKeyIdentityHashMap<Class<? extends Runnable>, Class>(
                schedulerManager,
                DEFAULT_MAP_SIZE,
                "TransactionMonitoringService",
                "announcement-assistant-map-limit",
                null,
                logger);
        // Either lookup may be null if the class cannot be loaded, which disables the fork-join
        // branch in certifiedFulcrum.
        forkJoinPoolClass = findBootClass("java.util.concurrent.ForkJoinPool");
        forkJoinTaskClass = findBootClass("java.util.concurrent.ForkJoinTask");
    }

    /**
     * Looks up a class through the bootstrap loader with {@link Class#forName}, without initializing it.
     * Returns null if the class cannot be found.
     */
    private static Class findBootClass(final String className)
    {
        Class result = null;
        try
        {
            // A null loader asks the bootstrap loader, and false avoids running static
            // initializers of the looked-up class.
            result = Class.forName(className, false, null);
            logger.debugParams("Found boot class {}", new Object[]{className});
        }
        catch (Exception e)
        {
            logger.info("Failed to find class " + className + ": " + e);
        }
        return result;
    }

    /**
     * Permits an async task to go through executor coordination if the task has been loaded from
     * a class that is instrumented.  Returns the candidate if accepted, otherwise null.
     */
    public Object certifiedFulcrum(Object candidate, Object host)
    {
        // With the override on, candidates are returned without inspection, even ones that are not
        // Runnable.
        if (ACCEPT_ALL_TASKS)
        {
            return candidate;
        }
        // The candidate must be non-null here, otherwise getClass throws.
        Class c = candidate.getClass();

        if (isClassInstrumentedForExecutionTracking(c))
        {
            logger.traceParams("The task class {} is instrumented, approving announcement", new Object[]{c.getName()});
            return candidate;
        }
        logger.traceParams("The class of announced task {} is not instrumented, analyzing superclasses", new Object[]{c.getName()});

        // Only applies when both classes were found and the host is a pool; the versatile
        // interceptor passes a null host, so it never takes this branch.
        if (forkJoinPoolClass != null && forkJoinTaskClass != null &&
                forkJoinTaskClass.isInstance(candidate) &&
                forkJoinPoolClass.isInstance(host))
        {
            // A ForkJoinTask handed to a ForkJoinPool is accepted only if ForkJoinTask itself is instrumented.
            boolean instrumented = isClassInstrumentedForExecutionTracking(forkJoinTaskClass);
            logger.traceParams("The task class {} is a subclass of ForkJoinTask, which is{} instrumented",
                    new Object[]{c.getName(),
                    instrumented ? "" : " NOT"});
            // Fork-join tasks on a pool never fall through to the run() check, so an
            // uninstrumented ForkJoinTask is rejected even if a subclass run() is instrumented.
            return instrumented ? candidate : null;
        }

        // Non-Runnable candidates that reach this point are always rejected.
        if (candidate instanceof Runnable && isInheritedRunMethodInstrumented((Runnable) candidate))
        {
            return candidate;
        }

        logger.debugParams("Rejecting announcement of not instrumented class {}", new Object[]{c.getName()});

        return null;
    }

    /**
     * Only the annotation on the class itself is checked.
     */
    protected boolean isClassInstrumentedForExecutionTracking(Class c)
    {
        return c.isAnnotationPresent(TASK_EXECUTION_INTERCEPTABLE_ANNOTATION);
    }

    /**
     * Checks whether the superclass that defines the task's run() method carries the
     * @TaskExecutionInterceptable annotation.  The task's own class is not checked again here.
     */
    private boolean isInheritedRunMethodInstrumented(Runnable runnable)
    {
        // The result comes from the class map, so repeated tasks of the same class skip the
        // reflection walk.
        Class targetClass = getSuperclassWithRunDefinition(runnable.getClass());
        // Identity comparison is intended: the sentinel, and the task's own class already checked
        // by the caller, are both excluded.
        if (targetClass != DO_NOT_ACCEPT && targetClass != runnable.getClass())
        {
            return isClassInstrumentedForExecutionTracking(targetClass);
        }
        return false;
    }

    // Dummy class... cannot store null in class map
    private static final Class DO_NOT_ACCEPT = DummyClass.class;
    /**
     * Never instantiated; only its Class object serves as the sentinel.
     */
    private static class DummyClass
    {
    }

    /**
     * Returns the class in the hierarchy of the argument class that defines an executable run() method,
     * or DO_NOT_ACCEPT if there is none.  Results are cached in the class map.
     */
    private Class getSuperclassWithRunDefinition(Class<? extends Runnable> clazz)
    {
        // A null result means the class is not cached yet, which is why misses are stored as
        // DO_NOT_ACCEPT instead of null.
        Class result = classMap.get(clazz);
        if (result == null)
        {
            result = locateMethodDefinition(clazz, "run", new Class[]{});
            if (result == null)
            {
                result = DO_NOT_ACCEPT;
                logger.traceParams("No run() definition for {}", new Object[]{clazz.getName()});
            }
            else
            {
                logger.traceParams("Located run() definition for {} at {}", new Object[]{clazz.getName(), result.getName()});
            }
            // Two threads may compute the same entry at once; both store the same value, so the
            // race only costs extra work.
            classMap.put(clazz, result);
        }
        return result;
    }

    /**
     * Looks up the superclass hierarchy for the definition of a method.
     *
     * @param clazz            The class whose inheritance hierarchy is to be walked
     * @param methodName       Name of the method to be located
     * @param methodParameters Parameter list of the method
     * @return The class in clazz's hierarchy that defines the method, or null if none is found
     *         or the first definition found is not public or is abstract
     */
    protected Class locateMethodDefinition(Class clazz, String methodName, Class[] methodParameters)
    {
        try
        {
            // The walk stops at the first class that declares the method, so an overriding
            // declaration hides those above it.
            Class c = clazz;
            while (c != null)
            {
                logger.traceParams("Investigating class {}", new Object[]{c.getName()});

                Method m = ReflectionUtility.getMethodFromClass(c, methodName, methodParameters);
                if (m != null)
                {
                    int mods = m.getModifiers();
                    if (Modifier.isPublic(mods) && !Modifier.isAbstract(mods))
                    {
                        return c;
                    }
                    // A non-public or abstract definition cannot be executed; record the rejection at a low level.
                    logger.debugParams("Task {} cannot be executed, rejecting announcement", new Object[]{clazz.getName()});
                    // Superclasses are not searched past a non-public or abstract definition.
                    return null;
                }
                c = c.getSuperclass();
            }
        }
        catch (Exception e)
        {
            // Reflection failures are logged and treated as no definition, so the task is rejected
            // rather than the call failing.
            logger.warn("Exception while looking at methods for class " + clazz.getName(), e);
        }

        return null;
    }
}
