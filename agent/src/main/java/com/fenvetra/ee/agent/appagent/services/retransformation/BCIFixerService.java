/*
 * Finds already-loaded classes that the current transformation rules would have matched, derives a
 * rule narrowed to each such class, and reapplies the rule set so those classes can be
 * retransformed. A fixed-delay BCIFixRunner calls runOnce, which runs
 * startMultipleInheritanceCheck. That check first unregisters derived rules whose originating rule
 * is gone. It then snapshots all loaded classes as weak references and schedules a BCIBatchRunner,
 * which works through the snapshot in time-limited batches. Class-load callbacks collect names in
 * newlyLoadedClasses, and rulesChanged() forces a full rescan; the next check consumes both. While
 * batchFuture is non-null no new check starts, so at most one batch runner is pending.
 */
package com.fenvetra.ee.agent.appagent.services.retransformation;

import com.fenvetra.ee.agent.appagent.IAgentClassLoader;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IClassLoadListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.bciengine.InstrumentationTracker;
import com.fenvetra.ee.agent.appagent.services.bciengine.RuntimeExcludeManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.ABCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationLimitExceededException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ALLByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.runtimeclassfilters.ALLRuntimeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.management.JVMClassLoadingInfoProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.RetransformInfo;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.version.determiner.TomcatVersionDeterminer;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;

import dagger.CustomImpl;

import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Extends ABCIRuleApplier so the batch runner can reapply rules through its startApplyingNewSet,
 * addTransformationRule and finishApplyingNewSet calls, and listens to property changes and class
 * loads.
 */
