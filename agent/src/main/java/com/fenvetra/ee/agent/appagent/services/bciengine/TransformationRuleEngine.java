/*
 * Holds the agent's registered class-transformation and class-identification rules and answers,
 * class by class and method by method, which of them apply while bytecode is instrumented. Rules
 * whose filter is an exact class-name match are kept in a map keyed by the slash-separated class
 * name; every other rule goes into a general set that is scanned for each class. Matching runs in
 * stages: checkBasicClassFilters works on name and loader, the runtime and bytecode checks narrow
 * an array from an earlier stage, and checkUltimateMethodMatch runs per method and builds one
 * TransformationInfo per interceptor class, cached by transformation id. The rule collections are
 * read and changed under one BCILock, whose waits can end in TimeoutWaitingForLockException; the
 * public register and unregister wrappers catch it and print the stack trace. Exclusion questions
 * are passed on to the ISystemExcludeManager.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassIdentificationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.CustomExclude;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationLimitExceededException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ALLByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.debug.events.AgentDebugTransformationEvent;
import com.fenvetra.ee.agent.debug.spi.IAgentDebugEventSenderBase;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADHashSet;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each instance owns its own rule collections and lock. The id counters and the mid-method maps
 * live here too, so ids are unique only within one engine.
 */
public class TransformationRuleEngine implements ITransformationRuleEngine
{
    /**
     * Registration warnings and errors go to this named logger, while per-class matching progress
     * is reported through the static BCTLoggerUtil helpers.
     */
    private final IADLogger fileLogger = ADLoggerFactory.getLogger("com.fenvetra.bci.TransformationRuleEngine");

    /**
     * Shared empty sentinel. checkBasicClassFilters compares against it by identity (==) to see
     * whether a real list has been allocated yet, so nothing may ever be added to it.
     */
    private static final List<AClassTransformationRule> EMPTY_TRANSFORMATION_RULE_LIST = new ArrayList<AClassTransformationRule>(0);
    /**
     * Returned when no basic class filter matches, so classes without matches cost no new array. A
     * zero-length array has no elements to change, so sharing it is harmless.
     */
    private static final TransformationRule[] EMPTY_TRANSFORMATION_RULE_ARRAY = new TransformationRule[0];

    /**
     * General rules, meaning every rule that is not an exact class-name match. ADHashSet's
     * getOriginalKey lets a duplicate check find the stored equal rule and log where it was first
     * registered.
     */
    private final ADHashSet<AClassTransformationRule> transformationRules;
	/**
	 * Plain HashSet. Every add, remove and iteration in this class happens while the lock is held.
	 */
	private final Set<ClassIdentificationRule> identificationRules;
    /* Work queue for sending messages to ClassIdentified listeners */
    private ClassIdentificationNotifier identificationNotifier;

    /**
     * Receives all system-exclude, override and custom-exclude calls. The exclusion rules are not
     * kept in this class.
     */
    private ISystemExcludeManager systemExcludeManager;

    /**
     * Guards transformationRules, identificationRules and classNameMatchRules. getLock hands the
     * same instance to callers.
     */
    private final BCILock lock;

	// if this flag is set to true, we will not instrument anything
	private boolean transformerDisabled = false;
    /**
     * Holds interceptor names that are compared with
     * InterceptorClassRegistryBoot.getInterceptorName. The empty default excludes nothing, and a
     * null list is also treated as excluding nothing.
     */
    private List<String> excludeInterceptors = Collections.EMPTY_LIST;

    /**
     * Maps a slash-form class name to its exact-match rules. For example, a rule matching
     * "com.example.Foo" with EQUALS is stored under "com/example/Foo". A lookup here replaces a
     * scan of the general set.
     */
    private Map<String, Set<AClassTransformationRule>> classNameMatchRules;

    /**
     * Class/method entries (className/methodName or className/*) whose instructions are printed
     * during instrumentation.
     */
    private final AtomicReference<Set<String>> instructionsDebugClassMethods = new AtomicReference<Set<String>>(null);

    /**
     * Used as a concurrent set: each filter maps to itself. It is filled in registerRule for rules
     * that have a mid-method interceptor and is scanned by hasMidMethodInterceptors.
     */
    private ADConcurrentHashMap<ClassMethodFilter, ClassMethodFilter> classMethodFiltersWithMidInterceptor = new ADConcurrentHashMap<ClassMethodFilter, ClassMethodFilter>();
    /**
     * Maps every id handed out in checkUltimateMethodMatch to the rule it was given for, so
     * getRuleFromMidMethodId can find the rule again later.
     */
    private ADConcurrentHashMap<Integer, TransformationRule> midMethodIdToRule = new ADConcurrentHashMap<Integer, TransformationRule>();
    /**
     * Starts at -1 so that the first incrementAndGet in getMidMethodId returns 0.
     */
    private AtomicInteger currMidMethodId = new AtomicInteger(-1);
    /**
     * Gives out a transformation id per interceptor and stores the TransformationInfo built for
     * each id.
     */
    private final TranformationInfoCache tranformationInfoCache;
    private final IAgentDebugEventSenderBase debugEventSender;
    /**
     * When true, checkRuntimeClassFilters drops every rule for classes whose runtime helper
     * reports a non-class type.
     */
    private boolean excludeNonClassTypeForTransformation = false;
    
