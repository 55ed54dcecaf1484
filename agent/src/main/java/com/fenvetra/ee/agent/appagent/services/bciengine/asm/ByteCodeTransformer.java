/*
 * Instruments class bytes with ASM through the JVM class-file transformer hook. transform first
 * counts the load, then runs a series of cheap skip checks, each returning null (no change), and
 * hands the rest to the BCI engine along with this transformer. doTransform matches transformation
 * and identification rules and, when any apply (or on a retransform), runs a ClassReader through a
 * ClassTransformer into a BCIEngineClassWriter. It then chains the interface, annotation and
 * invocation-trap transformers and verifies the result against the original before returning it.
 * Boot-loader loads on deadlock-prone, remotely attached JVMs are deferred or abandoned.
 * Per-thread flags set around each call are cleared in finally blocks.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.asm.org.objectweb.asm.ClassReader;
import com.fenvetra.asm.org.objectweb.asm.ClassVisitor;
import com.fenvetra.asm.org.objectweb.asm.ClassWriter;
import com.fenvetra.asm.org.objectweb.asm.tree.analysis.AnalyzerException;
import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.spi.IClassLoadListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.ASMConsumerFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.ByteCodeTransformerHelper;
import com.fenvetra.ee.agent.appagent.services.bciengine.IByteCodeTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.IDeferredClassBCIHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationTracker;
import com.fenvetra.ee.agent.appagent.services.bciengine.ModifiedMethods;
import com.fenvetra.ee.agent.appagent.services.bciengine.RuntimeExcludeManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.TimeoutWaitingForLockException;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.ClassAttribute;
import com.fenvetra.ee.agent.appagent.services.bciengine.attributes.ClassAttributeManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassIdentificationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineInfoProvider;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.debug.events.AgentDebugTransformationEvent;
import com.fenvetra.ee.agent.debug.spi.IAgentDebugEventSenderBase;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.classloader.BootStrapClassLoaderProxy;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.management.ManagementFactory;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A {@code ClassFileTransformer} implementation that instruments bytecode
 * using ASM.
 */