@Singleton
@CustomImpl
public class BCIFixerService extends ABCIRuleApplier implements IServicePropertyListener, IClassLoadListener,
        IAgentService {
    /**
     * Converts the revisit interval between minutes and milliseconds; for example 5 minutes gives
     * 300000 ms, the same as INITIAL_INTERVAL_IN_MSECS.
     */
    private static final int MSECS_IN_MINUTE = 60000;
    static final String BCI_FIXER_REVISIT_INTERVAL = "bcifixer-revisit-interval-in-minutes";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BCIFixer");
    /**
     * 180000 ms is 3 minutes, the delay before the first periodic run after allServicesStarted.
     */
    private static final int INITIAL_DELAY_IN_MSECS = 180000;
    /**
     * 300000 ms is 5 minutes; the default fixed delay between periodic runs and the starting value
     * of serviceIntervalInMsecs.
     */
    private static final int INITIAL_INTERVAL_IN_MSECS = 300000;
    /**
     * Every class that gets a derived, non-property rule is registered with the dynamic rules
     * manager under this property name.
     */
    private static final String DEFAULT_DYNAMIC_PROPERTY = "bci-fixer-other-classes";
    private static final String BCI_FIXER_OFF = "off";
    private static final String BCI_FIXER_ON = "on";
    /**
     * Wall-clock budget for one batch. It is only checked every
     * NUMBER_OF_CLASSES_TO_PROCESS_PER_CHECK classes, so a batch can run past it.
     */
    private static final int DEFAULT_BATCH_TIME_LIMIT_IN_MSECS = 100;
    private static final int DEFAULT_BATCH_PERIOD_IN_SECS = 5;
    /**
     * Once this many names are pending, further loads call rulesChanged() instead, and the next
     * run scans every loaded class.
     */
    private static final int LIMIT_TO_TRIGGER_FULL_CLASS_SCAN = 2000;
    /**
     * The time budget is checked only when the snapshot index is a multiple of this value, for
     * example at 0, 50 and 100.
     */
    private static final int NUMBER_OF_CLASSES_TO_PROCESS_PER_CHECK = 50;
    /**
     * These three settings are volatile because the property listener writes them while scheduler
     * threads read them.
     */
    private volatile int batchTimeLimitInMsecs = DEFAULT_BATCH_TIME_LIMIT_IN_MSECS;
    private volatile int batchPeriodInSecs = DEFAULT_BATCH_PERIOD_IN_SECS;
    private volatile int serviceIntervalInMsecs = INITIAL_INTERVAL_IN_MSECS;
    /**
     * The loader names here are matched both by exact name and by superclass in isClassStillAlive
     * and isTomcatWebAppClassLoader.
     */
    private static final String EJB_CLASSLOADER = "com.sun.enterprise.loader.EJBClassLoader";
    private static final String TOMCATWEBAPP_CLASSLOADER = "org.apache.catalina.loader.WebappClassLoader";

    private static final String TOMCATWEBAPP_CLASSLOADER_BASE = "org.apache.catalina.loader.WebappClassLoaderBase";
    /**
     * System property read once at construction. Its name is built from a prefix plus the
     * hyphenated name with the hyphens turned into dots.
     */
    private static final String EVALUATE_RUNTIME_BCI_RULES_SYSTEM_PROPERTY = "appdynamics."
            + "evaluate-runtime-bci-rules".replace('-', '.');

    /**
     * On the first check, rules count as changed and pending names are discarded, so the first
     * pass covers every loaded class.
     */
    private boolean firstRun = true;
    private final Instrumentation instrumentation;
    private final IAgentScheduledExecutorService agentGlobalScheduler;
    /**
     * Names of classes whose matching threw. Every later batch skips them, and nothing in this
     * class removes entries.
     */
    private final Set<String> blacklistedClasses = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Cleared by setActive(false). While it is cleared, checks return at once and class loads are
     * not recorded.
     */
    private final AtomicBoolean active = new AtomicBoolean(true);
    /**
     * Set by rulesChanged() and consumed with getAndSet(false) by the next check. While set, the
     * batch runner examines every class and not only new ones.
     */
    private final AtomicBoolean rulesChanged = new AtomicBoolean(false);
    private final IJava9Util java9Util;

    /**
     * Holds the last evaluate-runtime-bci-rules value other than on or off. It is used only to
     * ignore the same value arriving again.
     */
    private String lastSearch;
    /**
     * Handle of the periodic BCIFixRunner, replaced by reschedule and cleared by setActive(false).
     */
    private IAgentScheduledFuture future;
    /**
     * Handle of the running BCIBatchRunner. Being non-null blocks new checks; it is cleared when
     * the pass ends, when rules change, or on deactivation.
     */
    private IAgentScheduledFuture batchFuture;
    /**
     * Dotted names of classes loaded since the last check; only the keys matter. The check swaps
     * in a fresh map atomically, so loads during a check land in the next round.
     */
    private final AtomicReference<Map<String, String>> newlyLoadedClasses = new AtomicReference<Map<String, String>>(
            new ConcurrentHashMap());
    /**
     * Set only by allServicesStarted; runOnce does nothing before that.
     */
    private volatile boolean initialized = false;
    private final DynamicRulesManager dynamicRulesManager;
    /**
     * Class count last read from classLoadingInfoProvider, used as the baseline for the next
     * delta.
     */
    private int numberOfClassesLoaded;
    private final boolean disabled;
    /**
     * Maps each rule that produced derived rules to a map from class name to that class's derived
     * rule set. It is used to retain derived rules, to skip classes already handled, and to
     * unregister derived rules once the originating rule disappears.
     */
    private Map<AClassTransformationRule, Map<String, Set<AClassTransformationRule>>> originalRuleVsClassVsTR = new HashMap<AClassTransformationRule, Map<String, Set<AClassTransformationRule>>>();
    private final IConfigManager configManager;
    private final JVMClassLoadingInfoProvider classLoadingInfoProvider;
    private final TomcatVersionDeterminer tomcatVersionDeterminer;

    /**
     * Computes disabled from the system property before any scheduling can happen, and turns on
     * duplicate-rule checking in the base applier.
     */
    @Inject
    public BCIFixerService(Instrumentation instrumentation, IBCIEngineService bciEngine,
            IAgentSchedulerManager agentSchedulerManager, DynamicRulesManager dynamicRulesManager,
            IConfigManager configManager, JVMClassLoadingInfoProvider classLoadingInfoProvider,
            IJava9Util java9Util, TomcatVersionDeterminer tomcatVersionDeterminer) {
        super(logger, bciEngine, false);
        this.instrumentation = instrumentation;
        this.agentGlobalScheduler = agentSchedulerManager.getAgentGlobalScheduler();
        this.dynamicRulesManager = dynamicRulesManager;
        this.disabled = shouldOverrideAndDisableBCIFixer();
        this.configManager = configManager;
        this.classLoadingInfoProvider = classLoadingInfoProvider;
        this.java9Util = java9Util;
        this.tomcatVersionDeterminer = tomcatVersionDeterminer;
        super.setCheckDuplicateRules(true);
    }

    /**
     * Does nothing but log when disabled. Otherwise it enables runOnce and schedules the first run
     * after 3 minutes. If retransformation is unsupported, runs still happen, but the batch runner
     * will not apply rule sets.
     */
    public void allServicesStarted() {
        if (disabled) {
            logger.info("Disabled by property flag: -D" + EVALUATE_RUNTIME_BCI_RULES_SYSTEM_PROPERTY
                    + " or because class look ahead is enabled");
            return;
        }
        initialized = true;
        reschedule(INITIAL_DELAY_IN_MSECS, serviceIntervalInMsecs);

        if (!bciEngine.isRetransformClassesSupported()) {
            logger.info("Retransformation is NOT supported on this JVM. BCIFixer is active - but will"
                    + " NOT retransform classes");
        }
    }

    /**
     * Cancels the current periodic task without interrupting it, then calls rulesChanged(). That
     * forces a full rescan on the next run and cancels any batch in progress before the new
     * schedule starts.
     */
    private void reschedule(int initialDelay, int interval) {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
        rulesChanged();
        logger.info("Scheduling BCIFixer at [" + interval + "] ms intervals.");

        this.future = agentGlobalScheduler.scheduleWithFixedDelay(new BCIFixRunner(), initialDelay, interval,
                AgentTimeUnit.MILLISECONDS);
    }

    /**
     * Going from inactive to active reschedules with an initial delay of one full interval, before
     * the flag is set. Deactivating cancels both futures with interruption. Setting true while
     * already active changes nothing.
     */
    public void setActive(boolean bool) {
        if (!active.get() && bool) {
            reschedule(serviceIntervalInMsecs, serviceIntervalInMsecs);
        }
        this.active.set(bool);
        if (!active.get()) {
            if (this.future != null) {
                logger.info("Stopping BCIFixer run.");
                this.future.cancel(true);
                this.future = null;
            }

            if (this.batchFuture != null) {
                logger.info("Stopping BCI batch future invocation.");
                this.batchFuture.cancel(true);
                this.batchFuture = null;
            }
        }
    }

    /**
     * Any exception from loading the rules is logged and not passed to the caller.
     */
    public void applyCustomRules() {
        try {
            this.dynamicRulesManager.loadRules();
        } catch (Exception e) {
            logger.error("Error processing transaction processing rules : ", e);
        }
    }

    /**
     * Stores the derived rules for a class under the rule that produced them, creating the inner
     * map on first use. A second call for the same class replaces its earlier set.
     */
    private void addedNewRule(String className, AClassTransformationRule originatingRule,
            Set<AClassTransformationRule> newRules) {
        Map<String, Set<AClassTransformationRule>> classVsTR = originalRuleVsClassVsTR.get(originatingRule);
        if (classVsTR == null) {
            classVsTR = new HashMap<String, Set<AClassTransformationRule>>();
            originalRuleVsClassVsTR.put(originatingRule, classVsTR);
        }
        classVsTR.put(className, newRules);
    }

    /**
     * Synchronized, and a no-op while inactive, disabled, without a registered config channel, or
     * while a batch pass is still scheduled.
     */
    private synchronized void startMultipleInheritanceCheck(Set<AClassTransformationRule> transformationRules) {
        if ((!this.active.get()) || disabled
                || !JavaAgentBootExtension.getInstance().getBootServiceProvider().getConfigChannel().isRegistered())
            return;
        
        if (batchFuture != null)
        {
            return;
        }
        
        // Takes the names gathered since the last check and installs an empty map in one atomic
        // step, so concurrent loadedClass calls are never lost between the read and the reset.
        Map<String,String> loadedClasses = this.newlyLoadedClasses.getAndSet(new ConcurrentHashMap<String, String>());
        boolean rulesHaveChanged = this.rulesChanged.getAndSet(false);
        // The first run is forced to be a full scan, so the pending names are not needed.
        if (firstRun)
        {
        	rulesHaveChanged=true;
        	loadedClasses.clear();
        	firstRun=false;
        }
        // Also moves the baseline forward, even if this check then returns early. For example, a
        // count of 10000 last time and 10250 now gives 250.
        int numNewClassesLoaded = getNumNewClassesLoaded();
        // Skips only when no names are pending, the JVM count is unchanged and rules have not
        // changed. A negative delta from unloaded classes still leads to a scan.
        if (loadedClasses.size() == 0 && (numNewClassesLoaded == 0) && !rulesHaveChanged)		
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("No classes have been loaded, and no rules have changed. Skip running BCIFixer.");
            }
            return;
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Number of classes loaded:" + loadedClasses.size() + ", rules changed:" + rulesHaveChanged);
        }

        Set<String> instrumentedClassNames = new HashSet<String>();
        Set<AClassTransformationRule> rulesToBeRetained = new HashSet<AClassTransformationRule>();
        boolean shouldApplyNewRuleSet = false;
        // An explicit iterator is used so entries for vanished rules can be removed during the
        // loop.
        Iterator<AClassTransformationRule> originalRules = originalRuleVsClassVsTR.keySet().iterator();
        while (originalRules.hasNext())
        {
            AClassTransformationRule originalRule = originalRules.next();
            Map<String, Set<AClassTransformationRule>> classVsTR = originalRuleVsClassVsTR.get(originalRule);
            // The originating rule is no longer registered, so each of its derived sets is
            // unregistered and a reapply is requested. The reapplied set then no longer contains
            // them.
            if (!transformationRules.contains(originalRule))
            {
                if (classVsTR != null)
                {
                    for (Set<AClassTransformationRule> oldRules : classVsTR.values())
                    {
                        bciEngine.geTransformationRuleEngine().unregisterTransformationRulesIfPresent(oldRules);
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("BCIFixer removed rule for originalRule:" + originalRule);
                        }
                        shouldApplyNewRuleSet = true;
                    }
                }
                originalRules.remove();
                continue;
            }
            // The rule is still live, so its classes are excluded from rematching and their
            // derived rules are kept in the set that will be reapplied.
            if (classVsTR != null)
            {
                instrumentedClassNames.addAll(classVsTR.keySet());
                Collection<Set<AClassTransformationRule>> ruleSets = classVsTR.values();
                for (Set<AClassTransformationRule> ruleSet : ruleSets)
                {
                    rulesToBeRetained.addAll(ruleSet);
                }
            }
        }

        // Weak references let classes be unloaded while the pass is spread over several batches.
        // Cleared references are counted as skipped.
        Class[] allLoadedClasses = instrumentation.getAllLoadedClasses();
        @SuppressWarnings({ "unchecked" }) WeakReference<Class>[] classesToExamine = new WeakReference[allLoadedClasses.length];
        if (logger.isDebugEnabled())
        {
            logger.debug("Creating a weakly-referenced class array of size " + allLoadedClasses.length + " for BCIBatchRunner to process");
        }
        int idx = 0;
        for (Class clazz : allLoadedClasses)
        {
            classesToExamine[idx++] = new WeakReference<Class>(clazz);
        }

        // rulesToBeRetained becomes the runner's rule set, and new derived rules are added to it
        // as matches are found.
        BCIBatchRunner runner = new BCIBatchRunner(classesToExamine, loadedClasses, instrumentedClassNames,
                transformationRules, rulesHaveChanged, shouldApplyNewRuleSet, rulesToBeRetained, this.java9Util);
        // The first batch runs at once, with batchPeriodInSecs between later batches. The period
        // is read here, so a change applies from the next check.
        this.batchFuture = agentGlobalScheduler.scheduleWithFixedDelay(runner, 0, batchPeriodInSecs,
                AgentTimeUnit.SECONDS);
        if (logger.isDebugEnabled())
        {
            logger.debug("Scheduling BCIFixer to process batches every "+batchPeriodInSecs+" seconds.");
        }
    }

    /*
     * A class counts as dead when its EJB class loader reports itself done, or when its Tomcat web app class loader
     * is no longer started.
     */
    private boolean isClassStillAlive(Class clazz) {
        // Classes with a null loader come from the bootstrap loader and always count as alive.
        ClassLoader loader = clazz.getClassLoader();
        if (loader != null) {
            Class loaderClass = loader.getClass();
            if (loaderClass.getName().equals(EJB_CLASSLOADER)
                    || AgentReflectionUtility.extendsFromClass(loaderClass, EJB_CLASSLOADER)) {
                try {
                    Boolean isDone = (Boolean) AgentReflectionUtility.invokeSimpleGetterWithoutReporting(loader,
                            "isDone");
                    if (isDone != null && isDone) {
                        // The class loader reports itself done
                        return false;
                    }
                } catch (ReflectionException e) {
                    // If the isDone getter cannot be read, the class is treated as alive and still
                    // examined.
                    return true;
                }
            }
            // An EJB loader that is not done falls through to this check. The Tomcat answer is
            // returned as is, and any other loader counts as alive.
            if (isTomcatWebAppClassLoader(loader))
            {
            	return tomcatVersionDeterminer.isTomcatClassLoaderStarted(loader);
            }
        }
        return true;
    }

    /**
     * True when the loader class is, or extends, either web app class loader, compared by class
     * name.
     */
    @SuppressWarnings({ "unchecked" })
    private static boolean isTomcatWebAppClassLoader(ClassLoader loader)
    {
        // WebappClassLoader
        final Class<?> loaderClass = loader.getClass();
        final String classLoaderName = loaderClass.getName();
        return classLoaderName.equals(TOMCATWEBAPP_CLASSLOADER) || AgentReflectionUtility.extendsFromClass(loaderClass, TOMCATWEBAPP_CLASSLOADER) || classLoaderName.equals(TOMCATWEBAPP_CLASSLOADER_BASE) || AgentReflectionUtility.extendsFromClass(loaderClass, TOMCATWEBAPP_CLASSLOADER_BASE);
    }    
    
    /**
     * Disabled only when the property is present and safeParseBoolean does not read it as true,
     * which includes unparseable values. An absent property leaves the fixer enabled.
     */
    private final boolean shouldOverrideAndDisableBCIFixer() {
        String property = System.getProperty(EVALUATE_RUNTIME_BCI_RULES_SYSTEM_PROPERTY);
        return property != null && !StringOperations.safeParseBoolean(property, false);
    }

    /**
     * Returns null unless the runtime filter matches the class hierarchy. Otherwise it returns the
     * first declared method, then the first public constructor, that the method filter accepts.
     * Other exceptions from the filters reach the caller, which blacklists the class.
     */
    private MethodInfo isCandidateForRetransform(AClassTransformationRule transformationRule,
            ClassMethodFilter classMethodFilter, Class clazz, BasicClassInfo basicInfo, RuntimeClassInfo runtimeInfo) {
        if (!classMethodFilter.getRuntimeClassFilter().matchClassWithHierarchy(basicInfo, runtimeInfo))
            return null;

        try {
            // A TransformationLimitExceededException from this check makes the class a
            // non-candidate instead of an error.
            transformationRule.checkShouldApplyToClass(basicInfo.getClassName(), basicInfo.getLoader());

            for (Method method : clazz.getDeclaredMethods()) {
                MethodInfo methodInfo = new MethodInfo(method);
                if (classMethodFilter.getMethodFilter().matchMethod(methodInfo)) {
                    return methodInfo;
                }
            }
            for (Constructor constructor : clazz.getConstructors()) {
                MethodInfo methodInfo = new MethodInfo(constructor);
                if (classMethodFilter.getMethodFilter().matchMethod(methodInfo)) {
                    return methodInfo;
                }
            }
            return null;
        } catch (TransformationLimitExceededException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("%s caught in isCandidateForRetransform() method", e), e);
            }
            return null;
        }
    }

    /**
     * A property-based rule only registers the class under its property. Any other rule is cloned,
     * and the copy's filter is narrowed to this exact class name with the original method filter.
     * A failed clone returns null, so the caller skips the rule.
     */
    private RetransformInfo createRetransformationInfoBasedOnMethodMatch(AClassTransformationRule rule,
            ClassMethodFilter classMethodFilter, String className, String methodName) {
        logTransformationRule(rule, className, methodName);

        if (rule.getDynamicProperty() != null) {
            dynamicRulesManager.registerPropertyMatch(rule.getDynamicProperty(), className);
            return new RetransformInfo(rule.getDynamicProperty());
        }

        try {
            MatchClassNameFilter classFilter = new MatchClassNameFilter(className, classMethodFilter.getMethodFilter());
            AClassTransformationRule classRule = (AClassTransformationRule) rule.clone();
            classRule.setFilter(classFilter);

            Set<AClassTransformationRule> rulesForClass = new HashSet<AClassTransformationRule>();
            rulesForClass.add(classRule);

            return new RetransformInfo(rulesForClass);
        } catch (CloneNotSupportedException e) {
            logger.error("CloneNotSupported for rule " + rule.getClass().getName() + ", for class " + className);
            return null;
        }
    }

    /**
     * Logs at info when the rule asks for it, otherwise at debug only.
     */
    private void logTransformationRule(AClassTransformationRule rule, String className, String methodName) {
        if (rule.isLogRetransformation()) {
            logger.info("Rule [" + rule + "] for class: [" + className + "]  Matching Method [" + methodName
                    + "] Dynamic Property [" + rule.getDynamicProperty() + "] is a candidate for re-transformation.");
        } else if (logger.isDebugEnabled()) {
            logger.debug("Rule [" + rule + "] for class: [" + className + "]  Matching Method [" + methodName
                    + "] Dynamic Property [" + rule.getDynamicProperty() + "] is a candidate for re-transformation.");
        }
    }

    /**
     * Returns true to skip the rule for this class. The checks, in order: already instrumented for
     * the rule, a catch-all filter, the rule opting out of this fixer, the basic filter rejecting
     * the class, and a dynamic property already registered for the class.
     */
    public boolean excludeProcessingForRule(AClassTransformationRule transformationRule,
                                            ClassMethodFilter classMethodFilter,
                                            String className,
                                            String bciClassName,
                                            BasicClassInfo basicClassInfo) {

        //First exclude if we are already instrumented for this class..
        if (InstrumentationTracker.isClassInstrumentedForRule(bciClassName, transformationRule)) {
            return true;
        }
        // With a non-bootstrap loader, either catch-all filter excludes the rule; for bootstrap
        // classes only the catch-all runtime filter does.
        if (basicClassInfo.getLoader() != null) {
            if (classMethodFilter.getRuntimeClassFilter() instanceof ALLRuntimeClassFilter ||
                    classMethodFilter.getByteCodeClassFilter() instanceof ALLByteCodeClassFilter) {
                return true;
            }
        } else if (classMethodFilter.getRuntimeClassFilter() instanceof ALLRuntimeClassFilter) {
            return true;
        }
        if (transformationRule.isBCIFixerExcluded()) {
            return true;
        }

        if (!classMethodFilter.getBasicClassFilter().matchClass(basicClassInfo))
            return true;

        // with a dynamic property, exclude only if it is already registered for this class
        if (transformationRule.getDynamicProperty() != null) {
            return dynamicRulesManager.isPropertyRegisteredForClass(transformationRule.getDynamicProperty(), className);
        }
        return false;
    }
    
    /**
     * Synchronized with the check itself. Any Throwable is logged and not rethrown to the
     * scheduling thread.
     */
    public synchronized void runOnce() {
        try {
        	if (!initialized)
        	{
        		return;
        	}
            startMultipleInheritanceCheck(bciEngine.geTransformationRuleEngine().getTransformationRules());
        } catch (Throwable e) {
            logger.error("Error running BCIFixer", e);
        }
    }

    /**
     * Records a newly loaded class so that the next run examines it. Once too many classes are pending, a full
     * class scan is requested instead.
     */
    public void loadedClass(String name) {
    	if (!this.active.get())return;
    	// While a full scan is pending, names are not recorded, because that scan covers every
    	// class anyway.
    	if (this.rulesChanged.get())return;
        // For example, with 1999 names pending the name is added; at 2000 a full rescan is
        // requested instead.
        if (newlyLoadedClasses.get().size() < LIMIT_TO_TRIGGER_FULL_CLASS_SCAN) {
            // Turns the slash form into the dotted form that Class.getName returns, for example
            // a/b/C to a.b.C, so the batch runner's lookups match.
            String bciClassName = name.replace('/', '.');
            newlyLoadedClasses.get().put(bciClassName, "");
        } else {
            rulesChanged();
        }
    }

    /**
     * Sets the flag, drops pending names and cancels any batch without interrupting it, so the
     * next check starts a fresh full pass.
     */
    public synchronized void rulesChanged() {
        this.rulesChanged.set(true);
        newlyLoadedClasses.get().clear();
        if (batchFuture != null) {
            batchFuture.cancel(false);
            batchFuture = null;
        }
    }

    /**
     * Handles the four properties registered in start. Numeric values fall back to the current
     * setting when they cannot be parsed.
     */
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        logger.info("Applying property " + propertyName + ", val " + newPropertyValue);
        if (propertyName.equals("bcifixer-batch-time-limit")) {
            batchTimeLimitInMsecs = StringOperations.safeParseInteger(newPropertyValue, batchTimeLimitInMsecs);
        } else if (propertyName.equals("bcifixer-batch-period")) {
            batchPeriodInSecs = StringOperations.safeParseInteger(newPropertyValue, batchPeriodInSecs);
        } else if (propertyName.equals("evaluate-runtime-bci-rules")) {
            // An empty value is ignored. on and off are never stored in lastSearch, so repeating
            // either one acts again.
            if (StringOperations.isEmpty(newPropertyValue)) {
                return;
            }
            if (!newPropertyValue.equals(lastSearch)) {
                if (newPropertyValue.equals(BCI_FIXER_OFF)) {
                    setActive(false);
                    return;
                } else if (newPropertyValue.equals(BCI_FIXER_ON)) {
                    setActive(true);
                    // Switching on also runs a check immediately, instead of waiting for the new
                    // schedule.
                    runOnce();
                    return;
                } else {
                    lastSearch = newPropertyValue;
                }
            }
        } else if (propertyName.equals(BCI_FIXER_REVISIT_INTERVAL)) {
            // Compared in whole minutes, for example 300000 / 60000 = 5. A new value of 10 gives
            // 600000 ms. Unparseable, zero, negative or unchanged values do nothing, and the task
            // is rescheduled only while active.
            int oldIntervalInMinutes = this.serviceIntervalInMsecs / MSECS_IN_MINUTE;
            int intervalInMinutes = StringOperations.safeParseInteger(newPropertyValue, oldIntervalInMinutes);
            if (intervalInMinutes > 0 && (intervalInMinutes != oldIntervalInMinutes)) {
                this.serviceIntervalInMsecs = intervalInMinutes * MSECS_IN_MINUTE;
                if (this.active.get()) {
                    reschedule(this.serviceIntervalInMsecs, this.serviceIntervalInMsecs);
                }
            }
        }
    }

    /**
     * Returns the change since the previous call and stores the new count. On the first call the
     * baseline is 0, so the whole current count is returned.
     */
    private int getNumNewClassesLoaded() {
        int numNewClassesLoaded = -1;
        final int currentNumberOfClassesLoaded = this.classLoadingInfoProvider.getNumberOfClassesLoaded();
        numNewClassesLoaded = currentNumberOfClassesLoaded - numberOfClassesLoaded;
        numberOfClassesLoaded = currentNumberOfClassesLoaded;
        return numNewClassesLoaded;
    }

    public String getName() {
        return "BCIFixer";
    }

    /**
     * The periodic task; every run delegates to runOnce.
     */
    protected class BCIFixRunner implements IAgentRunnable {
        public void run() {
            runOnce();
        }
    }

    /**
     * Works through one snapshot over several scheduled runs. classIdx and skipped persist between
     * runs, so each run resumes where the previous one stopped.
     */
    protected class BCIBatchRunner implements IAgentRunnable {
        private final Set<AClassTransformationRule> transformationRules;
        private final Map<String, String> loadedClasses;
        private final Set<String> instrumentedClassNames;
        private final boolean rulesHaveChanged;
        private final WeakReference<Class>[] classesToExamine;
        private final Set<AClassTransformationRule> ruleSet;
        private final IJava9Util java9Util;

        /**
         * Starts true when the check already removed derived rules, and becomes true when a batch
         * adds new ones.
         */
        private volatile boolean shouldApplyNewRuleSet;
        private int classIdx;
        private int skipped;

        protected BCIBatchRunner(WeakReference<Class>[] classesToExamine, Map<String, String> loadedClasses,
                Set<String> instrumentedClassNames, Set<AClassTransformationRule> transformationRules,
                boolean rulesHaveChanged, boolean shouldApplyNewRuleSet,
                Set<AClassTransformationRule> rulesToBeRetained, IJava9Util java9Util) {
            this.transformationRules = transformationRules;
            this.loadedClasses = loadedClasses;
            this.instrumentedClassNames = instrumentedClassNames;
            this.rulesHaveChanged = rulesHaveChanged;
            this.shouldApplyNewRuleSet = shouldApplyNewRuleSet;
            this.classesToExamine = classesToExamine;
            this.ruleSet = rulesToBeRetained;
            this.java9Util = java9Util;
            this.classIdx = 0;
            this.skipped = 0;
        }

        /**
         * Writes the dynamic rules XML after every batch, even when nothing matched. Any Throwable
         * is logged so the scheduled task is not broken.
         */
        public void run() {
            final long startTime = System.currentTimeMillis();
            int numOfClassesProcessed = 0;
            try {
                numOfClassesProcessed = processRetransformationBatch();
                dynamicRulesManager.writeXML();
            } catch (Throwable e) {
                logger.error("Error running batch BCIFixer", e);
            } finally {
                final long runTimeInMs = System.currentTimeMillis() - startTime;
                if (logger.isDebugEnabled()) {
                    logger.debug("Time taken to kick off retransform process for [" + numOfClassesProcessed
                            + "] classes = [" + runTimeInMs + "] ms. It will be a batched retransform");
                }
            }
        }

        /**
         * Processes a batch of loaded classes. Each call continues from the class in the classesToExamine array
         * where the previous call left off, and returns once the batch time limit is exceeded. When the whole
         * array has been examined, the batch future is cancelled.
         * 
         * @return the number of classes processed by this run
         */
        protected int processRetransformationBatch() {
            // This info object is reused and reset for each class, then passed to
            // excludeProcessingForRule. The candidate check uses a separate, fresh BasicClassInfo.
            final BasicClassInfo basicClassInfo = new BasicClassInfo(null, null);
            // newRules is the runner's own set, so rules added here build up across all of the
            // runner's batches.
            final Set<AClassTransformationRule> newRules = ruleSet;
            final long startTime = System.currentTimeMillis();
            int numOfClassesProcessed = 0;
            final boolean isDebugEnabled = logger.isDebugEnabled();
            Class clazz;
            while (classIdx < classesToExamine.length) {
                clazz = classesToExamine[classIdx].get();
                // At the first index of a run the elapsed time is near zero, so each run handles
                // at least the classes up to the next multiple of 50.
                if (classIdx % NUMBER_OF_CLASSES_TO_PROCESS_PER_CHECK == 0) {
                    if (System.currentTimeMillis() - startTime > batchTimeLimitInMsecs) {
                        return numOfClassesProcessed;
                    }
                }
                if (clazz == null) {
                    skipped++;
                    classIdx++;
                    continue;
                }
                // Classes whose EJB or Tomcat web app class loader is no longer alive are skipped.
                if (!isClassStillAlive(clazz)) {
                    classIdx++;
                    continue;
                }
                if (RuntimeExcludeManager.isLambdaClass(clazz)) {
                    classIdx++;
                    continue;
                }
                final String className = clazz.getName();

                basicClassInfo.reset(clazz, java9Util.getModuleForClass(clazz));
                // unless rules changed, only newly loaded classes and bootstrap classes are examined
                if (!rulesHaveChanged && loadedClasses.get(className) == null) {
                    // Bootstrap classes are still examined when they are not in the pending names.
                    if (clazz.getClassLoader() != null) {
                        classIdx++;
                        continue;
                    }
                }
                if (instrumentedClassNames.contains(className)) {
                    if (isDebugEnabled) {
                        logger.debug("Ignoring already instrumented class " + clazz.getName());
                    }
                    classIdx++;
                    continue;
                }

                if (blacklistedClasses.contains(className)) {
                    classIdx++;
                    continue;
                }
                // classes loaded by the agent's own class loaders are skipped
                if (clazz.getClassLoader() != null) {
                    // Classes loaded by loaders implementing IAgentClassLoader are skipped.
                    if (IAgentClassLoader.class.isAssignableFrom(clazz.getClassLoader().getClass())) {
                        if (isDebugEnabled) {
                            logger.debug("Ignored class " + clazz.getName() + " from agent bootloader");
                        }
                        classIdx++;
                        continue;
                    }
                }
                // Counts only classes that got past every skip above.
                numOfClassesProcessed++;
                try {
                    if (!bciEngine.geTransformationRuleEngine().excludeFromProcessing(clazz, clazz.getClassLoader())) {
                        final BasicClassInfo basicInfo = new BasicClassInfo(clazz.getClassLoader(), clazz.getName());
                        final RuntimeClassInfo runtimeInfo = new RuntimeClassInfo(clazz,
                                bciEngine.isClassLookAheadEnabledForClass(clazz.getName()),
                                bciEngine.isSafeToCallHasAnnotation(clazz),
                                bciEngine.getClassMetaDataManager());
                        // Slash-separated form, as InstrumentationTracker expects in
                        // excludeProcessingForRule.
                        final String bciClassName = clazz.getName().replace('.', '/');
                        for (AClassTransformationRule transformationRule : transformationRules) {
                            ClassMethodFilter classMethodFilter = transformationRule.getFilter();
                            if (excludeProcessingForRule(transformationRule, classMethodFilter, className, bciClassName,
                                    basicClassInfo))
                                continue;
                            RetransformInfo retransformInfo = null;
                            try {
                                final MethodInfo methodInfo = isCandidateForRetransform(transformationRule,
                                        classMethodFilter, clazz, basicInfo, runtimeInfo);
                                if (methodInfo != null) {
                                    retransformInfo = createRetransformationInfoBasedOnMethodMatch(transformationRule,
                                            classMethodFilter, className, methodInfo.getName());
                                }
                            } catch (Throwable e) {
                                // a class that cannot be matched is blacklisted from further runs
                                logger.warn("Error matching class [" + className + "] [" + e.getMessage()
                                        + "]. Blacklisting the class");

                                if (isDebugEnabled) {
                                    logger.debug("Error matching class [" + className + "] [" + e.getMessage()
                                            + "]. Blacklisting the class", e);
                                }
                                // Once blacklisted, the class is skipped by every later batch, but
                                // the remaining rules are still tried for it in this pass.
                                blacklistedClasses.add(className);
                            }
                            if (retransformInfo != null) {
                                // A property-based match only notifies the property's listener.
                                // Otherwise the derived rules join the set to apply, are recorded
                                // under their originating rule, and the class is registered under
                                // the default property.
                                if (retransformInfo.isPropertyBased()) {
                                    dynamicRulesManager.notifyListener(retransformInfo.getDynamicProperty(), className);
                                } else {
                                    newRules.addAll(retransformInfo.getRulesForClass());
                                    shouldApplyNewRuleSet = true;
                                    addedNewRule(className, transformationRule, retransformInfo.getRulesForClass());
                                    dynamicRulesManager.registerPropertyMatch(DEFAULT_DYNAMIC_PROPERTY, className);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    logger.warn("Error checking on class " + className, e);
                }
                classIdx++;
            }

            // The whole set, retained rules plus new ones, is reapplied as one transaction. The
            // set is kept afterwards, so a later batch of the same runner reapplies it together
            // with any rules it adds itself.
            if (shouldApplyNewRuleSet && bciEngine.isRetransformClassesSupported()) {
                // Applies the whole set, retained plus new rules, between the start and finish
                // calls of the base applier.
                try {
                    BCIFixerService.super.startApplyingNewSet();
                    for (AClassTransformationRule newRule : newRules) {
                        BCIFixerService.super.addTransformationRule(newRule);
                    }
                    BCIFixerService.super.finishApplyingNewSet();
                } catch (UnableToRetransformException e) {
                    e.sendError(logger, this.getClass().getSimpleName() + ".processRetransformationBatch()");
                }
                // Cleared after the attempt, even if it threw, so a later batch reapplies only if
                // it finds new rules.
                shouldApplyNewRuleSet = false;
            }
            // At the end of the snapshot the runner cancels its own schedule and clears
            // batchFuture, which lets the next check start.
            if (classIdx == classesToExamine.length && batchFuture != null) {
                batchFuture.cancel(false);
                batchFuture = null;
                if (isDebugEnabled) {
                    logger.debug("Number of skipped classes due to GC'ed weak references: " + skipped);
                }
            }
            return numOfClassesProcessed;
        }
    }

    @Override
    public void configure(IServiceConfig serviceConfig) throws ConfigException {

    }

    /**
     * Unless disabled, registers this service for the batch time limit, batch period, on or off
     * switch, and revisit interval properties.
     */
    @Override
    public void start() throws ServiceStartException {
        if (!disabled) {
            String[] bciProps = new String[] {
                    "evaluate-runtime-bci-rules",
                    "bcifixer-batch-time-limit",
                    "bcifixer-batch-period",
                    BCI_FIXER_REVISIT_INTERVAL };
            configManager.registerConfigPropertyChangeListener(this.getName(), bciProps, this);
        }
    }

    @Override
    public void stop() throws ServiceStopException {
        // Stopping only deactivates the service: both scheduled tasks are cancelled, and class
        // loads are no longer recorded.
        setActive(false);
    }

    @Override
    public void hotDisable() {
        setActive(false); 
    }

    @Override
    public void hotEnable() {
        setActive(true); 
    }

    /**
     * Unless disabled, registers with the engine as a class-load listener, which is how
     * loadedClass is fed.
     */
    @Override
    public void setServiceContext(IServiceContext serviceContext) {
        if (!disabled) {
            bciEngine.addClassLoadListener(this);
        }

    }

    public DynamicRulesManager getDynamicRulesManager() {
        return dynamicRulesManager;
    }
}