    /**
     * Starts with empty rule collections. The scheduler is used only to build the identification
     * notifier, and the cache and debug sender are kept for use during method matching.
     */
    public TransformationRuleEngine(ISystemExcludeManager systemExcludeManager, IAgentScheduledExecutorService globalScheduler, TranformationInfoCache tranformationInfoCache
    								, IAgentDebugEventSenderBase debugEventSender)
    {
        this.lock = new BCILock("TransformationRuleEngine");

        // The anonymous subclass only forwards add to super, so the set behaves exactly like a
        // plain ADHashSet.
        this.transformationRules = new ADHashSet<AClassTransformationRule>() {
            @Override
            public boolean add(AClassTransformationRule o) {
                return super.add(o);
            }
        };

        this.identificationRules = new HashSet<ClassIdentificationRule>();

        this.classNameMatchRules = new HashMap<String, Set<AClassTransformationRule>>();

        // Identified classes are handed to this notifier with the scheduler it was given, not to
        // listeners called directly here.
        this.identificationNotifier = new ClassIdentificationNotifier(globalScheduler);

        this.systemExcludeManager = systemExcludeManager;
        this.tranformationInfoCache = tranformationInfoCache;
        this.debugEventSender = debugEventSender;
    }

    /**
     * Replaces the whole list, and later matching checks read the new list. Passing null disables
     * interceptor exclusion, as isInterceptorExcluded shows.
     */
    public void setExcludeInterceptors(List<String> excludeInterceptors)
    {
        this.excludeInterceptors = excludeInterceptors;
    }

    public TransformationInfo getTransformationInfo(int transformationId)
    {
        return tranformationInfoCache.getTransformationInfo(transformationId);
    }

    public TranformationInfoCache getTranformationInfoCache() {
		return tranformationInfoCache;
	}


	/**
	 * Looks in the collection that registration would have chosen. Exact class-name rules are
	 * looked up in their per-name set; if that name has no set, the check falls through to the
	 * general set.
	 */
	public boolean containsRule(AClassTransformationRule rule) throws TimeoutWaitingForLockException
    {
        lock.synchronize();
        try {
            String className = getClassNameIfMatchClassNameRule(rule);
            if(className != null && this.classNameMatchRules.get(className) != null)
            {
                return this.classNameMatchRules.get(className).contains(rule);
            }

            return this.transformationRules.contains(rule);

        } finally {
            lock.unsynchronize();
        }
    }

    /**
     * Passes true so that registering an equal rule a second time logs a warning, and for general
     * rules also the stack trace of the first registration.
     */
    public void registerTransformationRule(AClassTransformationRule rule)
    {
        try {
            registerTransformationRuleInternal(rule, true);
        } catch (TimeoutWaitingForLockException e) {
            BCTLoggerUtil.printStackTrace(e);
        }
    }

    /**
     * Passes false, so an equal rule that is already present is accepted without a warning.
     */
    public void registerTransformationRuleIfAbsent(AClassTransformationRule rule)
    {
        try {
            registerTransformationRuleInternal(rule, false);
        } catch (TimeoutWaitingForLockException e) {
            BCTLoggerUtil.printStackTrace(e);
        }
    }

    /**
     * Registers the rules one at a time, taking the lock for each. A lock timeout ends the loop,
     * so the rules after it in the set are not registered.
     */
    public void registerTransformationRulesIfAbsent(Set<? extends AClassTransformationRule> rules)
    {
        try {
            for(AClassTransformationRule rule : rules)
            {
                registerTransformationRuleInternal(rule, false);
            }
        } catch (TimeoutWaitingForLockException e) {
            BCTLoggerUtil.printStackTrace(e);
        }
    }

    private void registerTransformationRuleInternal(AClassTransformationRule rule, boolean logWarningIfNotPresent) throws TimeoutWaitingForLockException
    {
        // Runs before the lock is taken, so any class loading it causes happens outside the lock.
        rule.preLoadReferencedClasses();
		lock.synchronize();
        try {
            if (rule instanceof TransformationRule)
            {
                Class<? extends AMethodInterceptor> interceptorClass = ((TransformationRule) rule).getInterceptor();
                // Fast interceptors are instantiated once per class name and bound as instances. A
                // class without a no-arg constructor is only logged, and the rule is still
                // registered below.
                if (AgentReflectionUtility.isAssignableFrom(IFastMethodInterceptor.class, interceptorClass))
                {
                    try
                    {
                        // Checks the registry by name so that a second rule using the same fast
                        // interceptor does not create a second instance.
                        if (!FastInterceptorClassRegistryBoot.isRegistered(interceptorClass.getName()))
                        {
                            if (AgentReflectionUtility.hasNoArgConstructor(interceptorClass))
                            {
                                // Create an instance of the interceptor and register it.
                                IFastMethodInterceptor interceptor = (IFastMethodInterceptor) interceptorClass.newInstance();
                                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(interceptor);
                            } else
                            {
                                fileLogger.info("The default empty constructor for interceptor " + interceptorClass + " does not exist. " +
                                        "This is most likely a dagger injected interceptor class.");
                            }
                        }
                    } catch (InstantiationException e)
                    {
                        fileLogger.error("Error in instantiating interceptor " + interceptorClass + ", for rule " + rule, e);
                        // These returns leave before the rule is stored, so a rule whose fast
                        // interceptor cannot be built is not registered. The finally block still
                        // releases the lock.
                        return;
                    } catch (IllegalAccessException e)
                    {
                        fileLogger.error("Error in accessing interceptor " + interceptorClass + ", for rule " + rule, e);
                        return;
                    } catch (NoClassDefFoundError e)
                    {
                        fileLogger.error("Error in instantiating interceptor " + interceptorClass + ", for rule " + rule, e);
                        return;
                    }
                }else
                {
                    /**
                     * Add the interceptor class to the interceptor registry.
                     */
                    try
                    {
                        // Non-fast interceptors are bound by class name only when the registry
                        // knows no name for them. Any Throwable here is logged, and registration
                        // goes on.
                        String interceptorName = InterceptorClassRegistryBoot.getInterceptorName(interceptorClass);

                        if (interceptorName == null)
                        {
                            InterceptorClassRegistryBoot.getRegisteredImplementation().bindClass(interceptorClass.getName(), interceptorClass);
                        }

                    } catch (Throwable t)
                    {
                        fileLogger.error("Error in bindClass for interceptor " + interceptorClass, t);
                    }

                }

            }

            // Exact class-name rules go to the per-name map. The return keeps them out of the
            // general set.
            String className = getClassNameIfMatchClassNameRule(rule);
            if (className != null)
            {
                registerClassNameMatchRule(className, rule, logWarningIfNotPresent);
                return;
            }

			// With warnings on, a duplicate is reported along with the original rule's recorded
			// stack trace, if there is one, and the stored rule is kept unchanged.
			if( logWarningIfNotPresent && transformationRules.contains(rule))
	        {
		        AClassTransformationRule originalRule = (AClassTransformationRule) transformationRules.getOriginalKey(rule);
	            fileLogger.warn("Transformation rule already registered", new IllegalArgumentException("Transformation Rule already registered : "+rule));

				if(originalRule.stackTrace !=  null)
				{
					fileLogger.warn("original rule was registered from:");
					for(int i=0; i< originalRule.stackTrace.length;i++)
					{
						StackTraceElement stackTraceElement = originalRule.stackTrace[i];
						fileLogger.warn(stackTraceElement.toString());
					}
				}
	            return;
	        }
	        // The rule goes into the set before registerRule applies its side effects: the
	        // system-exclude override, interceptor binding and mid-method filter tracking.
	        transformationRules.add(rule);
            registerRule(rule);
        } finally {
            lock.unsynchronize();
        }
    }

