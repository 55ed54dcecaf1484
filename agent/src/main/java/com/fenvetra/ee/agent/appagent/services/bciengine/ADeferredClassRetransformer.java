package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryLimitCheck;
import com.fenvetra.ee.agent.util.AgentSystemInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Retries classes whose BCI was deferred. Each candidate is located among the loaded classes, then
 * checked by the subclass, and approved ones are handled in one call. Candidates that could not be
 * handled are returned so the caller can retry them.
 */
public abstract class ADeferredClassRetransformer<T> {
    static protected final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ADeferredClassRetransformer");

    /**
     * Read from a system property once, then cached for the life of the JVM. This is not
     * synchronized, so concurrent first calls may each read and log it.
     */
    private static Boolean preferToRetransform;
    protected final Instrumentation instrumentation;
    private final IMemoryLimitCheck memoryLimitCheck;

    protected ADeferredClassRetransformer(Instrumentation instrumentation, IMemoryLimitCheck memoryLimitCheck) {
        this.instrumentation = instrumentation;
        this.memoryLimitCheck = memoryLimitCheck;
    }

    public Collection<ClassToRetransform> transformDeferredClasses(Collection<ClassToRetransform> classes) {
        Collection<ClassToRetransform> unprocessed =
                new ArrayList<ClassToRetransform>();
        List<T> approvedClasses = new ArrayList<T>();
        Map<ClassToRetransform, Class<?>> allClassMap = null;
        for (ClassToRetransform candidateClass : classes) {
            try {
                Class<?> clazz;
                String className = candidateClass.getClassName();
                ClassLoader loader = candidateClass.getClassLoader();

                // Calling instrumentation.getAllLoadedClasses() is expensive - only do it once, and only if we have to
                if (allClassMap == null) {
                    allClassMap = getMapOfAllClasses();
                }
                // Lookup uses ClassToRetransform equality, so a class that is not loaded yet, or
                // was loaded by another loader, stays unprocessed.
                if ((clazz = ADeferredClassRetransformer.locateClass(candidateClass, allClassMap)) == null) {
                    logger.warn("Couldn't locate loaded class " + className + ", might try again later");
                    unprocessed.add(candidateClass);
                    continue;
                }
                // Excluded classes are dropped for good and are not returned for retry.
                if (this.isExcludedAtRuntime(clazz)) continue;
                if (this.classInspected(clazz, loader, candidateClass.getClassBytes(), approvedClasses)) continue;
                unprocessed.add(candidateClass);
            }
            catch (ClassLoaderNoLongerExistsException e) {}
        }
        if (approvedClasses.size() > 0) {
            if (this.memoryLimitCheck.isMemoryAvailableForRetransform()) {
                this.processApprovedClasses(approvedClasses, classes.size());
            } else {
                // Without memory, every offered class is returned for retry, including excluded
                // and already unprocessed ones, and nothing is processed.
                unprocessed = classes;
            }
        }
        if (unprocessed.size() > 0) {
            logger.info("Failed to instrument/redefine or transformDeferredClasses " + unprocessed.size() + " classes out of " + classes.size() + " deferred for BCI, might try later");
        }
        return unprocessed;
    }

    /**
     * mark a single class as inspected - the return value of this method indicates whether the class was inspected.
     * @param claz the class to inspect.
     * @param loader the class loader that loaded (or would have loaded) the class being inspected.
     * @param classBytes (OPTIONAL) byte[] for the class.
     * @param approvedClasses whenever claz has been inspected, if it can be added to the approvedClasses list, then add it.
     * @return true if the class has been added to approvedClasses or has been marked as inspected; false if the class couldn't be handled.
     */
    protected abstract boolean classInspected(Class claz, ClassLoader loader, byte[] classBytes, List<T> approvedClasses);

    /**
     * once all candidate classes have been inspected, this method is called with the approved classes, if there are any.
     * @param approvedClasses all of the classes that have been inspected and approved for either retransformation or redefinition.
     * @param classCount the number of deferred classes that were offered for processing.
     */
    protected abstract void processApprovedClasses(List<T> approvedClasses, int classCount);

    abstract public boolean areClassBytesRequired();

    private Map<ClassToRetransform, Class<?>> getMapOfAllClasses() {
        Class<?>[] allClassArray = this.instrumentation.getAllLoadedClasses();
        Map<ClassToRetransform, Class<?>> returnMap =
                new HashMap<ClassToRetransform, Class<?>>(allClassArray.length);
        for (Class<?> nextClass : allClassArray) {
            returnMap.put(new ClassToRetransform(nextClass), nextClass);
        }

        return returnMap;
    }

    private static Class<?> locateClass(ClassToRetransform classToRetransform, Map<ClassToRetransform, Class<?>> allClassMap) {
        return allClassMap.get(classToRetransform);
    }

    /**
     * Retransform is preferred when the property allows it. Redefinition is the fallback, and
     * without either a no-op transformer is returned.
     */
    public static ADeferredClassRetransformer getBootClassTransformer(Instrumentation instrumentation, IBCIEngineService bciEngine, IMemoryLimitCheck memoryLimitCheck) {
        if (ADeferredClassRetransformer.shouldTryToRetransformClasses()) {
            if (bciEngine.isRetransformClassesSupported()) {
                return new DeferredClassRetransformer(instrumentation, memoryLimitCheck);
            }
            logger.warn("retransformClasses is not supported on this platform");
        }
        if (bciEngine.isRedefineClassesSupported()) {
            return new DeferredClassInstrumenter(instrumentation, bciEngine.getClassFileTransformer(), memoryLimitCheck);
        }
        logger.warn("The agent is unable to process deferred BCI");
        return new NoOpBootClassRetransformer(instrumentation, memoryLimitCheck);
    }

    private static boolean shouldTryToRetransformClasses() {
        if (preferToRetransform == null) {
            String value;
            // By default, retransform is not preferred when this is the only agent.
            String defaultValue = AgentSystemInfo.isSoleAgent() ? "false" : "true";
            value = System.getProperties().getProperty("appdynamics.agent.prefer.retransformClasses", defaultValue);
            preferToRetransform = Boolean.parseBoolean(value);
            logger.info("Preference to retransform classes = " + preferToRetransform);
        }
        return preferToRetransform;
    }

    private boolean isExcludedAtRuntime(Class clazz) {
        if (RuntimeExcludeManager.excludeClass(clazz)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Class " + clazz.getName() + " excluded by RuntimeExcludeManager");
            }
            return true;
        }
        return false;
    }
}