public final class ByteCodeTransformer implements ClassFileTransformer,
        IByteCodeTransformer {

    /**
     * Names the system property holding the dump directory for before and after class files. It is
     * read once into modifiedClassesDumpPath and can be replaced later through
     * setBCIWriteClassDirectory.
     */
    private static final String APPDYNAMICS_BCIENGINE_WRITE2DISK_PROPERTY =
            "appdynamics.bciengine.write2disk";
    /**
     * Read through Boolean.valueOf, so only text equal to "true" (ignoring case) enables
     * pre-verification. Any other value, such as "yes" or "1", turns it off. The default when
     * unset is "true".
     */
    private static final String SHOULD_PREVERIFY_CLASS_PROPERTY =
            "appdynamics.bciengine.class.verify";
    /**
     * Setting this to anything but "true" turns deferral off. Risky boot-loader loads then go
     * straight to the lock attempt in modifyByteCode instead of being scheduled for
     * retransformation.
     */
    private static final String SHOULD_DEFER_RISKY_BCI_PROPERTY =
            "appdynamics.bciengine.defer.risky.bci";

    /**
     * Gates only doNewInterfaceImplementationTransformation. The annotation and invocation-trap
     * transformations in applyCustomTransformations run regardless of this property.
     */
    private static final String SHOULD_IMPLEMENT_NEW_INTERFACES_PROPERTY =
            "appdynamics.bciengine.should.implement.new.interfaces";

    /**
     * Names one class to skip on its initial load. It is compared with the JVM-supplied name,
     * which is in internal slash form such as java/util/HashMap, so the property value must use
     * that form too.
     */
    private static final String SHOULD_SKIP_CLASS_FOR_TEST =
            "appdynamics.bciengine.should.skip.class.on.initial.load";
    /**
     * Null when the property is unset, which keeps dumping off. doTransform writes files only when
     * this is non-empty and the class was actually modified.
     */
    private String modifiedClassesDumpPath = SystemUtils.getProperty(
    		APPDYNAMICS_BCIENGINE_WRITE2DISK_PROPERTY, null);

    /**
     * Fixed after construction. The check in modifyByteCodeLocked also requires that the engine
     * has not disabled class verification.
     */
    private final boolean SHOULD_PREVERIFY_CLASS =
            Boolean.valueOf(SystemUtils.getProperty(
                                SHOULD_PREVERIFY_CLASS_PROPERTY, "true"));

    private final boolean SHOULD_DEFER_RISKY_BCI =
            Boolean.valueOf(SystemUtils.getProperty(
                                SHOULD_DEFER_RISKY_BCI_PROPERTY, "true"));

    /**
     * Static, so it is read once when this class is initialised, not per transformer instance.
     */
    private static final boolean SHOULD_IMPLEMENT_NEW_INTERFACES =
            Boolean.valueOf(SystemUtils.getProperty(
                    SHOULD_IMPLEMENT_NEW_INTERFACES_PROPERTY, "true"));

    /*
     *  Class files at version 51 and above always require stack frames; version 50
     *  requires them unless the JVM ignores them.
     */
    static final int MINIMUM_CLASS_VERSION_REQUIRING_STACK_FRAMES = 50;

    /*
     * Java 5 class file version is 49. Java 6 class file version is 50
     */
    static final int MINIMUM_CLASS_VERSION_REQUIRING_ENCLOSING_METHOD = 50;

    // package_name/classname.class
    // We write the original class files into the "before" directory and the modified
    // class files into the "after" directory.
    private static final String CLASS_WRITE_BEFORE_SUBDIR = "before";
    private static final String CLASS_WRITE_AFTER_SUBDIR = "after";

    /**
     * Shared by every dumped file, so backup suffixes increase across all classes. The first
     * overwritten file becomes Foo.class.1, and the next overwrite of any class file takes suffix
     * .2.
     */
    private final IAgentAtomicLong fileOverwriteCount = new AgentAtomicLongImpl(0);
    /**
     * Supplies the disable switch, exclusions and the basic, runtime and identification filters.
     * It is also handed to each ClassTransformer and to the three custom transformers.
     */
    private final TransformationRuleEngine ruleEngine;

    /**
     * Null until the first addClassLoadListener call. notifyListeners treats null as having no
     * listeners.
     */
    private List<IClassLoadListener> classLoadListeners = null;

    /**
     * Set on the current thread while class bytes are being transformed.
     */
    private static Object marker = new Object();

    // Used to facilitate stopping on a specified className in the debugger.
    // Specify a class name in the appdynamics.bciengine.should.skip.class.on.initial.load property and
    // set a breakpoint where it is skipped.
    private String shouldSkipClassOnInitialLoad;
    /**
     * Package-private. Supplies the info provider, metadata managers, exclusion and dump
     * decisions, and the performTransformation step that transformWithLogging delegates to.
     */
    BCIEngineService bciEngine;

    /**
     * Null until setDeferredBCIHandler is called. While it is null, deferBCIForClass schedules
     * nothing.
     */
    private IDeferredClassBCIHandler deferredBCIHandler;

    private final ThreadLocal<Boolean> dumpCallStackInProgress;  // track thread-specific state when dumping a call stack
    private final ThreadLocal<Boolean> classRedefinitionInProgress;

    /**
     * Volatile because transform threads lazily re-read it from the engine and write it back. It
     * stays null until the engine has a provider, and every use checks for null first.
     */
    private volatile IBCIEngineInfoProvider infoProvider;

    /**
     * True only when this class was loaded by the bootstrap loader. In that case modifyByteCode
     * never takes the deferral-or-lock path.
     */
    private final boolean isUsingBootClassLoader;
    /**
     * Non-null only when determineAgentClassLoader's probe succeeds. When set, initial loads turn
     * its per-thread transform flag on for the span of transformWithLogging and of doTransform.
     */
    private final IAgentClassLoader agentClassLoader;
    private final NewClassImplementationTransformer classImplementationTransformer;
    private final AddClassAnnotationTransformer classAnnotationTransformer;
    private final MethodInvocationTrapTransformer methodInvocationTrapTransformer;
    private final IAgentEventDataHandler agentEventHandler;
    /**
     * One of the conditions that routes boot-loader loads in modifyByteCode to deferral or to the
     * agent loader's lock.
     */
    private final boolean isSpecialSynchronizationRequired;
    private final IAgentEnvironment agentEnvironment;
    private final IAgentDebugEventSenderBase debugEventSender;

    public ByteCodeTransformer(TransformationRuleEngine ruleEngine,
                               BCIEngineService bciEngine,
                               IAgentEventDataHandler agentEventHandler,
                               IAgentEnvironment agentEnvironment,
                               IAgentDebugEventSenderBase debugEventSender,
                               IAgentScheduledThreadPoolExecutor agentScheduler,
                               IJava9Util java9Util,
                               BootStrapClassLoaderProxy bootStrapClassLoaderProxy
    ) {
        isSpecialSynchronizationRequired = agentEnvironment.isDeadlockProneJVM();

        this.ruleEngine = ruleEngine;

        this.bciEngine = bciEngine;
        this.agentEventHandler = agentEventHandler;
        this.debugEventSender = debugEventSender;
        // getClassLoader returns null only for classes loaded by the bootstrap loader.
        isUsingBootClassLoader = getClass().getClassLoader() == null;

        // This property has no default, so it stays null when unset. className.equals(null) is
        // then always false and nothing is skipped.
        shouldSkipClassOnInitialLoad = SystemUtils.getProperty(SHOULD_SKIP_CLASS_FOR_TEST);

        dumpCallStackInProgress = new ThreadLocal<Boolean>();
        // initialValue makes get() return FALSE rather than null on a fresh thread. This lets
        // transformWithLogging unbox it directly.
        classRedefinitionInProgress = new ThreadLocal<Boolean>() {
            @Override
            protected Boolean initialValue() {
                return Boolean.FALSE;
            }
        };

        // May be null here. transform and doTransform retry the lookup on each call until it is
        // non-null.
        infoProvider = bciEngine.getInfoProvider();      // this may be null

        // Must be assigned before determineAgentClassLoader runs. When this class is
        // bootstrap-loaded, that method reads agentEnvironment, and a null field there would
        // throw.
        this.agentEnvironment = agentEnvironment;

        agentClassLoader = determineAgentClassLoader();

        // These three transformers are built once and reused for every class. They are applied in
        // sequence by applyCustomTransformations.
        classImplementationTransformer = new NewClassImplementationTransformer(ruleEngine, bciEngine,
                ASMConsumerFactory.getClassMetaDataManagerInstance(bciEngine, agentScheduler, java9Util,
                bootStrapClassLoaderProxy), agentEnvironment);

        classAnnotationTransformer = new AddClassAnnotationTransformer(ruleEngine);
        methodInvocationTrapTransformer = new MethodInvocationTrapTransformer(ruleEngine);
    }

    /**
     * Looks up the agent's loader only when this class is bootstrap-loaded. It keeps that loader
     * only if it implements IAgentClassLoader and accepts a true-then-false call of
     * setTransformOnCurrentThread. An AbstractMethodError means the loader's class lacks that
     * method. Any other Throwable is printed. Both failures return null, so every caller skips the
     * flag entirely.
     */
    private IAgentClassLoader determineAgentClassLoader() {
        IAgentClassLoader returnClassLoader = null;
        if (getClass().getClassLoader() == null) {
            ClassLoader agentClassLoader = agentEnvironment.getAgentClassLoader();
            if (agentClassLoader instanceof IAgentClassLoader) {
                returnClassLoader = (IAgentClassLoader)agentClassLoader;
                try {
                    // The probe pair ends with false, so the constructing thread is not left
                    // marked as transforming.
                    returnClassLoader.setTransformOnCurrentThread(true);
                    returnClassLoader.setTransformOnCurrentThread(false);
                }
                catch (AbstractMethodError ame) {
                    BCTLoggerUtil.println("AgentClassLoader does not support setTransformOnCurrentThread() method");
                    returnClassLoader = null;
                }
                catch (Throwable t) {
                    BCTLoggerUtil.printStackTrace(t);
                    returnClassLoader = null;
                }
            }
        }
        return returnClassLoader;
    }

    @Override
	public void setDeferredBCIHandler(IDeferredClassBCIHandler deferredBCIHandler) {
        this.deferredBCIHandler = deferredBCIHandler;
    }

    @Override
	public void addClassLoadListener(IClassLoadListener listener){
    	// The list is created lazily and duplicates are not filtered, so a listener added twice is
    	// called twice for each class.
    	if (classLoadListeners == null) {
    		classLoadListeners = new ArrayList<IClassLoadListener>();
    	}
    	classLoadListeners.add(listener);
    }

    public void notifyListeners(String className){
    	if (classLoadListeners != null) {
    		// Called in registration order from transformWithLogging, only for classes that passed
    		// every skip check. An exception thrown by a listener reaches transformWithLogging's
    		// catch, and that class is left untransformed.
    		for (IClassLoadListener classLoadListener : classLoadListeners)
    			classLoadListener.loadedClass(className);
    	}
    }

    private void sendSkippedTransformationEvent(String className) {
        // The event is built only when a transformation listener is registered, so the skip paths
        // cost little otherwise.
        if (debugEventSender.hasTransformationListener()) {
            debugEventSender.onEvent(new AgentDebugTransformationEvent("skip_transform", className, null, null));
        }
    }

    @Override
	public byte[] transform(ClassLoader loader,
                            String className,
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer) {

    	// Serves the standard four-argument ClassFileTransformer signature by passing a null
    	// module.
    	return transform(loader, className, classBeingRedefined, protectionDomain, classfileBuffer, null);
    }

    @Override
	public byte[] transform(ClassLoader loader,
                            String jvmSuppliedClassName,
                            Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain,
                            byte[] classfileBuffer,
                            Object module) {

        if (infoProvider == null) {
            infoProvider = bciEngine.getInfoProvider();     //  may still be null
        }
        // Counts only initial loads. A non-null classBeingRedefined means a retransform or
        // redefinition, not a new load.
        if ((infoProvider != null) && (classBeingRedefined == null)) {
            // Don't increment if this call is due to a requested retransform
            infoProvider.incrementNumClassesLoaded(1);
        }

        // Null tells the instrumentation runtime the class is unchanged. Because this check
        // follows the counting, loads are still counted while the transformer is disabled.
        if (ruleEngine.isTransformerDisabled()) {
            return null;
        }

        // The logger is set up per class name, and the finally flushes it on every path, including
        // when transformWithLogging throws.
        BCTLoggerUtil.provideLogger(jvmSuppliedClassName);
        try {
            return transformWithLogging(loader, jvmSuppliedClassName, classBeingRedefined, classfileBuffer, module);
        }
        finally {
            BCTLoggerUtil.flushLogger();
        }
    }

	/**
	 * Runs the skip checks in a fixed order: recursion guard, unresolvable name, test skip, agent
	 * loader, reflection delegate loader, then rule and loader exclusion. Each check returns null.
	 * Classes that pass are announced to listeners and passed to the engine. Any Throwable is
	 * logged and yields null, so nothing propagates to the JVM. The finally always clears the
	 * thread state and records bootstrap loads.
	 */
	private byte[] transformWithLogging( ClassLoader loader,
                            String jvmSuppliedClassName,
                            Class<?> classBeingRedefined,
                            byte[] classfileBuffer,
                            Object module) {

        String className = jvmSuppliedClassName;
        byte[] result = null;

        // When this thread has marked itself through setClassRedefinitionOnCurrentThread, a
        // redefinition call returns here. This happens before the marker or the agent loader flag
        // is touched, so the finally below does not run for it. Initial loads on the same thread
        // still proceed.
        if (classBeingRedefined != null && classRedefinitionInProgress.get()) {
            // Skip the redefinition this thread is performing with the instrumented version, to avoid recursion.
            BCTLoggerUtil.println( "Balking at " + className + " while it is being redefined by its instrumented version");
            return null;
        }

        // Only initial loads set the flag, and the finally clears it under the same condition, so
        // retransforms leave it untouched.
        if (agentClassLoader != null && classBeingRedefined == null) {
            agentClassLoader.setTransformOnCurrentThread(true);
        }
        try {
            // This marker lets us identify this call stack currently in progress outside of this method.
            ByteCodeTransformerHelper.transformingBytes.set(marker);

            // Return quickly, without logging, if we can't resolve the name.
            if (className == null) {
                // ClassReader reads the internal name from the constant pool. Malformed bytes
                // throw here, and the catch below logs with className still null.
                className = extractClassNameFromBytecode(classfileBuffer);
                if (className == null) {
                    return null;
                }
            }

            // The dump comes before the skip checks, so a class still gets its call stack logged
            // even when it is skipped afterwards.
            if ( bciEngine.shouldDumpCallStackOnLoad(className)) {
                dumpCallStackForClassLoad(className, loader);
            }

            // Only the initial load is skipped. A later retransform of the same class goes on to
            // transformation.
            if (className.equals(shouldSkipClassOnInitialLoad) && classBeingRedefined == null) {
                BCTLoggerUtil.println("Skipping BCI of class " + className + " on initial load");
                return null;
            }

            // Skip the agent's own classes unless their transformation is enabled.
            if (loader == AgentEntryPoint.getClassLoader() && !bciEngine.isAgentClassesTransformationEnabled()) {
                sendSkippedTransformationEvent(className);
                return null;
            }

            // if this is a sun.reflect.DelegatingClassLoader, exclude it from processing
            if (isSunReflectDelegateLoader(loader)) {
                sendSkippedTransformationEvent(className);
                return null;
            }

            // Clear any instrumentation previously recorded for this class
            InstrumentationTracker.clearInstrumentationForClass(className);

            if ( excludeProcessing(className, loader)) {
                // Excluded by the rules or by its class loader
                sendSkippedTransformationEvent(className);
                return null;

            }

            notifyListeners(className);
            // The engine receives this transformer along with the class. Its result, possibly
            // null, is returned after the finally runs. If it throws, result stays null.
            result =  bciEngine.performTransformation(this, loader, className,  classBeingRedefined, classfileBuffer,
            		module);

        } catch (Throwable e) {
            // Returning null after any Throwable lets the class load with its original bytes.
            sendSkippedTransformationEvent(className);
            BCTLoggerUtil.warn("Error in transforming class bytes with loader :" + loader + ", className :" + className);
            BCTLoggerUtil.printStackTrace(e);
        }
        finally {
            if (agentClassLoader != null && classBeingRedefined == null) {
                agentClassLoader.setTransformOnCurrentThread(false);
            }
            // remove() drops the thread-local entry, so ByteCodeTransformerHelper sees no marker
            // once the call ends.
            ByteCodeTransformerHelper.transformingBytes.remove();
            // Runs on every path, including the early returns. A bootstrap class that was skipped,
            // excluded or failed is therefore still recorded. It uses the original bytes, not
            // result.
            defineBootstrapClass(className, loader, classBeingRedefined, classfileBuffer);
        }
        return result;
    }

    /**
     * Acts only on initial loads by the bootstrap loader (loader null) with a known name and
     * non-null bytes. It feeds the bytes to the metadata manager, tells the bootstrap class
     * manager, and bumps the bootstrap load count. All Throwables are logged and swallowed, so
     * this call in transformWithLogging's finally never throws.
     */
    private void defineBootstrapClass(String className, ClassLoader loader,
                                      Class<?> classBeingRedefined, byte[] classBytes) {
        if ((className != null) && (loader == null) && (classBeingRedefined == null) && (classBytes != null)) {
            try {
                ClassMetaDataManager metaDataManager = (ClassMetaDataManager)bciEngine.getClassMetaDataManager();
                if (metaDataManager != null) {
                    metaDataManager.getClassMetaData(className, classBytes, loader);
                }
                bciEngine.getBootstrapClassManager().newBootstrapClassLoaded(className);

                if (infoProvider != null)
                    infoProvider.incrementNumberOfBootstrapClassLoads(1);
            }
            catch (Throwable t) {
                BCTLoggerUtil.warn("Error in transforming class bytes with loader :" + loader + ", className :" + className);
                BCTLoggerUtil.printStackTrace(t);
            }
        }
    }

    /**
     * Returns the internal slash-form name. The ClassReader constructor throws on bytes it cannot
     * parse, and transformWithLogging's catch handles that.
     */
    private String extractClassNameFromBytecode( byte[] classfileBuffer){
        ClassReader reader = new ClassReader(classfileBuffer);
        return reader.getClassName();
    }

    /**
     * Matches rules and produces new bytes. The order is: basic filters, then runtime filters when
     * runtime info exists, then inner-class attribute capture, identification filters, the
     * no-rules early return, modifyByteCode, the optional dump, and the counters. Returns null
     * when the class is left unchanged. TimeoutWaitingForLockException comes from the attribute
     * steps.
     */
    @Override
	public byte[] doTransform(ClassLoader loader,
                                            String className,
                                            Class<?> classBeingRedefined,
                                            byte[] classfileBuffer,
                                            Object module)  throws TimeoutWaitingForLockException {

        if (infoProvider == null) {
            infoProvider = bciEngine.getInfoProvider();     //  may still be null
        }

        boolean tracingEnabledForCurrentClass = false;
        // The tracing thread-local is set only here and is reset in the finally only when this
        // call set it.
        if ((infoProvider != null) && (infoProvider.isTracingEnabledFor(className))) {
            BCTLoggerUtil.traceEnabledForCurrentClass.set(Boolean.TRUE);
            tracingEnabledForCurrentClass = true;
        }

        // Same flag handling as transformWithLogging, so a class transformed through this path
        // alone still gets the flag set and cleared.
        if (agentClassLoader != null && classBeingRedefined == null) {
            agentClassLoader.setTransformOnCurrentThread(true);
        }
        try {
            if (tracingEnabledForCurrentClass) {
                BCTLoggerUtil.println(String.format("Class %s is being %s", className,
                        classBeingRedefined == null ? "transformed" : "retransformed"));
            }

            BasicClassInfo basicClassInfo = new BasicClassInfo(loader, className, module);
            AClassTransformationRule[] matchedRules = ruleEngine.checkBasicClassFilters(basicClassInfo);

            RuntimeClassInfo runtimeClassInfo = null;

            // A retransform builds runtime info from the loaded Class object. An initial load
            // builds it from name, bytes and loader, but only when look-ahead is enabled for the
            // class. Otherwise it stays null, and only the basic filters decide. For example, a
            // first load of com/foo/Bar with look-ahead off skips checkRuntimeClassFilters
            // entirely.
            if (classBeingRedefined != null) {
                runtimeClassInfo = new RuntimeClassInfo(classBeingRedefined,
                                                        bciEngine.isClassLookAheadEnabledForClass(className),
                                                        classfileBuffer,
                                                        bciEngine.isSafeToCallHasAnnotation(classBeingRedefined),
                                                        bciEngine.getClassMetaDataManager());
            }
            else if (bciEngine.isClassLookAheadEnabledForClass(className)) {
                runtimeClassInfo = new RuntimeClassInfo(className, classfileBuffer, loader, bciEngine.getClassMetaDataManager());
            }

            if (runtimeClassInfo != null) {
                // The runtime filters receive the basic matches, and their result replaces
                // matchedRules for everything that follows.
                matchedRules = ruleEngine.checkRuntimeClassFilters(basicClassInfo, runtimeClassInfo, matchedRules);

                if (tracingEnabledForCurrentClass) {
                    BCTLoggerUtil.println("The following TransformationRule returned from ruleEngine.checkRuntimeClassFilters():");
                    for (AClassTransformationRule nextRule : matchedRules) {
                        BCTLoggerUtil.println(String.format("    %s", nextRule));
                    }
                }
            }

            // Runs before the early return, so inner-class attributes are captured on initial load
            // even when no rule matches the class.
            extractClassAttributesIfRequired(basicClassInfo, runtimeClassInfo, classfileBuffer);
            ClassIdentificationRule[] matchedIdentificationRules = ruleEngine.checkBasicClassIdentificationFilters(basicClassInfo);

            if (tracingEnabledForCurrentClass) {
                BCTLoggerUtil.println("The following ClassIdentificationRule returned from ruleEngine.checkBasicClassIdentificationFilters():");
                for (ClassIdentificationRule nextRule : matchedIdentificationRules) {
                    BCTLoggerUtil.println(String.format("    %s", nextRule));
                }
            }
            // Nothing to do for a newly loaded class without transformation or identification rules.
            if (matchedRules.length <= 0 &&
                    matchedIdentificationRules.length <= 0 &&
                    classBeingRedefined == null) {
                return null;
            }

            byte[] bytes = modifyByteCode(classfileBuffer, basicClassInfo, runtimeClassInfo,
                    matchedRules, matchedIdentificationRules, tracingEnabledForCurrentClass);

            if (tracingEnabledForCurrentClass) {
                BCTLoggerUtil.println(String.format("Instrumentation %s performed on class %s",
                        bytes != null ? "was" : "was not",
                        className));
            }

            // Files are dumped only for classes that were actually modified. A null result writes
            // nothing.
            if (!StringOperations.isEmpty(modifiedClassesDumpPath)) {
                if (bytes != null) {
                    // Dump the original and modified class files when a dump directory is configured.
                    writeModifiedClassToDisk(bytes, basicClassInfo, runtimeClassInfo, classfileBuffer);
                }
            }

            if ( (bytes != null) && (infoProvider != null)) {
                infoProvider.incrementNumClassesTransformed(1);

                // A retransform has a runtime class, so it increments both the transformed and the
                // retransformed counters.
                if ((runtimeClassInfo != null) && (runtimeClassInfo.getRunTimeClass() != null)) {
                    infoProvider.incrementNumClassesRetransformed(1);
                }

            }

            return bytes;
        } finally {
            if (agentClassLoader != null && classBeingRedefined == null) {
                agentClassLoader.setTransformOnCurrentThread(false);
            }
            if (tracingEnabledForCurrentClass) {
                BCTLoggerUtil.traceEnabledForCurrentClass.set(Boolean.FALSE);
            }
        }
    }

    /**
     * Creates the configured directory with mkdirs if missing. A path that exists as a regular
     * file fails isDirectory and only logs a warning.
     */
    private void writeModifiedClassToDisk(byte[] bytes, BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo,
                                          byte[] originalBytes) {
        File baseDir = new File(modifiedClassesDumpPath);
        if (!baseDir.exists()) {
            if (!baseDir.mkdirs()) {
            	BCTLoggerUtil.warn("Cannot create directory specified by "
                        + APPDYNAMICS_BCIENGINE_WRITE2DISK_PROPERTY + "[" + modifiedClassesDumpPath + "]");
                return;
            }
        }
        if (baseDir.isDirectory()) {
            writeModifiedClassToDir(baseDir, bytes, basicClassInfo, runtimeClassInfo, originalBytes);
        } else {
        	BCTLoggerUtil.warn("Path specified by " + APPDYNAMICS_BCIENGINE_WRITE2DISK_PROPERTY
                    + " property [" + modifiedClassesDumpPath + "] is not a directory.");
        }
    }

    /**
     * Both subdirectories are created before any file is written. If either cannot be created,
     * neither file is written.
     */
    private void writeModifiedClassToDir( File baseDir, byte[] bytes, BasicClassInfo basicClassInfo,
                                          RuntimeClassInfo runtimeClassInfo, byte[] originalBytes) {
        File beforeDir = new File(baseDir, CLASS_WRITE_BEFORE_SUBDIR);
        File afterDir = new File(baseDir, CLASS_WRITE_AFTER_SUBDIR);

        if (!beforeDir.exists()) {
            if (!beforeDir.mkdirs()) {
                BCTLoggerUtil.warn("Cannot create modified class file directory " + beforeDir.getAbsolutePath());
                return;
            }
        }

        if (!afterDir.exists()) {
            if (!afterDir.mkdirs()) {
            	BCTLoggerUtil.warn("Cannot create modified class file directory " + afterDir.getAbsolutePath());
                return;
            }
        }

        // The before directory always receives the bytes the JVM supplied, and the after directory
        // receives the transformed bytes.
        writeBytesToDisk(beforeDir, originalBytes, basicClassInfo, runtimeClassInfo);
        writeBytesToDisk(afterDir, bytes, basicClassInfo, runtimeClassInfo);
    }

    /**
     * Mirrors the package path under dir. For example, com/foo/Bar$Inner in dir D becomes
     * D/com/foo/Bar$Inner.class.
     */
    private void writeBytesToDisk(File dir, byte[] bytes, BasicClassInfo basicClassInfo,
                                          RuntimeClassInfo runtimeClassInfo) {
        String classNameWithPkg = basicClassInfo.getClassName();

        // Replacing dots makes dotted and slash-form names produce the same directory layout.
        classNameWithPkg = classNameWithPkg.replace('.', '/');

        String packageName;
        String className;

        int lastSlashAt = classNameWithPkg.lastIndexOf('/');

        if (lastSlashAt != -1) {
            packageName = classNameWithPkg.substring(0, lastSlashAt);
            className = classNameWithPkg.substring(lastSlashAt+1);
        } else {
            // A class with no package gives an empty packageName, so the file lands directly under
            // dir.
            packageName = "";
            className = classNameWithPkg;
        }

        File classDir = new File(dir.getAbsolutePath() + File.separator + packageName);

        if (!classDir.exists()) {
            if (!classDir.mkdirs()) {
            	BCTLoggerUtil.warn("Cannot create directory [" + classDir.getAbsolutePath() + "]");
                return;
            }
        }

        File file = new File(classDir.getAbsolutePath() + File.separator + className + ".class");
        // An existing file is renamed to a numbered backup, for example Bar.class.3. If the rename
        // fails and the file remains, it is deleted so the new bytes take its place.
        if (file.exists()) {
            if (!file.renameTo(new File(file.getAbsolutePath() + "." + fileOverwriteCount.incrementAndGet()))) {
            	BCTLoggerUtil.warn("Could not rename file: [" + file.getAbsolutePath() + "]");
            }
            if (file.exists()) {
                file.delete();
            }
        }

        try {
            // Failures from open or write are logged and swallowed. Success is also reported
            // through warn.
            FileOutputStream outStream = new FileOutputStream(file);
            outStream.write(bytes);
            outStream.close();

            BCTLoggerUtil.warn("File written [" + file.getAbsolutePath() + "]");

        } catch (IOException e) {
        	BCTLoggerUtil.warn("Cannot create file [" + file.getAbsolutePath() + "] " + e.getMessage());
        }
    }

    /**
     * Matches the exact class name only, so subclasses or loaders with other names are not
     * excluded. A null loader, meaning the bootstrap loader, is never matched.
     */
    private boolean isSunReflectDelegateLoader(ClassLoader loader) {
        return (loader != null  &&
                loader.getClass().getName().equals("sun.reflect.DelegatingClassLoader"));
    }

    /**
     * Applies the matched rules to the class bytes, deferring or abandoning BCI where it could
     * deadlock on the boot class loader.
     */
    @SuppressWarnings("unused")
	private byte[] modifyByteCode(byte[] oldByteCode, BasicClassInfo basicClassInfo,
                                  RuntimeClassInfo runtimeClassInfo, AClassTransformationRule[] matchedRules,
                                  ClassIdentificationRule[] matchedIdentificationRules,
                                  boolean tracingEnabledForClass) throws TimeoutWaitingForLockException {
        // Stays null unless modifyByteCodeLocked runs and returns new bytes, so deferral,
        // abandonment and caught exceptions all return null.
        byte[] returnObject = null;

        ClassLoader myClassLoader = this.getClass().getClassLoader();
        // Runs before the try, so its TimeoutWaitingForLockException propagates to the caller. It
        // also runs even when the class is then deferred.
        Collection<ClassAttribute>  missingAttributes = ensureRetransformClassAttributesPresent(basicClassInfo, runtimeClassInfo, oldByteCode);
        try {
            // The risky path needs all six conditions: this class is not bootstrap-loaded, the JVM
            // is deadlock-prone, the agent was attached remotely, this class's loader is an
            // IAgentClassLoader, the target is being loaded by the bootstrap loader, and the call
            // is not a retransform. If any one of them is false, the plain path below is taken.
            if (!isUsingBootClassLoader && isSpecialSynchronizationRequired &&
                      agentEnvironment.isRemoteAttached() &&
                      (myClassLoader instanceof IAgentClassLoader) &&
                      basicClassInfo.getLoader() == null &&
                      (runtimeClassInfo == null || runtimeClassInfo.getRunTimeClass() == null)) {

                // Initial load by the boot class loader: BCI may result in a deadlock.
                if ((AgentEntryPoint.reTransformSupported || AgentEntryPoint.reDefinitionSupported) &&
                         SHOULD_DEFER_RISKY_BCI && !RuntimeExcludeManager.looksLikeLambdaClassName(basicClassInfo.getClassName())) {
                    // Schedule the BCI to be done asynchronously.
                    deferBCIForClass(basicClassInfo, oldByteCode);
                    if (tracingEnabledForClass) {
                        BCTLoggerUtil.println(String.format("BCI deferred for class %s", basicClassInfo.getClassName()));
                    }
                    // Deferral also requires retransform or redefinition support, the deferral
                    // property, and a name that does not look like a lambda class. Returning null
                    // lets the class load unmodified for now.
                    return null;
                }

                IAgentClassLoader agentClassLoader = (IAgentClassLoader)myClassLoader;
                // Transformation runs only if tryToLock reports success, and the lock is released
                // in the finally even when modifyByteCodeLocked throws. Otherwise the class is
                // abandoned and null is returned.
                if (agentClassLoader.tryToLock()) {
                    try {
                        returnObject = modifyByteCodeLocked(oldByteCode, basicClassInfo, runtimeClassInfo,
                                matchedRules, matchedIdentificationRules, missingAttributes, tracingEnabledForClass);
                    }
                    finally {
                        agentClassLoader.releaseLock();
                    }
                }
                else {
                    // The lock is not available; abandon the BCI for this class rather than
                    // risk a deadlock.
                    BCTLoggerUtil.warn("Unable to instrument class " + basicClassInfo.getClassName() +
                            " because of potential ClassLoader deadlock condition");
                    abandonBCI(basicClassInfo, oldByteCode);
                }
            }
            else {
                // No deadlock risk here, so transform without locking.
                returnObject = modifyByteCodeLocked(oldByteCode, basicClassInfo, runtimeClassInfo,
                        matchedRules, matchedIdentificationRules, missingAttributes, tracingEnabledForClass);
            }

        }
        catch (RuntimeException e) {
            // A RuntimeException is logged and null returned, so the class loads unmodified.
            // Errors and the checked TimeoutWaitingForLockException are not caught here.
            BCTLoggerUtil.printlnWithPrefix(e.toString(), ADLevel.WARN);
            BCTLoggerUtil.printStackTrace(e);
            BCTLoggerUtil.printlnWithPrefix(String.format("Unable to apply instrumentation to class %s", basicClassInfo.getClassName()),
                                ADLevel.WARN);
        }

        return returnObject;
    }

    /**
     * Returns the transformed bytes, or null when nothing changed or when verification rejected
     * the change.
     */
    private byte[] modifyByteCodeLocked(byte[] oldByteCode, BasicClassInfo basicClassInfo,
                                        RuntimeClassInfo runtimeClassInfo, AClassTransformationRule[] matchedRules,
                                        ClassIdentificationRule[] matchedIdentificationRules,
                                        Collection<ClassAttribute>  missingAttributes,
                                        boolean tracingEnabledForClass) {
        byte[] returnObject;      // null if abandoned or unmodified

        // The class file major version decides both frame handling and whether enclosing-method
        // attributes are required.
        int classVersion = getVersionFromClassBytes(oldByteCode); // the class file version of this class
        if (tracingEnabledForClass) {
            BCTLoggerUtil.println(String.format("Class version for class %s is %d", basicClassInfo.getClassName(),
                    classVersion));
        }

        // For example, version 52 always needs frames. Version 50 needs them unless the engine
        // reports that the JVM ignores frames. Version 49 never does.
        boolean stackFramesRequired =
                classVersion >= 51 ||
                        (classVersion >= MINIMUM_CLASS_VERSION_REQUIRING_STACK_FRAMES &&
                                !bciEngine.isStackFramesIgnoredByJVM(JavaVersionUtil.isJava7(),
                                        ManagementFactory.getRuntimeMXBean()));

        boolean enclosingMethodAttributeRequired =
                classVersion >= MINIMUM_CLASS_VERSION_REQUIRING_ENCLOSING_METHOD;

        // With frames required, ASM expands existing frames on read and recomputes all frames on
        // write. Otherwise it drops frames on read and recomputes only max stack and locals.
        int classReaderFlags = stackFramesRequired ? ClassReader.EXPAND_FRAMES : ClassReader.SKIP_FRAMES;

        int classWriterFlags = stackFramesRequired ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS;

        ClassReader classReader = new ClassReader(oldByteCode);

        // Passing the reader to the writer follows the ASM constructor that copies the constant
        // pool and unchanged method bodies from the original class.
        ClassWriter classWriter = new BCIEngineClassWriter(
                classReader,
                classWriterFlags,
                basicClassInfo.getLoader(),
                basicClassInfo.getClassName(), oldByteCode, stackFramesRequired);

        // See if we need to wire in the class corruptor for this class.  This will only be true
        // if we are testing BCI on a specific class.
        ClassVisitor delegateTo = classWriter;
        // When a ClassCorruptor is used it sits between the ClassTransformer and the writer, so it
        // sees the transformed class events before they are written.
        if(ClassCorruptor.shouldClassBeCorrupted(basicClassInfo.getClassName())) {
        	delegateTo = new ClassCorruptor(basicClassInfo.getClassName(), classWriter);
        }

		// Only TransformationRule instances go to ClassTransformer. Other AClassTransformationRule
		// kinds reach only applyCustomTransformations, which receives the full matchedRules array.
		List<TransformationRule> interceptorRules = new ArrayList<TransformationRule>();
		for (AClassTransformationRule nextRule : matchedRules) {
			if (nextRule instanceof TransformationRule) {
				interceptorRules.add((TransformationRule)nextRule);
			}
		}

        /*
         *  Note that extractClassAttributesIfRequired() has already been called by doTransform()
         */
		// Create the class transformer with all the rules we have for this particular class. We will
        // create a new relationship for each class being transformed.
        ClassTransformer classTransformer = new ClassTransformer(
                                                    delegateTo,
                                                    ruleEngine,
                                                    basicClassInfo,
                                                    runtimeClassInfo,
                                                    interceptorRules.toArray(new TransformationRule[interceptorRules.size()]),
                                                    matchedIdentificationRules,
                                                    stackFramesRequired,
                                                    enclosingMethodAttributeRequired,
                                                    missingAttributes,
                                                    tracingEnabledForClass, bciEngine.isEnableUnreachableThrowTest());

        // accept drives the parse events through the ClassTransformer chain into the writer.
        classReader.accept( classTransformer, classReaderFlags );

        boolean classModified = classTransformer.isClassModified();
        if (tracingEnabledForClass) {
            BCTLoggerUtil.println(String.format("Class %s %s modified", basicClassInfo.getClassName(),
                    classModified ? "was" : "was not"));
        }

        byte[] newByteCode = null;
        if (classModified) {
            // The writer's output is taken only when ClassTransformer reports a change. Otherwise
            // it is discarded, and the custom transformations start from the original bytes.
            newByteCode = classWriter.toByteArray();

            // Correct any methods containing unreachable throws and re-write the newByteCode variable
            Set<MethodContainingUnreachableInstructions> setOfUnreachableThrows = classTransformer.getSetOfUnreachableThrowMethods();
            if ( (setOfUnreachableThrows != null) && (setOfUnreachableThrows.size() > 0 ) ) {
                // Rewrites only the methods ClassTransformer flagged, producing a replacement byte
                // array.
                UnreachableInstructionCorrector unreachableInstructionCorrector = new UnreachableInstructionCorrector(newByteCode, setOfUnreachableThrows, basicClassInfo.getLoader());
                newByteCode = unreachableInstructionCorrector.correctClass();
            }
        }

        // These transformations work on the newByteCode if it has been previously modified, or
        // on the oldByteCode if no modification has been previously done
        byte[] newerByteCode = applyCustomTransformations(newByteCode != null ? newByteCode : oldByteCode,
                                 basicClassInfo, runtimeClassInfo,
                                 classTransformer.getModifiedMethods(),
                                 matchedRules, classWriterFlags, tracingEnabledForClass);
        // Non-null means at least one custom transformation changed the bytes. This marks the
        // class modified even when ClassTransformer changed nothing.
        if (newerByteCode != null) {
            classModified = true;
            newByteCode = newerByteCode;
        }

        if (classModified) {
            // Verify the modified class; discard it if it fails in a way the original class does not.
            if (SHOULD_PREVERIFY_CLASS && !bciEngine.isDisableClassVerification()) {
                try {
                    // The modified bytes are checked with instruction-number testing on. The
                    // original bytes are re-checked with it off, and only after a failure.
                    verifyClassBytes(newByteCode, basicClassInfo.getLoader(), classTransformer.getModifiedMethods(), true);
                } catch (Throwable t) {
                    BCTLoggerUtil.println("Exception: " + t.toString() + " caught during validation of modified class " + basicClassInfo.getClassName());

                    // There is a significant cost to doing this check - so we only do it on errors
                    boolean sameErrorInOriginalClass = false;
                    try {
                        verifyClassBytes(oldByteCode, basicClassInfo.getLoader(), classTransformer.getModifiedMethods(), false);
                    }
                    catch (Throwable t1) {
                        // If the original verifies cleanly, no t1 exists and
                        // sameErrorInOriginalClass stays false, so the modified bytes are
                        // discarded.
                        if (isSameError(t, t1)) {
                            sameErrorInOriginalClass = true;
                        }
                    }

                    if (!sameErrorInOriginalClass) {
                        BCTLoggerUtil.println("This exception did not exist in original class bytes.");
                        BCTLoggerUtil.printStackTrace(t);
                        sendClassValidationFailureEventToController(basicClassInfo, t);
                        writeClassFilesToLogDirectory(basicClassInfo, runtimeClassInfo, oldByteCode, newByteCode);
                        // Discarding yields null, so the class loads with its original bytes. A
                        // copy of both versions is kept under the log directory.
                        newByteCode = null;
                        if (infoProvider != null) {
                            infoProvider.incrementNumValidationFailures(1);
                        }
                    }
                }
            }

            returnObject = newByteCode;
            if ((returnObject != null) && (infoProvider != null)) {
                // Counted only for bytes that survived verification, from the ClassTransformer's
                // ModifiedMethods.
                infoProvider.incrementNumMethodsTransformed(classTransformer.getModifiedMethods().getNumModifiedMethods() );
                if (infoProvider.isDetailCollection()) {
                    infoProvider.defineModifiedClassAndMethods(basicClassInfo.getClassName(), classTransformer.getModifiedMethods());
                }
            }
        }
        else {
            returnObject = null;
        }
        return returnObject;
    }

    /**
     * Apply transformations which don't need access to MethodVisitor: new interface
     * implementations, added class annotations and method invocation traps.
     *
     * @param oldByteCode
     * @param basicClassInfo
     * @param runtimeClassInfo
     * @param modifiedMethods
     * @param matchedRules
     * @param classWriterFlags
     * @return null if no modification was done or else new array
     */
    private byte[] applyCustomTransformations(byte[] oldByteCode, BasicClassInfo basicClassInfo,
                                       RuntimeClassInfo runtimeClassInfo, ModifiedMethods modifiedMethods,
                                       AClassTransformationRule[] matchedRules,
                                       int classWriterFlags, boolean tracingEnabledForClass) {
        // Each step receives the latest bytes, and a null step result keeps the previous ones. If
        // only the annotation step changes the class, the trap step sees the annotated bytes and
        // that array is returned.
        byte[] currentBytes = oldByteCode;

        byte[] newByteCode = doNewInterfaceImplementationTransformation(currentBytes,
                                    basicClassInfo, runtimeClassInfo, matchedRules, classWriterFlags, tracingEnabledForClass);
        if (newByteCode != null) {
            currentBytes = newByteCode;
        }

        newByteCode = doAddClassAnnotationTransformation(currentBytes,
                                        basicClassInfo, runtimeClassInfo, matchedRules, tracingEnabledForClass);
        if (newByteCode != null) {
            currentBytes = newByteCode;
        }

        newByteCode = doMethodInvocationTrapTransformation(currentBytes, basicClassInfo,
                                        runtimeClassInfo, modifiedMethods, matchedRules, tracingEnabledForClass);
        if (newByteCode != null) {
            currentBytes = newByteCode;
        }

        // Reference comparison: when all three steps return null, currentBytes is still the input
        // array and null signals no change.
        return currentBytes == oldByteCode ? null : currentBytes;
    }

    /**
     * Verify class bytes with the BCI engine class verifier.
     *
     * @param classBytes
     * @param classLoader
     * @throws AnalyzerException
     */
    private final void verifyClassBytes(byte[] classBytes, ClassLoader classLoader, ModifiedMethods modifiedMethods,
                                        boolean testInsnNumbers) throws AnalyzerException {
        // The class loader is passed to the verifier, presumably so it can resolve the types the
        // class refers to.
        BCIEngineClassVerifier verifier = new BCIEngineClassVerifier(classBytes, classLoader);
        verifier.verifyClass(modifiedMethods,testInsnNumbers);
    }

    /**
     * Determine whether two exceptions are of the same type and have the same message,
     * ignoring instruction positions.
     *
     * @param t1
     * @param t2
     * @return
     */
    private final boolean isSameError(Throwable t1, Throwable t2) {
        boolean bReturn=false;

        // The verifier prefixes messages with the failing instruction index, which can differ
        // between the original and modified bytes. Splitting on that prefix compares only the
        // rest. For example, "...Error at instruction 12: Expected I" and "...Error at instruction
        // 9: Expected I" split into equal parts and count as the same error. Different exception
        // classes never match.
        if (t1.getClass() == t2.getClass()) {
            String re = "Error at instruction \\d+:";
            String msg1[] = t1.toString().split(re);
            String msg2[] = t2.toString().split(re);
            if (msg1.length == msg2.length) {
                bReturn = true;
                for (int i = 0; i < msg1.length; i++) {
                    if (msg1[i].equals(msg2[i]) == false) {
                        bReturn = false;
                        break;
                    }
                }
            }
        }

        return bReturn;
    }

    /**
     * Quickly determines, from the rule engine's exclusions or the class loader, whether BCI
     * should be skipped for this class.
     * @param className : the class name being transformed
     * @param loader: the classloader that is loading this class
     * @return true if this class should be excluded from BCI processing
     */
    private boolean excludeProcessing(String className, ClassLoader loader) {
    	// Either the rule engine's exclusion or a loader-wide exclusion is enough to skip the
    	// class.
    	return ruleEngine.excludeFromProcessing(className, loader)
          ||  bciEngine.shouldClassesFromClassLoaderBeExcluded(loader);
    }

    private void abandonBCI(BasicClassInfo basicClassInfo, byte[] classBytes) {
        bciEngine.getAbandonedClassBCIManager().abandonClass(basicClassInfo, classBytes);
    }


    private void sendClassValidationFailureEventToController(BasicClassInfo basicClassInfo, Throwable t) {
        // The first two arguments are passed as null, and only the message describes the failure.
        agentEventHandler.onErrorAgentEvent(null, null, "Unable to BCI class " + basicClassInfo.getClassName() +
                " because post-BCI class validation failure: " + t.toString());
    }

    private static int getVersionFromClassBytes(byte[] classBytes) {
        // In the class file layout, bytes 0 to 3 are the magic number, 4 to 5 the minor version
        // and 6 to 7 the major version, so bytes 0x00 and 0x34 here give 52. The array must hold
        // at least eight bytes.
        int versionNum = ((classBytes[6] << 8) | (classBytes[7]));
        return versionNum;
    }

    private void writeClassFilesToLogDirectory(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo,
                                               byte[] oldByteCode, byte[] newByteCode) {
        String logDirectory = agentEnvironment.getDefaultLogDirectory();
        File logDirectoryFile = new File(logDirectory);
        if (!logDirectoryFile.exists()) {
            BCTLoggerUtil.printlnWithPrefix("Unable to write verify failure class file because " + logDirectory + " is missing",
                    ADLevel.WARN);
        }
        // Writes only when the default log directory already exists as a directory. Otherwise it
        // only logs.
        if (logDirectoryFile.isDirectory()) {
            File verifyFailureDirectory = new File(logDirectoryFile, "verifyFailure");
            // A single-level mkdir is enough because its parent was just confirmed to be a
            // directory.
            if (!verifyFailureDirectory.exists() && (verifyFailureDirectory.mkdir() == false)) {
                BCTLoggerUtil.printlnWithPrefix("Unable to write verify failure class file because directory " +
                       verifyFailureDirectory.getAbsolutePath() + " cannot be created", ADLevel.WARN);
                return;
            }
            // Reuses the dump layout, so failures land in verifyFailure/before and
            // verifyFailure/after under the log directory.
            writeModifiedClassToDir(verifyFailureDirectory, newByteCode, basicClassInfo, runtimeClassInfo, oldByteCode);
       }
        else {
            BCTLoggerUtil.printlnWithPrefix("Unable to write verify failure class file because " + logDirectory + " is not a directory",
                    ADLevel.WARN);
        }
    }

    private void deferBCIForClass(BasicClassInfo basicClassInfo, byte[] classBytes) {
        if (deferredBCIHandler != null){
            // The handler receives the dotted name, so com/foo/Bar is scheduled as com.foo.Bar. A
            // true return means it was scheduled.
            if (deferredBCIHandler.scheduleForRetransform(basicClassInfo.getClassName().replace('/', '.'), classBytes, basicClassInfo.getLoader())){
                BCTLoggerUtil.println( " BCI for class " + basicClassInfo.getClassName() + " has been deferred because of potential deadlock");
            }
            else {
                BCTLoggerUtil.warn("BCI for class " + basicClassInfo.getClassName() +
                        " could not be BCI'd because of potential deadlocks, and cannot be deferred");
                // When scheduling is refused, the class is abandoned and counted, and
                // modifyByteCode still returns null.
                abandonBCI(basicClassInfo, classBytes);
                if (infoProvider != null) {
                    infoProvider.incrementAbandonedBCICount(1);
                }
            }
        }
        return;
    }

    private void extractClassAttributesIfRequired(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo, byte[] classBytes)
                throws TimeoutWaitingForLockException {
        // Only initial loads capture attributes here. Retransforms check them through
        // ensureRetransformClassAttributesPresent instead.
        if ((runtimeClassInfo == null || runtimeClassInfo.getRunTimeClass() == null) &&
            shouldTestClassAttributes(basicClassInfo, runtimeClassInfo, classBytes)) {

            ClassAttributeManager cam = ClassAttributeManager.getInstance();
            cam.extractAndSaveAttributes(basicClassInfo.getClassName(), basicClassInfo.getLoader(), classBytes);
        }
    }

    static boolean shouldTestClassAttributes(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo,
                                                     byte[] classBytes) {
        // Needs a class version of at least 50 and an inner-class name. runtimeClassInfo is not
        // consulted.
        int classVersion = getVersionFromClassBytes(classBytes);
        return (classVersion >= MINIMUM_CLASS_VERSION_REQUIRING_ENCLOSING_METHOD) &&
                            isInnerClass(basicClassInfo.getClassName());
    }

    public static final boolean isInnerClass(String className) {
        // Only the last slash-separated segment is checked. com/foo/Outer$1 is inner, while
        // com/a$b/Plain is not.
        String classNameQualifiers[] = className.split("/");
        return classNameQualifiers[classNameQualifiers.length - 1].contains("$");
    }

    /**
     * When an inner class is being retransformed, checks that all its class attributes
     * were captured, capturing any missing ones from the class bytes.
     *
     * @param basicClassInfo
     * @param runtimeClassInfo
     * @param classBytes
     * @return the class attributes that were missing prior to this capture attempt (null if none)
     * @throws TimeoutWaitingForLockException when thread is interrupted while waiting for lock
     */
    private Collection<ClassAttribute> ensureRetransformClassAttributesPresent(BasicClassInfo basicClassInfo,
                                                                               RuntimeClassInfo runtimeClassInfo, byte[] classBytes)
                                                                            throws TimeoutWaitingForLockException {
        Collection<ClassAttribute>  returnObject = null;

        // Applies only to retransforms of inner classes. The returned missing attributes are
        // passed into ClassTransformer by modifyByteCode.
        if (runtimeClassInfo != null && runtimeClassInfo.getRunTimeClass() != null &&
            shouldTestClassAttributes(basicClassInfo, runtimeClassInfo, classBytes)) {
            returnObject = ClassAttributeManager.getInstance().verifyAllClassAttributesExist(basicClassInfo.getClassName(),
                                basicClassInfo.getLoader(), classBytes, null);
        }
        return returnObject;
    }

    private byte[] doNewInterfaceImplementationTransformation(byte[] oldByteCode, BasicClassInfo basicClassInfo,
                                                              RuntimeClassInfo runtimeClassInfo,
                                                              AClassTransformationRule[] matchedRules,
                                                              int classWriterFlags, boolean tracingEnabledForClass) {
        byte[] result = null;
        if (SHOULD_IMPLEMENT_NEW_INTERFACES) {
            try {
                // An exception is logged and the result stays null, so the chain in
                // applyCustomTransformations continues from the previous bytes.
                result = classImplementationTransformer.transform(matchedRules, runtimeClassInfo, basicClassInfo,
                                                                  oldByteCode, classWriterFlags);

            }
            catch (Exception e) {
                BCTLoggerUtil.println("Exception " + e.toString() + " caught while attempt to add implemented interfaces for class " +
                                        basicClassInfo.getClassName());
                BCTLoggerUtil.printStackTrace(e);
            }
        }
        if (tracingEnabledForClass) {
            BCTLoggerUtil.println(String.format("Class %s %s modified to implement new interfaces",
                    basicClassInfo.getClassName(),
                    result != null ? "was" : "was not"));
        }

        return result;
    }

    private byte[] doAddClassAnnotationTransformation(byte[] oldByteCode,
                                                      BasicClassInfo basicClassInfo,
                                                      RuntimeClassInfo runtimeClassInfo,
                                                      AClassTransformationRule[] matchedRules,
                                                      boolean tracingEnabledForClass) {
       byte[] result = null;
        try {
            // As with the interface step, a thrown exception leaves the bytes from the earlier
            // steps in place.
            result = classAnnotationTransformer.transform(matchedRules, runtimeClassInfo, basicClassInfo, oldByteCode);

        }
        catch (Exception e) {
            BCTLoggerUtil.println("Exception " + e.toString() + " caught while attempt to add annotation for class " +
                                    basicClassInfo.getClassName());
            BCTLoggerUtil.printStackTrace(e);
        }
        if (tracingEnabledForClass) {
            BCTLoggerUtil.println(String.format("Class %s %s modified by adding new annotation",
                    basicClassInfo.getClassName(),
                    result != null ? "was" : "was not"));
        }
        return result;
    }

    private byte[] doMethodInvocationTrapTransformation(byte[] oldByteCode, BasicClassInfo basicClassInfo,
                                                        RuntimeClassInfo runtimeClassInfo,
                                                        ModifiedMethods modifiedMethods,
                                                        AClassTransformationRule[] matchedRules,
                                                        boolean tracingEnabledForClass) {
       byte[] result = null;
        try {
            // Receives the ModifiedMethods that ClassTransformer recorded, along with bytes that
            // already include any interface and annotation changes.
            result = methodInvocationTrapTransformer.transform(modifiedMethods, matchedRules,
                                              runtimeClassInfo, basicClassInfo, oldByteCode);
        }
        catch (Exception e) {
            BCTLoggerUtil.println("Exception " + e.toString() + " caught while attempt to add annotation for class " +
                                    basicClassInfo.getClassName());
            BCTLoggerUtil.printStackTrace(e);
        }
        if (tracingEnabledForClass) {
            BCTLoggerUtil.println(String.format("Class %s %s modified by MethodInvocationTrapTransformation",
                    basicClassInfo.getClassName(),
                    result != null ? "was" : "was not"));
        }
        return result;
    }

    private void dumpCallStackForClassLoad(String className, ClassLoader loader) {
        // The thread-local guard means a class load triggered on this thread while the dump is
        // being built does not start a second dump. The finally clears the guard even if building
        // or logging throws.
        Boolean dumpInProgress = dumpCallStackInProgress.get();
        if (dumpInProgress == null || dumpInProgress.booleanValue() == false) {
            dumpCallStackInProgress.set(Boolean.TRUE);
            try {
                StackTraceElement[] trace = Thread.currentThread().getStackTrace();
                StringBuilder sb = new StringBuilder(
                        String.format("Class %s being loaded by %s.  Call stack follows:",
                                className,
                                loader != null ? loader : "bootstrap"));
                for (StackTraceElement nextTraceElement : trace) {
                    sb.append("\n   ").append(nextTraceElement.toString());
                }
                BCTLoggerUtil.println(sb.toString());
            }
            finally {
                dumpCallStackInProgress.set(Boolean.FALSE);
            }
        }
    }

    @Override
	public void notifyTransformationTimeout(String className, ClassLoader classLoader,
                                            Class<?> classBeingRedefined) {
        // Only initial loads are forwarded. A timeout during a retransform is ignored here.
        if (classBeingRedefined == null) {
            classImplementationTransformer.indicateTransformationTimeout(className, classLoader);
        }
    }

    @Override
    public void setClassRedefinitionOnCurrentThread(boolean status) {
        BCTLoggerUtil.println("Setting classRedefinitionInProgress to " + status);
        // Pairs with the check at the top of transformWithLogging. While true, this thread's
        // redefinition callbacks return null untouched.
        classRedefinitionInProgress.set(status);
    }

    @Override
	public String getBCIWriteClassDirectory() {
    	return modifiedClassesDumpPath;
    }

    @Override
	public void setBCIWriteClassDirectory(String directory) {
    	// Takes effect on the next doTransform call. A null or empty value stops further dumping.
    	modifiedClassesDumpPath = directory;
    }
}