	/**
	 * Passes true, so removing a rule that is not registered logs a warning.
	 */
	public void unregisterTransformationRule(AClassTransformationRule rule)
    {
        try {
            unregisterTransformationRuleInternal(rule, true);
        } catch (TimeoutWaitingForLockException e) {
            BCTLoggerUtil.printStackTrace(e);
        }
    }

    /**
     * Removes each rule quietly. A lock timeout stops the loop, and the remaining rules stay
     * registered.
     */
    public void unregisterTransformationRulesIfPresent(Set<? extends AClassTransformationRule> rules)
    {
        try {
            for(AClassTransformationRule rule : rules) {
                unregisterTransformationRuleInternal(rule, false);
            }
        } catch (TimeoutWaitingForLockException e) {
            BCTLoggerUtil.printStackTrace(e);
        }
    }

    /**
     * Picks the collection with the same class-name test that registration uses, so a rule is
     * removed from the place it was added to.
     */
    private void unregisterTransformationRuleInternal(AClassTransformationRule rule, boolean logWarningIfNotPresent) throws TimeoutWaitingForLockException
    {
        lock.synchronize();
        try {
            String className = getClassNameIfMatchClassNameRule(rule);
            if (className != null)
            {
                unregisterClassNameMatchRule(className, rule, logWarningIfNotPresent);
                return;
            }
            boolean remove = this.transformationRules.remove(rule);
            if (logWarningIfNotPresent && !remove)
            {
                fileLogger.warn("Transformation rule NOT registered", new IllegalArgumentException(
                        "Transformation Rule not registered : " + rule));
            }
        } finally {
            lock.unsynchronize();
        }

    }

    /**
     * Only a MatchClassNameFilter with match type EQUALS gives a key; every other filter or match
     * type returns null and is treated as a general rule. The dots become slashes so the key can
     * be compared with basicClassInfo.getClassName() in checkBasicClassFilters.
     */
    private String getClassNameIfMatchClassNameRule(AClassTransformationRule rule)
    {

        ClassMethodFilter filter = rule.getFilter();
        if (filter instanceof MatchClassNameFilter && ((MatchClassNameFilter) filter).getClassMatch().getMatchType() == StringMatchBootType.EQUALS)
        {
            return ((MatchClassNameFilter) filter).getClassMatch().getMatchPattern().replace('.', '/');
        }

        return null;
    }

    /**
     * Creates the per-name set the first time a class name is seen. This method takes the lock
     * itself, nested inside the caller's hold of the same lock.
     */
    private void registerClassNameMatchRule(String className, AClassTransformationRule rule, boolean logWarningIfNotPresent) throws TimeoutWaitingForLockException
    {
        lock.synchronize();
        try{
            Set<AClassTransformationRule> rules = this.classNameMatchRules.get(className);
            if (rules == null)
            {
                rules = new HashSet<AClassTransformationRule>();
                this.classNameMatchRules.put(className, rules);
            }
            // The duplicate warning here carries only the rule, not the original's stack trace.
            if (logWarningIfNotPresent && rules.contains(rule))
            {
                fileLogger.warn("Match Class name rule already registered ",
                        new IllegalArgumentException("Already registered Rule +" + rule));
                return;
            }
            rules.add(rule);
            registerRule(rule);
        } finally {
            lock.unsynchronize();
        }
    }

