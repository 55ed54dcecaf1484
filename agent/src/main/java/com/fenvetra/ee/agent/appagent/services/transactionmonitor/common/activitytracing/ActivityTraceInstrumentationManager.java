/*
 * Turns activity-trace requests into bytecode-instrumentation rules and later takes them away
 * again. addToActive and removeFromActive keep a reference count per class name. The helper for
 * the target type runs only when a class's count goes from zero to one, or from one back to zero.
 * Map or collection accessors, constructors and custom class methods each have their own
 * BCIRuleApplier, so rebuilding one kind's rules leaves the other kinds alone. Cache targets go by
 * entity ID to the CustomMemoryStructureRuleApplier. Before a rule is applied, the class is
 * registered as a system-exclude override on the engine's transformation rule engine.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activitytracing;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CustomClassMethodActivityTraceInterceptor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.ActivityTraceForCollectionsMethodFilter;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.MapPutInterceptor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.OnDemandCollectionCaptureHandler;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections.OnDemandCollectionCaptureInterceptor;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.custommemorystructures.CustomMemoryStructureRuleApplier;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount.ClassInstanceCreationInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.ActivityTraceTarget;
import com.fenvetra.ee.controller.api.dto.ActivityTraceTargetType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ActivityTraceInstrumentationManager
{
	private final IADLogger logger =
		ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.ActivityTraceInstrumentationManager");
    /**
     * The JVM gives every constructor the name <init> in bytecode, so this string is used as the
     * method to match for constructor rules.
     */
    public final String CONSTRUCTOR = "<init>";
	/**
	 * Maps a class name to the number of active trace requests for it. removeFromActive deletes an
	 * entry once its count reaches zero.
	 */
	private final Map<String, AtomicInteger> instrumentationCounter;
	private final IBCIEngineService bciEngine;
	private final CustomMemoryStructureRuleApplier customMemStructureRuleApplier;
	/**
	 * There is one applier per kind of rule. Starting and finishing a set on one applier rebuilds
	 * only that applier's rules.
	 */
	private final BCIRuleApplier mapPutOrCollectionAddRuleApplier;

	private final BCIRuleApplier constructorRuleApplier;

	private final BCIRuleApplier customClassMethodTraceRuleApplier;

	private final BCIRuleApplier mapOrCollectionRuleApplier;

	public ActivityTraceInstrumentationManager(final IBCIEngineService bceEngine,
                                               final CustomMemoryStructureRuleApplier customRuleApplier)
	{
		instrumentationCounter = new ConcurrentHashMap<String, AtomicInteger>();
		this.bciEngine = bceEngine;
		this.customMemStructureRuleApplier = customRuleApplier;
		mapPutOrCollectionAddRuleApplier = new BCIRuleApplier(logger, bceEngine);
		constructorRuleApplier = new BCIRuleApplier(logger, bceEngine);
		customClassMethodTraceRuleApplier = new BCIRuleApplier(logger, bceEngine);
		mapOrCollectionRuleApplier = new BCIRuleApplier(logger, bceEngine);
 	}

	/**
	 * Counts one more request for className and applies instrumentation only for the first one.
	 * Example: with two calls for class X and CONSTRUCTOR_ACCESSOR, the first finds no counter,
	 * stores 1 and instruments. The second finds 1, raises it to 2 and applies nothing. The count
	 * is kept per class name even for CACHE_ACCESSOR, where the rule itself is chosen by addId.
	 */
	public void addToActive(final String className, final String methodName, final ActivityTraceTargetType targetType,
                            final long addId)
	{
		AtomicInteger counter = instrumentationCounter.get(className);
		boolean instrument;
		if (counter != null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("incrementing temporary instrumentation counter for class [" + className + "]");
			}
			// A counter still present at zero counts as a fresh start, so instrumentation is
			// applied again.
			instrument = (counter.get() == 0);
			counter.incrementAndGet();
		}
		else
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("adding new counter for class [" + className + "]");
			}
			counter = new AtomicInteger(1);
			instrumentationCounter.put(className, counter);
			instrument = true;
		}

		if (instrument)
		{
			switch (targetType)
			{
				case MAP_PUT_ACCESSOR:
				case COLLECTION_ADD_ACCESSOR:
					addMapOrCollectionInstrumentation(className);
					break;
				case CONSTRUCTOR_ACCESSOR:
					addConstructorInstrumentation(className);
					break;
				case CACHE_ACCESSOR:
					// Cache targets are identified by entity ID, not by class name, so the ID is
					// wrapped in a one-element set for the custom memory structure applier.
					addCustomMemoryStructureInstrumentation(Collections.singleton(addId));
					break;
				case TRACE_CUSTOM_CLASS_NAME_METHOD:
					addCustomClassMethodInstrumentation(className, methodName);
					break;
            }
		}
	}
    
    /**
     * Installs CustomClassMethodActivityTraceInterceptor on one exact class and method name. The
     * exclude override is registered first, so the class is not excluded when the rule is applied.
     * If retransformation fails, the error is reported through the logger and the override stays
     * registered.
     */
    private void addCustomClassMethodInstrumentation(final String className, final String methodName)
    {
        logger.info("Adding activity trace instrumentation for [" + className + "." + methodName + "]");

        //ensure that the System Exclude Lists don't exclude this class from being instrumented
        bciEngine.geTransformationRuleEngine().overrideSystemExclude(
                new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, className)));

        //create a filter and rule that will instrument this class and method
        ClassMethodFilter classFilter = new MatchClassNameFilter(className, new StringMatchBoot(
                    StringMatchBootType.EQUALS, methodName));
        TransformationRule rule = new TransformationRule(classFilter, CustomClassMethodActivityTraceInterceptor.class);
        rule.setBCIFixerExclude();

        try
        {
            customClassMethodTraceRuleApplier.startApplyingNewSet();
            customClassMethodTraceRuleApplier.applyInterceptor(rule);
            customClassMethodTraceRuleApplier.finishApplyingNewSet();

        } catch (UnableToRetransformException e)
        {
            e.sendError(logger, getClass().getSimpleName() + ".addCustomClassMethodInstrumentation()");
        }
    }

    /**
     * Empties this applier's whole set, which drops the custom-method rules of every class, not
     * only className. It then withdraws the exclude override for className. The override is
     * withdrawn even when retransformation fails, because that call comes after the try/catch.
     */
    private void removeCustomClassMethodInstrumentation(final String className)
    {
        logger.info("Removing activity trace instrumentation for [" + className + "]");
        try
        {
            customClassMethodTraceRuleApplier.startApplyingNewSet();
            customClassMethodTraceRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e)
        {
            e.sendError(logger, getClass().getSimpleName() + ".removeCustomClassMethodInstrumentation()");
        }

        bciEngine.geTransformationRuleEngine().removeSystemExcludeOverride(
                new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, className)));
    }

    private void addCustomMemoryStructureInstrumentation(final Set<Long> addIds)
	{
		customMemStructureRuleApplier.applyGetAndSetMethodInstrumentation(addIds);
	}

	private void removeCustomMemoryStructureInstrumentation(final Set<Long> addIds)
	{
		customMemStructureRuleApplier.removeGetAndSetMethodInstrumentation(addIds);
	}
	
	/**
	 * Starting and finishing an empty set clears every rule each applier holds. The first applier
	 * never receives rules in the shown code; map and collection rules go through
	 * mapOrCollectionRuleApplier, which is cleared as well.
	 */
	public void removeCollectionsInstrumentation()
    {
        try
        {
            mapPutOrCollectionAddRuleApplier.startApplyingNewSet();
            mapPutOrCollectionAddRuleApplier.finishApplyingNewSet();
            mapOrCollectionRuleApplier.startApplyingNewSet();
            mapOrCollectionRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e)
        {
            e.sendError(logger, getClass().getSimpleName() + ".removeCollectionsInstrumentation()");
        }
	}

    public void removeConstructorInstrumentation()
    {
        try
        {
            constructorRuleApplier.startApplyingNewSet();
            constructorRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e)
        {
            e.sendError(logger, getClass().getSimpleName() + ".removeConstructorInstrumentation()");
        }
    }

	public void removeCustomMemoryInstrumentation(final Set<Long> addIds)
	{
		customMemStructureRuleApplier.removeGetAndSetMethodInstrumentation(addIds);
	}

	/**
	 * Tears down everything for the given targets. The collection and constructor appliers are
	 * emptied outright. Every target's entity ID goes into one set for a single custom memory
	 * removal call. Each custom-method target also has its rules and exclude override removed. An
	 * empty targets set still clears the collection and constructor appliers.
	 */
	public void removeAllInstrumentation(final Set<ActivityTraceTarget> targets)
	{
		removeCollectionsInstrumentation();
		removeConstructorInstrumentation();
		Set<Long> addIds = new HashSet<Long>(targets.size());
		for (ActivityTraceTarget target : targets)
		{
			addIds.add(target.getTargetEntityID());
            if (target.getTargetType() == ActivityTraceTargetType.TRACE_CUSTOM_CLASS_NAME_METHOD)
            {
                removeCustomClassMethodInstrumentation(target.getInvokedClassName());
            }
		}
        removeCustomMemoryInstrumentation(addIds);
	}

	/**
	 * Releases one request for className. Only the call that brings the count to zero removes the
	 * map entry and undoes instrumentation for targetType. Example: after two addToActive calls
	 * for X, the first removeFromActive leaves 1 and does nothing more, and the second reaches 0
	 * and removes. When no entry exists, the call only logs.
	 */
	public void removeFromActive(final String className, final ActivityTraceTargetType targetType, final long addId)
	{
		AtomicInteger counter = instrumentationCounter.get(className);
		if (counter == null)
		{
			if (logger.isDebugEnabled())
			{
				logger.warn("could not find any active session for class name class [" + className + "]");
			}
		}
		else
		{
			int currentVal = counter.decrementAndGet();
			if (currentVal == 0)
			{
				instrumentationCounter.remove(className);
				if (logger.isDebugEnabled())
				{
					logger.debug("removing temporary instrumentation for class name [" + className + "]");
				}
				switch (targetType)
				{
					case MAP_PUT_ACCESSOR:
					case COLLECTION_ADD_ACCESSOR:
						// Map and collection rules are not removed here. They stay until
						// removeCollectionsInstrumentation or removeAllInstrumentation empties the
						// appliers.
						removeMapOrCollectionInstrumentation();
						break;
					case CONSTRUCTOR_ACCESSOR:
						removeConstructorInstrumentation(className);
						break;
					case CACHE_ACCESSOR:
						removeCustomMemoryStructureInstrumentation(Collections.singleton(addId));
						break;
					case TRACE_CUSTOM_CLASS_NAME_METHOD:
						removeCustomClassMethodInstrumentation(className);
						break;
                }
			}
		}
	}

	/**
	 * Works only for a class already loaded in the JVM, since its methods are read by reflection
	 * to build the rules. Otherwise an error is logged and nothing is applied. Once
	 * OnDemandCollectionCaptureHandler has captured a collection,
	 * OnDemandCollectionCaptureInterceptor is used instead of MapPutInterceptor. All rules for the
	 * class go into one new set on mapOrCollectionRuleApplier.
	 */
	private void addMapOrCollectionInstrumentation(final String className)
	{
		logger.info("Adding instrumentation to trace [" + className + "]");
		Class cls = getClassFromLoadedClasses(className);
		if (null != cls)
		{
			Class<? extends AMethodInterceptor> interceptorClz = MapPutInterceptor.class;
			if (OnDemandCollectionCaptureHandler.collectionCapturedAtleastOnce)
			{
				interceptorClz = OnDemandCollectionCaptureInterceptor.class;
			}
			List<TransformationRule> rules = createMethodRules(cls,
				new ActivityTraceForCollectionsMethodFilter(true, true), interceptorClz);
			try
			{
				mapOrCollectionRuleApplier.startApplyingNewSet();
				for (int i = 0; i < rules.size(); i++)
				{
					TransformationRule rule = rules.get(i);
					mapOrCollectionRuleApplier.applyInterceptor(rule);
				}
				mapOrCollectionRuleApplier.finishApplyingNewSet();
			}
			catch (UnableToRetransformException e)
			{
				e.sendError(logger, getClass().getSimpleName() + ".addMapInstrumentation()");
			}
		}
		else
		{
			logger.error("[" + className + "] was not found among loaded classes. " +
						  "Will not be able to trace activity.");
		}
	}

	private void removeMapOrCollectionInstrumentation()
	{
		// intentionally a no-op
	}

	/**
	 * Scans every class the Instrumentation reports as loaded and returns the first whose name
	 * matches exactly, or null. If several class loaders hold a class with this name, only the
	 * first one in the array is used.
	 */
	private Class getClassFromLoadedClasses(final String fQClassName)
	{
		Class[] classes = bciEngine.getInstrumentation().getAllLoadedClasses();
		if (null != classes)
		{
			for (int i = 0; i < classes.length; i++)
			{
				Class cls = classes[i];
				if (cls.getName().equals(fQClassName))
				{
					return cls;
				}
			}
		}
		return null;
	}

	/**
	 * Walks from cls up through its superclasses and makes one rule for each wanted method name,
	 * in the class that declares it. A name leaves the set on its first match, so the most derived
	 * declaring class wins. The walk ends when the set is empty or the top of the hierarchy is
	 * passed. Example: wanted names {a, b}, where cls declares a and its parent declares a and b,
	 * give rules for cls.a and parent.b.
	 */
	private List<TransformationRule> createMethodRules(final Class cls,
													    final ActivityTraceForCollectionsMethodFilter methodFilter,
													    final Class<? extends AMethodInterceptor> interceptorClz)
	{
		HashSet<String> methodsToMatch = methodFilter.getIncludeAndGrowthMethods();
		List<TransformationRule> rules = new ArrayList<TransformationRule>();
		Class currentClass = cls;
		while(currentClass != null && !methodsToMatch.isEmpty())
		{
			Method[] methods = currentClass.getDeclaredMethods();
			if (null != methods)
			{
				for (int i = 0; i < methods.length; i++)
				{
					Method method = methods[i];
					if (methodsToMatch.remove(method.getName()))
					{
						//create and add rule for instrumenting the method
						//but before that override the system excludes
						bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(
							new StringMatchBoot(StringMatchBootType.EQUALS, currentClass.getName())));
						MatchClassNameFilter matchClassNameFilter =
							new MatchClassNameFilter(currentClass.getName(), new String[]{method.getName()});
						TransformationRule rule = new TransformationRule((ClassMethodFilter)matchClassNameFilter,
								(Class) interceptorClz);
						rule.setBCIFixerExclude();
						rules.add(rule);
						logger.info("Added trace rule [" + rule + "]");
					}
				}
			}
			currentClass = currentClass.getSuperclass();
		}
		return rules;
	}

	/**
	 * Adds ClassInstanceCreationInterceptor to the constructors of className. The exclude override
	 * is registered before the rule set is built.
	 */
	private void addConstructorInstrumentation(final String className)
	{
		logger.info("adding temporary instrumentation for [" + className + "]");
		//ensure that the System Exclude Lists don't exclude this class from being instrumented
		bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(
			new StringMatchBoot(StringMatchBootType.EQUALS, className)));
		try
		{
			constructorRuleApplier.startApplyingNewSet();
			MatchClassNameFilter classNameFilter = new MatchClassNameFilter(className, new StringMatchBoot(
				StringMatchBootType.EQUALS, CONSTRUCTOR));
			TransformationRule classNameRule =
				new TransformationRule(classNameFilter, ClassInstanceCreationInterceptor.class);
			classNameRule.setBCIFixerExclude();
			constructorRuleApplier.applyInterceptor(classNameRule);
			constructorRuleApplier.finishApplyingNewSet();
		}
		catch (UnableToRetransformException e)
		{
			e.sendError(logger, getClass().getSimpleName() + ".addConstructorInstrumentation()");
		}
	}

	/**
	 * Rebuilds the same filter, interceptor and exclude flag used in
	 * addConstructorInstrumentation. It then removes that rule from the applier's current set, so
	 * constructor rules for other classes are kept. The exclude override is withdrawn only when no
	 * UnableToRetransformException is thrown.
	 */
	private void removeConstructorInstrumentation(final String className)
	{
		logger.info("Removing temporary instrumentation for [" + className + "]");
		try
		{
			constructorRuleApplier.startModifyingCurrentSet();
			MatchClassNameFilter classNameFilter = new MatchClassNameFilter(className, new StringMatchBoot(
				StringMatchBootType.EQUALS, CONSTRUCTOR));
			TransformationRule classNameRule =
				new TransformationRule(classNameFilter, ClassInstanceCreationInterceptor.class);
			classNameRule.setBCIFixerExclude();
			constructorRuleApplier.removeTransformationRule(classNameRule);
			constructorRuleApplier.finishApplyingNewSet();
			bciEngine.geTransformationRuleEngine().removeSystemExcludeOverride(new SystemExcludeOverride(
				new StringMatchBoot(StringMatchBootType.EQUALS, className)));
		}
		catch (UnableToRetransformException e)
		{
			e.sendError(logger, getClass().getSimpleName() + ".removeConstructorInstrumentation()");
		}
	}
}
