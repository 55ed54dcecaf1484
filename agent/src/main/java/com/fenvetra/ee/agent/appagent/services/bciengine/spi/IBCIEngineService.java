package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IClassLoadListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.IAbandonedClassBCIManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.IBootstrapClassManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.IByteCodeTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.IClassMetaDataManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.IDeferredClassBCIHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.TimeoutWaitingForLockException;
import com.fenvetra.ee.agent.appagent.services.bciengine.notification.ClassTransformationCallback;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;

import java.lang.instrument.Instrumentation;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *         This is the primary service for doing Byte Code Instrumentation.
 */
public interface IBCIEngineService extends IAgentService {

    /**
     * Result of shouldSuppressClassRetransform. The two suppress values tell agent classes apart
     * from all other classes.
     */
    public static enum RetransformSupressionStatus {
        DO_NOT_SUPPRESS, SUPPRESS_APPD_CLASS, SUPPRESS_NON_APPD_CLASS
    }

    /**
     * All possible statuses of unreachable throws tests
     */
    public static enum UnreachableThrowableTestAction {
        /**
         * IGNORE skips the test, EXCEPTION raises on a failure, and CORRECT repairs the result.
         */
        IGNORE, EXCEPTION, CORRECT
    }

    /**
     * Obtain the transformer object that does BCI
     * 
     * @return the bci transformer
     */
    public abstract IByteCodeTransformer getClassFileTransformer();

    /**
     * Do any class re-transformations for classes instrumented by instrumentation services. This is
     * useful in instances where some services start later and expect their various
     * instrumentations to occur when enabled. This is also useful for when we need to
     * re-transform because updates to interceptors changed their behavior.
     * 
     * @return success or failure of the re-transformation operation.
     */
    public abstract boolean retransformClassesForAgentMain();

    /**
     * Called optionally by implementations to re-transform classes when they enable their
     * transformation rules. If the rule was enabled for class X but it is already loaded the result
     * will now be obtained.
     * 
     * Note that this method may not complete synchronously, and the success and failure notification may occur after this
     * method completes
     *
     * @param classes
     *            the classes to re-transform
     * @return success or failure of the re-transformation operation.
     * @throws UnableToRetransformException
     *             if the ByteCodeTransformer is not stateless (so the system can safely rollback to a former state)
     */
    boolean retransformClass(Class<?>... classes) throws UnableToRetransformException;


    /**
     * See {@link #retransformClass(Class[])}.  This method provides callback hooks for when the retransform has completed or is aborted
     *
     * @param clientCallback An optional callback
     * @param classes The classes to retransform
     * @return success or failure of the re-transformation operation.
     * @throws UnableToRetransformException if the ByteCodeTransformer is not stateless (so the system can safely rollback to a former state)
     */
    boolean retransformClass(ClassTransformationCallback clientCallback, Class<?>... classes) throws UnableToRetransformException;

    /**
     * See {@link #retransformClass(Class[])}.
     *
     * @param classNames The class names to retransform
     * @return success or failure of the re-transformation operation.
     * @throws UnableToRetransformException if the ByteCodeTransformer is not stateless (so the system can safely rollback to a former state)
     */
    public boolean retransformClassNames(String... classNames) throws UnableToRetransformException;

    /**
     * See {@link #retransformClass(ClassTransformationCallback, Class[])}.  This method provides callback hooks for when the retransform has completed or is aborted
     *
     * @param clientCallback The callback used to determine success or abort
     * @param classNames     The class names to retransform
     * @return success or failure of the re-transformation operation.
     * @throws UnableToRetransformException if the ByteCodeTransformer is not stateless (so the system can safely rollback to a former state)
     */
    public boolean retransformClassNames(ClassTransformationCallback clientCallback, String... classNames) throws UnableToRetransformException;

    /**
     * Called by implementations to re-transform classes related to rules they enable. If the rules
     * are enabled for class X but it is already loaded the result will now be obtained.
     * 
     * @param rulesToAdd
     *            the rules we will check
     * @param rulesToRemove
     *            the rules to start removing
     * @param notify
     *            whether we should notify rule listeners or not
     * @return success or failure of the re-transformation operation.
     * @throws UnableToRetransformException
     *             if the ByteCodeTransformer is not stateless (so the system can safely rollback to a former state)
     */
    public boolean retransformClassesForRule(Set<AClassTransformationRule> rulesToAdd,
                                             Set<AClassTransformationRule> rulesToRemove, boolean notify) throws UnableToRetransformException;

    /**
     * {@link #retransformClassesForRule(Set, Set, boolean)}.  This method provides callback hooks for when the retransform has completed or is aborted
     *
     * @param clientCallback An optional callback
     * @param rulesToAdd     The rules to add
     * @param rulesToRemove  The rules to remove
     * @param notify         whether we should notify rule listeners or not
     * @return success or failure of the re-transformation operation.
     * @throws UnableToRetransformException if the ByteCodeTransformer is not stateless (so the system can safely rollback to a former state)
     */
    public boolean retransformClassesForRule(ClassTransformationCallback clientCallback, Set<AClassTransformationRule> rulesToAdd,
                                             Set<AClassTransformationRule> rulesToRemove, boolean notify) throws UnableToRetransformException;

    /**
     * Obtain the transformation rule engine
     * 
     * @return the transformation rule engine
     */
    public abstract ITransformationRuleEngine geTransformationRuleEngine();

    /**
     * These "disabled" flags relate to the ENABLE_JSON and ENABLE_XML properties.
     */
    public abstract boolean isJSONRulesDisabled();

    public abstract boolean isXMLRulesDisabled();