    /**
     * Returns false when the name has no set, and also when warnings are on and the rule was
     * absent. With warnings off it returns true even if nothing was removed. Sets left empty stay
     * in the map.
     */
    private boolean unregisterClassNameMatchRule(String className, AClassTransformationRule rule, boolean logWarningIfNotPresent) throws TimeoutWaitingForLockException
    {
        lock.synchronize();
        try{
            Set<AClassTransformationRule> ruleSet = this.classNameMatchRules.get(className);
            if (ruleSet == null)
            {
                fileLogger.warn("No class name match rule to unregister for class name [" + className + "] ");
                return false;
            }
            boolean remove = ruleSet.remove(rule);
            if (logWarningIfNotPresent && !remove)
            {
                fileLogger.warn("No class name match rule to unregister " + rule);
                return false;
            }
            return true;
        } finally {
            lock.unsynchronize();
        }
    }

    /**
     * Side effects shared by both registration paths. It runs only after a rule has been stored.
     */
    private void registerRule(AClassTransformationRule rule)
    {
        ClassMethodFilter filter = rule.getFilter();
        // a rule matching a system-excluded class name overrides that system exclude
        if (filter instanceof MatchClassNameFilter) {
            StringMatchBoot classMatch = ((MatchClassNameFilter) filter).getClassMatch();
            // The pattern is passed in dot form, as written in the rule. The override wraps the
            // rule's own StringMatchBoot.
            if (isSystemExclude(classMatch.getMatchPattern())) {
                overrideSystemExclude(new SystemExcludeOverride(classMatch));
            }
        }
        if (rule instanceof TransformationRule)
        {
            Class interceptor = ((TransformationRule) rule).getInterceptor();
            // Binds the interceptor under the internal name that ASMTypes gives for its class, in
            // addition to any binding made in registerTransformationRuleInternal.
            InterceptorClassRegistryBoot.bindClass(ASMTypes.getInstance().getInternalName(interceptor), interceptor);
            // Recording the filter here makes hasMidMethodInterceptors answer true for the classes
            // and methods this rule matches.
            if (((TransformationRule)rule).hasMidMethodInterceptor()){
                this.classMethodFiltersWithMidInterceptor.put(filter, filter);
            }
        }
    }

    /**
     * Looks up an id issued by checkUltimateMethodMatch. Each match draws a new id, so several ids
     * can lead to the same rule.
     */
    public TransformationRule getRuleFromMidMethodId(int midMethodId){
        return this.midMethodIdToRule.get(midMethodId);
    }

	public void registerClassIdentificationRule(ClassIdentificationRule rule)
    {
        // Like unregistering, adding an identification rule takes the lock, because the set is a
        // plain HashSet read under the lock.
        try {
            lock.synchronize();
            try {
                this.identificationRules.add(rule);
            } finally {
                lock.unsynchronize();
            }
        } catch (TimeoutWaitingForLockException e) {
            BCTLoggerUtil.printStackTrace(e);
        }
    }

    public void unregisterClassIdentificationRule(ClassIdentificationRule rule)
    {
        try {
            unregisterClassIdentificationRuleInternal(rule);
        } catch (TimeoutWaitingForLockException e) {
            BCTLoggerUtil.printStackTrace(e);
        }
    }

    /**
     * Takes the lock because identification rules are iterated under it in
     * checkBasicClassIdentificationFilters.
     */
    private void unregisterClassIdentificationRuleInternal(ClassIdentificationRule rule) throws TimeoutWaitingForLockException
    {
        lock.synchronize();
        try {
            this.identificationRules.remove(rule);
        } finally {
            lock.unsynchronize();
        }
    }

    /**
     * All exclude handling below is passed straight to the system exclude manager. This class
     * keeps none of that state.
     */
    public void overrideSystemExclude(SystemExcludeOverride excludeOverride)
    {
        systemExcludeManager.overrideSystemExclude(excludeOverride);
    }

    /**
     * Applies the overrides one by one, in the set's iteration order.
     */
    public void overrideSystemExcludes(Set<SystemExcludeOverride> excludeOverrides)
    {
        for (SystemExcludeOverride excludeOverride : excludeOverrides)
        {
            systemExcludeManager.overrideSystemExclude(excludeOverride);
        }
    }

    public boolean isSystemExclude(String className)
    {
        return systemExcludeManager.isSystemExcludePackage(className);
    }

    public void removeSystemExcludeOverride(SystemExcludeOverride excludeOverride)
    {
        systemExcludeManager.removeSystemExcludeOverride(excludeOverride);
    }

    /**
     * Removes each override separately, with no lock and no rollback between them.
     */
    public void removeSystemExcludeOverrides(Set<SystemExcludeOverride> excludeOverrides)
    {
        for (SystemExcludeOverride excludeOverride : excludeOverrides)
        {
            systemExcludeManager.removeSystemExcludeOverride(excludeOverride);
        }
    }

    public void addCustomExclude(CustomExclude customExclude) {
        systemExcludeManager.addCustomExclude(customExclude);
    }

    public void removeCustomExclude(CustomExclude customExclude) {
        systemExcludeManager.removeCustomExclude(customExclude);
    }

    /**
     * Returns false when the list is null. The registry name is looked up for each call, so
     * renaming in the registry changes the result.
     */
    private boolean isInterceptorExcluded(Class clazz)
    {
        return this.excludeInterceptors != null && this.excludeInterceptors.contains(InterceptorClassRegistryBoot.getInterceptorName(clazz));
    }
    
    /**
     * Only stores the flag and logs when it is turned on. The flag is read in
     * checkRuntimeClassFilters.
     */
    public void setExcludeNonClassTypeForTransformation(boolean value)
    {
    	this.excludeNonClassTypeForTransformation = value;
    	if(this.excludeNonClassTypeForTransformation)
    	{
    		BCTLoggerUtil.warn("Disable transformation of non class types (annotations, interfaces & enums)");
    	}
    }
    
    /**********************     EVALUATION METHODS       *************************/
    
    /* Whether any rule with a mid-method interceptor matches the given class and method */
    public boolean hasMidMethodInterceptors(BasicClassInfo classInfo, MethodInfo methodInfo)
    {
        // Stops at the first filter whose class filter and method filter both match. This scan
        // does not take the rule lock.
        for (ClassMethodFilter filter : this.classMethodFiltersWithMidInterceptor.keySet()){
            if (filter.getBasicClassFilter().matchClass(classInfo) && filter.getMethodFilter().matchMethod(methodInfo)){
                return true;
            }
        }
        return false;
    }

	/* Initial check of the transformation rules as applied to the received basicClassInfo */
	public AClassTransformationRule[] checkBasicClassFilters(BasicClassInfo basicClassInfo) throws TimeoutWaitingForLockException
    {
		// The whole scan of both collections runs under the lock, so rules registered at the same
		// time are either fully seen or not seen at all.
		lock.synchronize();
		try {
            // The loader string tells apart classes of the same name from different class loaders
            // in the match log.
            BCTLoggerUtil.matchingClassname(basicClassInfo.getClassName()+getClassLoaderString(basicClassInfo.getLoader()));
			List<AClassTransformationRule> matchedRules = EMPTY_TRANSFORMATION_RULE_LIST;

            // A single lookup finds the exact-name rules. In the returned array they come before
            // the matches from the general set.
            Set<AClassTransformationRule> classMatchRules = this.classNameMatchRules.get(basicClassInfo.getClassName());

            if (classMatchRules != null)
            {
                for (AClassTransformationRule rule : classMatchRules)
                {
                    if(checkBasicClassFilter(rule, basicClassInfo))
                    {
                        // The list is allocated only when the first rule matches, so classes with
                        // no matching rule allocate nothing.
                        if (matchedRules == EMPTY_TRANSFORMATION_RULE_LIST) {
                            matchedRules = new ArrayList<AClassTransformationRule>();
                        }
                        matchedRules.add(rule);
                    }
                }
            }

            // Every general rule is tested against every class, so the cost grows with the size of
            // this set.
            Iterator<AClassTransformationRule> ite = this.transformationRules.iterator();
			while(ite.hasNext())
            {
                AClassTransformationRule rule = ite.next();
                if(checkBasicClassFilter(rule, basicClassInfo))
                {
                    if (matchedRules == EMPTY_TRANSFORMATION_RULE_LIST) {
                        matchedRules = new ArrayList<AClassTransformationRule>();
                    }
                    matchedRules.add(rule);
                }
            }
            BCTLoggerUtil.classMatchFound(!(matchedRules.size() <= 0));
			// Returns the shared empty array in place of a new zero-length one.
			if (matchedRules == EMPTY_TRANSFORMATION_RULE_LIST)
            {
				return EMPTY_TRANSFORMATION_RULE_ARRAY;
			}
            return matchedRules.toArray(new AClassTransformationRule[matchedRules.size()]);
		} finally {
			lock.unsynchronize();
		}

	}

	private boolean checkBasicClassFilter(AClassTransformationRule rule, BasicClassInfo basicClassInfo) {
		// After a class-filter match, a rule whose interceptor is in the exclude list is rejected
		// and logged. Identification rules do not go through this check.
		boolean matches = rule.getFilter().getBasicClassFilter().matchClassWithLogging(basicClassInfo);
		// match the class but the interceptor maybe disabled
		if(matches && rule instanceof TransformationRule){
			Class interceptor = ((TransformationRule) rule).getInterceptor();
			if (isInterceptorExcluded(interceptor))
			{
				matches = false;
				BCTLoggerUtil.interceptorDisabled(interceptor.getName(), rule.toString());					
			}
		}	
		return matches;
	}

	/**
	 * Rules whose bytecode filter is ALLByteCodeClassFilter need no bytecode stage, so they are
	 * notified here as soon as the basic filter matches. All other matching rules are returned for
	 * checkByteCodeClassIdentificationFilters.
	 */
	public ClassIdentificationRule[] checkBasicClassIdentificationFilters(BasicClassInfo basicClassInfo) throws TimeoutWaitingForLockException
    {
		lock.synchronize();
		try {
            BCTLoggerUtil.matchingClassnameIdentification(basicClassInfo.getClassName());
            List<ClassIdentificationRule> matchedRules = new ArrayList<ClassIdentificationRule>();
			Iterator<ClassIdentificationRule> iter = this.identificationRules.iterator();
			while (iter.hasNext())
            {
				ClassIdentificationRule classIdentificationRule = iter.next();
				if (classIdentificationRule.getFilter().getBasicClassFilter().matchClassWithLogging(basicClassInfo))
                {
                    if (classIdentificationRule.getFilter().getByteCodeClassFilter() instanceof ALLByteCodeClassFilter)
                    {
                        BCTLoggerUtil.classIdentified(basicClassInfo.getClassName());
                        // The notification is queued while the lock is still held.
                        this.identificationNotifier.sendClassIdentification(basicClassInfo, classIdentificationRule);
                    } else
                    {
                        matchedRules.add(classIdentificationRule);
                    }
				}
			}
            return matchedRules.toArray(new ClassIdentificationRule[matchedRules.size()]);
		} finally {
			lock.unsynchronize();
		}
	}