    public abstract boolean isEnableBatchRetransformation();

    /**
     * Meaningful only when isEnableBatchRetransformation returns true.
     */
    public abstract int getRetransformBatchSize();

    /**
     * Get loaded class objects
     *
     * @param classObjects the class objects map that gets filled in
     */
    public abstract void getClassObjects(Map<String, Class> classObjects);

    /**
     * get the max limit on no of classes reported
     */
    public abstract int getMaxLimitOnNoOfClassesReported();

    /**
     * get the max limit on no of methods reported
     */
    public abstract int getMaxLimitOnNoOfMethodsReported();

    /**
     * Returns the JRE instrumentation object
     */
    public abstract Instrumentation getInstrumentation();

    /**
     * @return true if the JRE supports re-transform class
     */
    public abstract boolean isRetransformClassesSupported();

    /**
     * @return true if the JRE supports re-define class
     */
    public abstract boolean isRedefineClassesSupported();

    /**
     * return all loaded classes for a given name
     */
    public abstract Set<Class> getClassesByName(String className);

    /**
     * Indicate whether class lookaheads should be enabled for the class in question.
     * 
     * @param className
     *            the fully qualified dotted class name.
     * @return true if the lookahead should occur
     */
    public abstract boolean isClassLookAheadEnabledForClass(String className);

    /**
     * Just to differentiate appDClasses and non-appD classes while returning from this method.
     */
    public abstract RetransformSupressionStatus shouldSuppressClassRetransform(Class<?> rootClass);

    /**
     * Replace transformation rules of a given class.
     * 
     * @param clazz
     *            the class to replace rules for.
     * @param ruleSets
     *            rule sets to replace
     */
    public abstract void replaceTransformationRules(final Class<?> clazz,
                                                    final List<AClassTransformationRule[]> ruleSets);

    /**
     * indicate whether it is safe to call hasAnnotation() for this class in another agentClassLoader.
     * 
     * @return true, if it is safe to call.
     */
    public abstract boolean isSafeToCallHasAnnotation(Class<?> clazz);

    /**
     * Test whether we believe we are running in glassfish
     */
    public abstract boolean isGlassfish();

    /**
     * Turns class transformation on or off for the whole engine at runtime.
     */
    public abstract void setTransformationDisabled(boolean disableTransformation);

    /**
     * obtain the deferred class BCI handler
     * 
     * @return the deferred BCI handler.
     */
    public abstract IDeferredClassBCIHandler getDeferredClassBCIHandler();

    /**
     * timeout the async BCI transformation for the class with the given name
     */
    void timeoutAsyncBCIForClass(String className);

    /**
     * The provider that receives the increment calls defined in IBCIEngineInfoProvider.
     */
    public abstract IBCIEngineInfoProvider getInfoProvider();

    /**
     * true if we should NOT include the any specified class load returned from the class loader in
     * which this call was made
     * 
     * @param classLoader
     *            class load that we're checking
     * @return true if we should exclude loaded classes for class loader
     */
    public abstract boolean shouldClassesFromClassLoaderBeExcluded(ClassLoader classLoader);

    /**
     * Obtain the bootstrap class manager
     * 
     * @return the bootstrap class manager
     */
    public abstract IBootstrapClassManager getBootstrapClassManager();

    /**
     * Class loader class names taken from FORCE_USE_GETRESOURCEASSTREAM_PROP_NAME.
     */
    public abstract Set<String> getURLClassLoaderClassNamesToUseGetResourceAsStream();

    /**
     * Class loader class names taken from AVOID_USE_GETRESOURCEASSTREAM_PROP_NAME.
     */
    public abstract Set<String> getURLClassLoaderClassNamesToAvoidGetResourceAsStream();

    /**
     * @return AbandonedClassBCIManager
     */
    public abstract IAbandonedClassBCIManager getAbandonedClassBCIManager();

    /**
     * if and how we should attempt to enroll tests for "unreachable throw" in the JRE/ASM
     * 
     * @return action that should be taken for unreachable throw
     */
    public abstract UnreachableThrowableTestAction isEnableUnreachableThrowTest();

    /**
     * Obtain the class meta data manager that controls mappings of AgentClassLoaders to the various ClassMetaData we need
     * locally.
     * 
     * @return the class meta data manager
     */
    public abstract IClassMetaDataManager getClassMetaDataManager();

    /**
     * Returns true if clazz is an eligible candidate for retransform
     * 
     * using BCI disqualifications
     * 
     * @param clazz a loaded class
     */
    public boolean isRetransformCandidate(Class clazz) throws TimeoutWaitingForLockException;


    /**
     * Decide whether we should assume the JVM has dropped stack frames
     */
    public boolean isStackFramesIgnoredByJVM(boolean isUpdatedJVM, RuntimeMXBean runtimeMXBean);

    /**
     * Registers a listener to be told about class loads seen by the engine.
     */
    void addClassLoadListener(IClassLoadListener loadListener);

    /**
     * This method checks property to see if we should enable/disable transformation of agent classes
     *
     * @return true if agent class transformation not disabled by property
     */
    boolean isAgentClassesTransformationEnabled();

    /**
     * Enables or disables transformation of our agent classes
     *
     * @param transformationEnabled
     *      boolean value to enable/disable transformation
     */

    void setAgentClassesTransformationEnabled(boolean transformationEnabled);

    /**
     * Called before any re-transformation to ping daemon if present
     * to create the bci data files if needed
     */
    public void pingForRetransformInPremain();

    /**
     * Checks if class loader reader should be disabled or not
     */
    public abstract boolean isClassLoaderReaderDisabled();
}