    /**
     * Narrows an earlier stage's result by each rule's bytecode filter, keeping their order. No
     * lock is taken because only the passed array is read. An empty input gives an empty result.
     */
    public AClassTransformationRule[] checkByteCodeClassFilters(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo,
                                                                ByteCodeClassInfo byteCodeClassInfo, AClassTransformationRule[] previousMatchedRules)
    {
        BCTLoggerUtil.matchingClassBytecode();
		List<AClassTransformationRule> matchedRules = new ArrayList<AClassTransformationRule>();
		for (AClassTransformationRule rule : previousMatchedRules)
        {
			if(rule.getFilter().getByteCodeClassFilter().matchClassWithLogging(basicClassInfo, runtimeClassInfo, byteCodeClassInfo))
            {
				matchedRules.add(rule);
			}
		}

        BCTLoggerUtil.classMatchFound(!(matchedRules.size() <= 0));
		return matchedRules.toArray(new AClassTransformationRule[matchedRules.size()]);
	}

    /**
     * Same filtering as the overload above, but typed as TransformationRule[] so the result can go
     * straight to checkUltimateMethodMatch.
     */
    public TransformationRule[] checkByteCodeClassFilters(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo,
                                                                ByteCodeClassInfo byteCodeClassInfo, TransformationRule[] previousMatchedRules)
    {
        BCTLoggerUtil.matchingClassBytecode();
        List<TransformationRule> matchedRules = new ArrayList<TransformationRule>();
		for (TransformationRule rule : previousMatchedRules)
        {
			if(rule.getFilter().getByteCodeClassFilter().matchClassWithLogging(basicClassInfo, runtimeClassInfo, byteCodeClassInfo))
            {
				matchedRules.add(rule);
			}
		}

        BCTLoggerUtil.classMatchFound(!(matchedRules.size() <= 0));
		return matchedRules.toArray(new TransformationRule[matchedRules.size()]);
	}

	/**
	 * Notifies once for each rule whose bytecode filter matches, this time with the runtime and
	 * bytecode info included. Nothing is returned.
	 */
	public void checkByteCodeClassIdentificationFilters(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo,
                                                        ByteCodeClassInfo byteCodeClassInfo, ClassIdentificationRule[] previousMatchedRules)
    {
		for (ClassIdentificationRule rule : previousMatchedRules)
        {
			if (rule.getFilter().getByteCodeClassFilter().matchClassWithLogging(basicClassInfo, runtimeClassInfo, byteCodeClassInfo))
            {
                BCTLoggerUtil.classIdentified(basicClassInfo.getClassName());
				identificationNotifier.sendClassIdentification(basicClassInfo, runtimeClassInfo, byteCodeClassInfo, rule);
			}
		}
	}

    public AClassTransformationRule[] checkRuntimeClassFilters(BasicClassInfo basicClassInfo, RuntimeClassInfo runtimeClassInfo,
                                                               AClassTransformationRule[] previousMatchedRules)
    {
        BCTLoggerUtil.matchingRuntimeClass();
		List<AClassTransformationRule> matchedRules = new ArrayList<AClassTransformationRule>();
        /**
         * Non class types are filtered out when excludeNonClassTypeForTransformation is set.
        */
        boolean ignoreBCIForNonClassTypes =  (runtimeClassInfo.getHelper().isNonClassType() && this.excludeNonClassTypeForTransformation); 
        if (!ignoreBCIForNonClassTypes)
        {
            for (AClassTransformationRule rule : previousMatchedRules)
            {
                if (rule.getFilter().getRuntimeClassFilter().matchClassWithLogging(basicClassInfo, runtimeClassInfo))
                {
                    matchedRules.add(rule);
                }
            }
        }

        BCTLoggerUtil.classMatchFound(!(matchedRules.size() <= 0));
		return matchedRules.toArray(new AClassTransformationRule[matchedRules.size()]);
	}

	/**
	 * Checks run in this order: method filter, then the blacklist filter, then the
	 * excluded-class-method filter. A hit in either exclusion filter rejects the method, and trace
	 * output is printed only when traceEnabledForMethod is true.
	 */
	public boolean checkBasicMethodMatchForRule(AClassTransformationRule rule,
                                                String className, MethodInfo methodInfo, boolean traceEnabledForMethod)
    {
        if (rule.getFilter().getMethodFilter().matchMethodWithLogging(methodInfo))
        {
            if (traceEnabledForMethod)
                BCTLoggerUtil.println(String.format("%s matches class %s and MethodInfo %s", rule, className, methodInfo));

            if (rule.getBlackListedClassMethodFilter().excludeClassAndMethodCall(className, methodInfo.getName(), methodInfo.getDesc())) {
                if (traceEnabledForMethod)
                    BCTLoggerUtil.println(String.format("%s is excluded for Blacklisted class %s and MethodInfo %s", rule,
                            className, methodInfo));
                return false;
            }

			if (rule.getExcludedClassMethodFilter().excludeClassAndMethodCall(className, methodInfo.getName(), methodInfo.getDesc()))	{
                if(traceEnabledForMethod)
                    BCTLoggerUtil.println(String.format("%s is excluded for class %s and MethodInfo %s", rule, className, methodInfo));
				return false;
			}

			return true;
		}
		return false;	
	}

	/*
	 * Decide for each rule whether it matches the method, and if so notify the rule and build the
	 * transformation info for its interceptor.
	 */
    public TransformationInfo[] checkUltimateMethodMatch(String className, ClassLoader classLoader,
                                                         TransformationRule[] classMatchingTransformationRules,
                                                         MethodInfo methodInfo, boolean traceEnabledForMethod)
    {
        // With tracing on, prints the candidate rules for this method before any of them is
        // checked.
        if (traceEnabledForMethod) {
            if (classMatchingTransformationRules != null && classMatchingTransformationRules.length > 0) {
                BCTLoggerUtil.println(String.format("The following TransformationRules passed to checkUltimateMethodMatch() for class %s and " +
                        "MethodInfo %s", className, methodInfo));
                for (TransformationRule rule : classMatchingTransformationRules) {
                    BCTLoggerUtil.println(String.format("   %s", rule));
                }
            }
        }
        // The method is identified by name plus descriptor, for example "run (()V)", so overloads
        // show up separately in the log.
        String methodName = methodInfo.getName() + " (" + methodInfo.getDesc() + ")";

        // Allow multiple interceptors per method
        BCTLoggerUtil.matchingMethod(methodName);
        // Keyed by interceptor class name, so several rules with the same interceptor share one
        // TransformationInfo. For example, two rules using interceptor X and one using Y give two
        // infos, and X's info lists two matching rules.
        Map<String, TransformationInfo> interceptorClassNameVsTransformationInfo =
                new HashMap<String, TransformationInfo>();
        for (TransformationRule interceptorRule : classMatchingTransformationRules) {
            if (checkBasicMethodMatchForRule(interceptorRule, className, methodInfo, traceEnabledForMethod)) {
                Class<? extends AMethodInterceptor> interceptor = interceptorRule.getInterceptor();
                String interceptorClassName = interceptor.getName();
                // The exclude list is checked again at method level, because it may have changed
                // since the class stage.
                if (isInterceptorExcluded(interceptor)) {
                    BCTLoggerUtil.interceptorDisabled(interceptorClassName, interceptorRule.toString());
                } else {
                    try {
                        // May throw TransformationLimitExceededException, which skips this rule
                        // for the method. In that case no mid-method id is taken.
                        interceptorRule.checkShouldApplyToClass(className, classLoader);
                        if (interceptorRule.hasMidMethodInterceptor()) {
                            // Each match draws a new id. The rule's mid-method info keeps only the
                            // latest id, while midMethodIdToRule keeps every id issued.
                            int midMethodId = getMidMethodId();
                            midMethodIdToRule.put(midMethodId, interceptorRule);
                            interceptorRule.getMidMethodInfo().setMidMethodId(midMethodId);
                        }
                        TransformationInfo transformationInfo =
                                interceptorClassNameVsTransformationInfo.get(interceptorClassName);

                        if (transformationInfo == null) {
                            int transformationId = getTransformationId(interceptor);
                            int priority = getInterceptorPriority(interceptor);

                            transformationInfo = createTransformationInfo(interceptor,
                                    transformationId, priority, className, methodInfo);
                            interceptorClassNameVsTransformationInfo.put(interceptorClassName, transformationInfo);

                            // Notify Transformation Property Listeners
                            interceptorRule.notifyRuleListeners(className, methodInfo, transformationId);
                            tranformationInfoCache.putTransformationInfo(transformationId, transformationInfo);
                            String interceptorDescription = InterceptorClassRegistryBoot.getInterceptorDescription(interceptor);
                            BCTLoggerUtil.applyingMethodInterceptor(className, methodName, interceptorDescription, transformationId);
                            if (debugEventSender.hasTransformationListener()) {
                                debugEventSender.onEvent(new AgentDebugTransformationEvent("transform", className,
                                        methodName, interceptorDescription));
                            }
                        }

                        // Every matching rule, first or later, is added to the info, counted for
                        // the class and told the class name.
                        transformationInfo.addMatchingTransformationRule(interceptorRule);
                        InstrumentationTracker.trackInstrumentationForClass(className, interceptorRule);
                        interceptorRule.addModifiedClassName(className);
                        if (traceEnabledForMethod) {
                            BCTLoggerUtil.println(String.format("%s notified for match with class %s and " +
                                    "MethodInfo %s", interceptorRule, className, methodInfo));
                        }
                    } catch (TransformationLimitExceededException e) {
                        BCTLoggerUtil.methodLimitedFromTransformation(e.getMessage());
                    } catch (ReflectionException e) {
                        BCTLoggerUtil.error("Exception caught ", e);
                    }
                }
            }
        }

        // Order the transformation infos by their natural (priority) ordering
        SortedSet<TransformationInfo> sortedByPriority =
                new TreeSet<TransformationInfo>(interceptorClassNameVsTransformationInfo.values());

        // Holds at most one entry per distinct interceptor class, ordered by TransformationInfo's
        // natural ordering. It is an empty array when nothing matched.
        return sortedByPriority.toArray(new TransformationInfo[sortedByPriority.size()]);
    }

    private int getTransformationId(Class<? extends AMethodInterceptor> interceptor) {
        // The id comes from the cache, keyed by the interceptor class, not from this engine's
        // counter.
        return this.tranformationInfoCache.getTransformationId(interceptor);
    }

    private int getMidMethodId(){
        // Ids are shared by every class and method this engine processes and only increase: 0, 1,
        // 2 and so on.
        return this.currMidMethodId.incrementAndGet(); 
    }

    private int getInterceptorPriority(Class<? extends AMethodInterceptor> interceptor)  {
        // interceptors without a getPriority() method fall back to priority 0
        try {
            return InterceptorClassRegistryBoot.getInterceptorPriority(interceptor);
        }
        catch(Exception e){
            BCTLoggerUtil.warn("Unexpected error: Method getPriority() not found in " + interceptor.getName());
        }
        return 0;
    }

    private TransformationInfo createTransformationInfo(Class<? extends AMethodInterceptor> interceptor,
            int transformationId, int priority, String className, MethodInfo methodInfo) throws ReflectionException {
        // The info starts with an empty rule list. The rules are added afterwards through
        // addMatchingTransformationRule.
        TransformationInfo transformationInfo = new TransformationInfo(transformationId, interceptor,
                new ArrayList(), priority, className, methodInfo);

        return transformationInfo;
    }

    public void setSystemExecludesFromConfigXML(IServiceConfigData serviceConfigData)
    {
        this.systemExcludeManager.setSystemExcludesFromConfigXML(serviceConfigData);
    }

    /**
     * Annotations, interfaces, enums, primitives and array classes, whose names start with "[",
     * such as "[Ljava.lang.String;", are excluded without asking the exclude manager.
     */
    public boolean excludeFromProcessing(Class clazz, ClassLoader loader)
    {
    	// anything but classes are excluded from BCI entirely
    	if (clazz.isAnnotation() || clazz.isInterface() || clazz.isEnum() || clazz.isPrimitive() || clazz.getName().startsWith("["))
    	{
			return true;
		}
    	
        // The name is converted to slash form, for example java.lang.String to java/lang/String,
        // and checked together with the class's own loader.
        String bciClassName = clazz.getName().replace('.', '/');
        if (excludeFromProcessing(bciClassName, clazz.getClassLoader())) {
            return true;
        }
        return false;
    }

    /*
     * Exclude a class from processing if the system exclude manager excludes it.
     */
    public boolean excludeFromProcessing(String className, ClassLoader loader)
    {
        return systemExcludeManager.excludeClass(className, loader);
    }

    /**
     * Asks the manager about one method of a class, with no class-loader context.
     */
    public boolean excludeFromProcessing(String className, String methodName)
    {
       return systemExcludeManager.excludeSpecificMethod(className, methodName);
    }

    /**
     * For example, a null loader gives " [ClassLoader: Bootstrap]", and another loader gives its
     * class name followed by "[hashcode]" and its identity-style hash.
     */
    public static String getClassLoaderString(ClassLoader loader)
    {
        if (loader == null)
        {
            return " [ClassLoader: Bootstrap]";
        }
        return" [ClassLoader]"+ loader.getClass().getName() + "[hashcode]"+loader.hashCode();
    }

	/**
	 * Stores the flag and logs a warning when the transformer is turned off. isTransformerDisabled
	 * returns the flag.
	 */
	public void setTransformerDisabled(boolean transformerDisabled) {
		this.transformerDisabled = transformerDisabled;
        if (transformerDisabled)
        {
            BCTLoggerUtil.warn("Class File Transformer disabled, no classes will be instrumented");
        }
    }

	public boolean isTransformerDisabled() {
		return transformerDisabled;
	}

	/**
	 * Builds a new set under the lock that joins the general rules with every per-name set.
	 * Changing the returned set does not affect the engine.
	 */
	public Set<AClassTransformationRule> getTransformationRules() throws TimeoutWaitingForLockException {
        HashSet<AClassTransformationRule> rules = null;
		lock.synchronize();
		try {
            rules = new HashSet<AClassTransformationRule>(this.transformationRules);
			for (Set<AClassTransformationRule> transformationRuleSet : this.classNameMatchRules.values())
            {
				rules.addAll(transformationRuleSet);
			}
		} finally {
			lock.unsynchronize();
		}
		return rules;
	}

	public Set<ClassIdentificationRule> getClassIdentificationRules(){
		// Returns a fresh copy, so callers can change it freely.
		return new HashSet<ClassIdentificationRule>(identificationRules);
	}

	public boolean enableOpcodeDebug(String className, String name)
    {
		Set<String> set = this.instructionsDebugClassMethods.get();
		String replace = className.replace('/', '.');
        return (set != null && (set.contains(replace + "/" + name) || set.contains(replace + "/*")));
	}

	/**
	 * Specifies which classes should have their instructions printed when they are instrumented
	 * 
	 * @param strings entries specified as className/methodName for specific methods
	 *        or className/* for all methods
	 * @return String[] of classnames to retransform
	 */
	public String[] printInstructions(List<String> strings) {
		HashSet<String> opcodeDebugStrings = new HashSet<String>();
		List<String> classesToRetransform = new ArrayList<String>();
		// Splits each entry at its first slash. For example, "com.example.Foo/bar" adds class
		// "com.example.Foo" for retransformation. An entry without a slash is logged and dropped,
		// and a class listed for several methods appears more than once.
		for (int i=0;i<strings.size();i++) {
			String classMethod = strings.get(i);
			int index = classMethod.indexOf('/');
			if (index != -1) {
				String className = classMethod.substring(0, index);
				classesToRetransform.add(className);
				opcodeDebugStrings.add(classMethod);
			} else {
				BCTLoggerUtil.warn("Bad format for print-instructions:" + classMethod);
			}
		}
		// Replaces the previous set in one step, so entries from an earlier call stop applying.
		instructionsDebugClassMethods.set(opcodeDebugStrings);
		return classesToRetransform.toArray(new String[classesToRetransform.size()]);
	}

    public void replaceTransformationRules(Class<?> clazz, List<AClassTransformationRule[]> listOfRulesToReplace) {
        // Passes the class and its replacement rule arrays to the cache, which holds the
        // transformation infos.
        tranformationInfoCache.replaceTransformationRules(clazz, listOfRulesToReplace);
    }

    public boolean isOverrideSystemExclude(SystemExcludeOverride excludeOverride) {
        return systemExcludeManager.isOverrideSystemExclude(excludeOverride);
    }

    public BCILock getLock()
    {
        // Returns the same lock that guards the rule collections, so callers can synchronize with
        // the engine's own reads and writes.
        return lock;
    }
}
