/*
 * Installs and removes bytecode-instrumentation rules that send constructors and selected methods
 * of map, collection and queue-like classes to interceptors, and widens the engine's system
 * excludes so those classes can be transformed. initialize must run first: it stores the engine,
 * creates two rule appliers, binds the interceptor instances and may replace the default
 * class-name lists. The static setters store optional custom-include and exclusive name lists in
 * atomic references that are read only when rules are built. Constructor tracing and on-demand
 * capture each build a whole rule set between startApplyingNewSet and finishApplyingNewSet on
 * their own applier. Their remove counterparts apply an empty set and then lift the exclude
 * overrides.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.AMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.bytecodeclassfilters.ALLByteCodeClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.CustomClassMethodActivityTraceInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatchType;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.concurrent.atomic.AtomicReference;

public class CollectionsRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CollectionsRuleApplier");

    /**
     * Null until initialize. The add and remove methods dereference these fields, so calling them
     * earlier throws NullPointerException. The one exception is addInitInstrumentation, which
     * returns before using them when capture is disabled.
     */
    private static IBCIEngineService bciEngine;
    /**
     * Holds the constructor rules built by addInitInstrumentation. It is kept apart from the
     * on-demand applier so each rule set can be replaced or emptied without touching the other.
     */
    private static BCIRuleApplier collectionInitRuleApplier;
    private static BCIRuleApplier onDemandCollectionCaptureRuleApplier;
    /**
     * These base-class names are in dot form and are used in constructor rules. The exclude
     * overrides below use the slash-form prefix "java/util/" instead.
     */
    public static final String ABSTRACT_MAP = "java.util.AbstractMap";
    public static final String ABSTRACT_COLLECTION = "java.util.AbstractCollection";

    /**
     * Default map classes that get constructor rules. initialize replaces this array wholesale,
     * with no merging, when it is given a non-empty array. Each name in the final array also gets
     * its own EQUALS system-exclude override in initialize.
     */
    private static String[] MAP_CLASS_NAMES_FOR_INIT = new String[]{
            "java.util.Hashtable",
            "org.apache.commons.collections.StaticBucketMap",
            "org.apache.commons.collections.map.StaticBucketMap",
            "org.apache.commons.collections.SequencedHashMap",
            "org.apache.commons.collections.map.Flat3Map",
            "org.apache.commons.collections.bidimap.TreeBidiMap",
            "org.apache.commons.collections.bidimap.AbstractDualBidiMap"
    };

    /**
     * Default collection classes that get constructor rules. initialize replaces them wholesale
     * when given a non-empty array. Unlike the map names, initialize adds no per-name exclude
     * override for them.
     */
    private static String[] COLLECTION_CLASS_NAMES_FOR_INIT = new String[]{
            "org.apache.commons.collections.list.AbstractLinkedList",
            "org.apache.commons.collections.CursorableLinkedList",
            "edu.emory.mathcs.backport.java.util.concurrent.CopyOnWriteArrayList",
            "EDU.oswego.cs.dl.util.concurrent.CopyOnWriteArrayList",
            "java.util.concurrent.CopyOnWriteArrayList"
    };

    /**
     * These classes can't be replaced by initialize or by any setter. They get rules in both the
     * constructor and the on-demand paths, whatever the exclusive lists hold.
     */
    private static String[] CHANNEL_CLASS_NAMES = new String[]{
            "EDU.oswego.cs.dl.util.concurrent.LinkedQueue",
            "EDU.oswego.cs.dl.util.concurrent.WaitFreeQueue",
            "EDU.oswego.cs.dl.util.concurrent.SynchronousChannel",
            "EDU.oswego.cs.dl.util.concurrent.BoundedBuffer",
            "EDU.oswego.cs.dl.util.concurrent.BoundedLinkedQueue"
    };


    /**
     * Extra class names, each added as its own EQUALS exclude override plus its own rule. A custom
     * list is read only when the exclusive list for the same kind and purpose is null or empty.
     * Each reference is null until its setter runs.
     */
    private static AtomicReference<String[]> CUSTOM_INCLUDE_MAP_CLASS_NAMES_FOR_INIT_INSTRUMENTATION_REF = new AtomicReference<String[]>();
    private static AtomicReference<String[]> CUSTOM_INCLUDE_COLLECTION_CLASS_NAMES_FOR_INIT_INSTRUMENTATION_REF = new AtomicReference<String[]>();

    private static AtomicReference<String[]> CUSTOM_INCLUDE_MAP_CLASS_NAMES_FOR_ACTIVITY_TRACE_REF = new AtomicReference<String[]>();
    private static AtomicReference<String[]> CUSTOM_INCLUDE_COLLECTION_CLASS_NAMES_FOR_ACTIVITY_TRACE_REF = new AtomicReference<String[]>();

    /**
     * When non-empty, an exclusive list replaces everything else for its kind and purpose: the
     * base-class or interface rule, the default names and the custom names. Only the channel
     * classes still get rules. A null or empty array falls back to the default behaviour.
     */
    private static AtomicReference<String[]> EXCLUSIVE_MAP_CLASS_NAMES_FOR_INIT_INSTRUMENTATION_REF = new AtomicReference<String[]>();
    private static AtomicReference<String[]> EXCLUSIVE_COLLECTION_CLASS_NAMES_FOR_INIT_INSTRUMENTATION_REF = new AtomicReference<String[]>();

    private static AtomicReference<String[]> EXCLUSIVE_MAP_CLASS_NAMES_FOR_ACTIVITY_TRACE_REF = new AtomicReference<String[]>();
    private static AtomicReference<String[]> EXCLUSIVE_COLLECTION_CLASS_NAMES_FOR_ACTIVITY_TRACE_REF = new AtomicReference<String[]>();

    /**
     * Declared volatile so a value set by one thread is seen by addInitInstrumentation on another.
     * Only the constructor path checks it; the on-demand path ignores it.
     */
    private static volatile boolean collectionCaptureDisabled = false;


    /**
     * Two things come from initialize's arguments: the engine shared by both appliers, and
     * optional replacements for the default map and collection lists. A null or empty array keeps
     * the defaults. For example, passing an empty map array leaves all seven default map names in
     * place.
     */
    public static void initialize(IBCIEngineService bciEngineService, String[] mapClassesToInclude, String[] collectionClassesToInclude) {
        bciEngine = bciEngineService;
        collectionInitRuleApplier = new BCIRuleApplier(logger, bciEngine, true);
        onDemandCollectionCaptureRuleApplier = new BCIRuleApplier(logger, bciEngine, true);

        // Registers one instance of each interceptor class that the rules name, plus the
        // activity-trace interceptor, with the fast interceptor registry.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new OnDemandCollectionCaptureInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MapInitializationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CollectionInitializationInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CollectionAddInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MapPutInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CustomClassMethodActivityTraceInterceptor());
        // The injector can be null here, and the class-instance-creation interceptor is bound only
        // when it is present.
        ServiceComponent serviceComponent = LifeCycleManager.getInjector();
        if (serviceComponent != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(serviceComponent.classInstanceCreationInterceptor());
        }

        if (null != mapClassesToInclude && mapClassesToInclude.length > 0) {
            MAP_CLASS_NAMES_FOR_INIT = mapClassesToInclude;
        }

        if (null != collectionClassesToInclude && collectionClassesToInclude.length > 0) {
            COLLECTION_CLASS_NAMES_FOR_INIT = collectionClassesToInclude;
        }

        // This runs after any replacement, so each override matches the map list actually in use.
        // removeInitInstrumentationRulesForMaps lifts these overrides again.
        for (String map : MAP_CLASS_NAMES_FOR_INIT) {
            bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, map)));
        }
    }

    /**
     * Setting this does not remove rules already applied. It only makes later
     * addInitInstrumentation calls return at once.
     */
    public static void setCollectionCaptureDisabled(boolean collectionCaptureDisabled) {
        CollectionsRuleApplier.collectionCaptureDisabled = collectionCaptureDisabled;
    }


    /**
     * Stores the array reference as given. The value takes effect on the next add call, and null
     * clears it. The remove methods read the current value, so changing a list between add and
     * remove lifts overrides for the new names, not the old ones.
     */
    public static void includeCustomMapClassesForInitInstrumentation(String[] mapClsNames) {
        CUSTOM_INCLUDE_MAP_CLASS_NAMES_FOR_INIT_INSTRUMENTATION_REF.set(mapClsNames);
    }

    public static void includeCustomMapClassesForActivityTrace(String[] mapClsNames) {
        CUSTOM_INCLUDE_MAP_CLASS_NAMES_FOR_ACTIVITY_TRACE_REF.set(mapClsNames);
    }


    public static void includeCustomCollectionClassesForInitInstrumentation(String[] colClsNames) {
        CUSTOM_INCLUDE_COLLECTION_CLASS_NAMES_FOR_INIT_INSTRUMENTATION_REF.set(colClsNames);
    }

    public static void includeCustomCollectionClassesForActivityTrace(String[] colClsNames) {
        CUSTOM_INCLUDE_COLLECTION_CLASS_NAMES_FOR_ACTIVITY_TRACE_REF.set(colClsNames);
    }


    /**
     * A non-empty array here makes the constructor path instrument only these map names plus the
     * channel classes.
     */
    public static void includeExclusiveMapClassesForInitInstrumentation(String[] mapClsNames) {
        EXCLUSIVE_MAP_CLASS_NAMES_FOR_INIT_INSTRUMENTATION_REF.set(mapClsNames);
    }

    public static void includeExclusiveCollectionClassesForInitInstrumentation(String[] colClsNames) {
        EXCLUSIVE_COLLECTION_CLASS_NAMES_FOR_INIT_INSTRUMENTATION_REF.set(colClsNames);
    }


    /**
     * A non-empty array here makes the on-demand path instrument only these map names plus the
     * channel classes.
     */
    public static void includeExclusiveMapClassesForActivityTrace(String[] mapClsNames) {
        EXCLUSIVE_MAP_CLASS_NAMES_FOR_ACTIVITY_TRACE_REF.set(mapClsNames);
    }


    public static void includeExclusiveCollectionClassesForActivityTrace(String[] colClsNames) {
        EXCLUSIVE_COLLECTION_CLASS_NAMES_FOR_ACTIVITY_TRACE_REF.set(colClsNames);
    }

    /**
     * Builds all constructor rules as one set, in this order: maps, then collections, then channel
     * classes. If UnableToRetransformException is thrown, the error is reported and
     * finishApplyingNewSet is not reached for this set.
     */
    public static void addInitInstrumentation() {
        if (collectionCaptureDisabled) {
            // This message is logged only once capture has been switched off through
            // setCollectionCaptureDisabled. The method then returns without touching the applier.
            logger.info("Ignoring collection init instrumentation, collection capture has been disabled, [" + CollectionTracker.COLLECTION_CAPTURE_PERIOD_IN_MINUTES + "] minutes since JVM start");
            return;
        }
        logger.info("Applying collection init instrumentation");
        try {
            collectionInitRuleApplier.startApplyingNewSet();
            addInitInstrumentationRulesForMap();
            addInitInstrumentationRulesForCollection();
            addInitInstrumentationRulesForCustomClasses();
            collectionInitRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, CollectionsRuleApplier.class.getSimpleName() + ".addInitInstrumentation()");
        }
    }

    /**
     * Each channel class gets a constructor-only rule, matched on the method name "<init>". These
     * rules are always excluded from the BCI fixer.
     */
    private static void addInitInstrumentationRulesForCustomClasses() {
        for (String channelClassName : CHANNEL_CLASS_NAMES) {
            TransformationRule rule = new TransformationRule(new MatchClassNameFilter(channelClassName, new StringMatchBoot(StringMatchBootType.EQUALS, "<init>")), CollectionInitializationInterceptor.class);
            rule.setBCIFixerExclude();
            collectionInitRuleApplier.applyInterceptor(rule);
        }
    }

    /**
     * Example of the exclusive branch: with the exclusive list {"a.B"}, only a.B gets an override
     * and a rule. AbstractCollection, the five defaults and any custom names get nothing. In the
     * default branch, one prefix override covers "java/util/". After it come one rule for
     * AbstractCollection, one rule per default name and, for each custom name, its own override
     * plus a rule.
     */
    private static void addInitInstrumentationRulesForCollection() {
        String[] exclusiveClsNames = EXCLUSIVE_COLLECTION_CLASS_NAMES_FOR_INIT_INSTRUMENTATION_REF.get();
        // A non-null but empty array takes the default branch, the same as null.
        if (null != exclusiveClsNames && exclusiveClsNames.length > 0) {
            for (String className : exclusiveClsNames) {
                // Every exclusive class needs its own EQUALS override, because this branch never
                // adds the "java/util/" prefix override.
                bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, className)));
                TransformationRule rule = new TransformationRule(new MatchClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, "<init>")), CollectionInitializationInterceptor.class);
                rule.setBCIFixerExclude();
                collectionInitRuleApplier.applyInterceptor(rule);
            }
        } else {
            bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.STARTSWITH, "java/util/")));

            // The constructor of AbstractCollection is instrumented rather than each subclass. The
            // default names that follow get their own rules.
            TransformationRule rule = new TransformationRule(new MatchClassNameFilter(ABSTRACT_COLLECTION, new StringMatchBoot(StringMatchBootType.EQUALS, "<init>")), CollectionInitializationInterceptor.class);
            rule.setBCIFixerExclude();
            collectionInitRuleApplier.applyInterceptor(rule);


            for (String collectionClassName : COLLECTION_CLASS_NAMES_FOR_INIT) {
                rule = new TransformationRule(new MatchClassNameFilter(collectionClassName, new StringMatchBoot(StringMatchBootType.EQUALS, "<init>")), CollectionInitializationInterceptor.class);
                rule.setBCIFixerExclude();
                collectionInitRuleApplier.applyInterceptor(rule);
            }

            // Custom collection names are added on top of the defaults, never in their place.
            String[] clsNames = CUSTOM_INCLUDE_COLLECTION_CLASS_NAMES_FOR_INIT_INSTRUMENTATION_REF.get();
            if (clsNames != null) {
                for (String collClassName : clsNames) {
                    bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, collClassName)));
                    rule = new TransformationRule(new MatchClassNameFilter(collClassName, new StringMatchBoot(StringMatchBootType.EQUALS, "<init>")), CollectionInitializationInterceptor.class);
                    rule.setBCIFixerExclude();
                    collectionInitRuleApplier.applyInterceptor(rule);
                }
            }
        }
    }

    /**
     * Follows the same branching as the collection case but sends constructors to
     * MapInitializationInterceptor. In the default branch the default map names need no override
     * here, because initialize already overrode each of them.
     */
    private static void addInitInstrumentationRulesForMap() {
        String[] exclusiveClsNames = EXCLUSIVE_MAP_CLASS_NAMES_FOR_INIT_INSTRUMENTATION_REF.get();
        if (null != exclusiveClsNames && exclusiveClsNames.length > 0) {

            for (String className : exclusiveClsNames) {
                bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, className)));
                TransformationRule rule = new TransformationRule(new MatchClassNameFilter(className, new StringMatchBoot(StringMatchBootType.EQUALS, "<init>")), MapInitializationInterceptor.class);
                rule.setBCIFixerExclude();
                collectionInitRuleApplier.applyInterceptor(rule);
            }
        } else {

            bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.STARTSWITH, "java/util/")));

            // One constructor rule on AbstractMap, plus the per-name rules below for the listed
            // map classes.
            TransformationRule rule = new TransformationRule(new MatchClassNameFilter(ABSTRACT_MAP, new StringMatchBoot(StringMatchBootType.EQUALS, "<init>")), MapInitializationInterceptor.class);
            rule.setBCIFixerExclude();
            collectionInitRuleApplier.applyInterceptor(rule);

            for (String mapClassName : MAP_CLASS_NAMES_FOR_INIT) {
                rule = new TransformationRule(new MatchClassNameFilter(mapClassName, new StringMatchBoot(StringMatchBootType.EQUALS, "<init>")), MapInitializationInterceptor.class);
                rule.setBCIFixerExclude();
                collectionInitRuleApplier.applyInterceptor(rule);
            }

            // Custom map names add to the default map rules and get their own EQUALS override
            // each.
            String[] clsNames = CUSTOM_INCLUDE_MAP_CLASS_NAMES_FOR_INIT_INSTRUMENTATION_REF.get();
            if (clsNames != null) {
                for (String mapClassName : clsNames) {
                    bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, mapClassName)));
                    rule = new TransformationRule(new MatchClassNameFilter(mapClassName, new StringMatchBoot(StringMatchBootType.EQUALS, "<init>")), MapInitializationInterceptor.class);
                    rule.setBCIFixerExclude();
                    collectionInitRuleApplier.applyInterceptor(rule);
                }
            }
        }
    }

    /**
     * The applier receives an empty set, since no applyInterceptor call happens between start and
     * finish. The exclude overrides are lifted only after that step returns, and not at all if it
     * throws.
     */
    public static void removeInitInstrumentation() {
        logger.info("Removing collection init instrumentation");
        try {
            collectionInitRuleApplier.startApplyingNewSet();
            collectionInitRuleApplier.finishApplyingNewSet();
            removeInitInstrumentationRulesForMaps();
            removeInitInstrumentationRulesForCollections();
            removeInitInstrumentationRulesForCustomClasses();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, CollectionsRuleApplier.class.getSimpleName() + ".removeInitInstrumentation()");
        }
    }

    /**
     * Lifts every override the map paths can add, whichever branch was used: the prefix, the
     * default names (including those from initialize), the custom names and the exclusive names. A
     * null list is skipped.
     */
    public static void removeInitInstrumentationRulesForMaps() {
        bciEngine.geTransformationRuleEngine().removeSystemExcludeOverride(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.STARTSWITH, "java/util/")));
        for (String mapClassName : MAP_CLASS_NAMES_FOR_INIT) {
            bciEngine.geTransformationRuleEngine().removeSystemExcludeOverride(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, mapClassName)));
        }

        String[] clsNames = CUSTOM_INCLUDE_MAP_CLASS_NAMES_FOR_INIT_INSTRUMENTATION_REF.get();
        if (clsNames != null) {
            for (String mapClassName : clsNames) {
                bciEngine.geTransformationRuleEngine().removeSystemExcludeOverride(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, mapClassName)));
            }
        }

        String[] exclusiveClsNames = EXCLUSIVE_MAP_CLASS_NAMES_FOR_INIT_INSTRUMENTATION_REF.get();
        // Any non-null exclusive array is walked, even an empty one, which simply iterates
        // nothing.
        if (null != exclusiveClsNames) {
            for (String className : exclusiveClsNames) {
                bciEngine.geTransformationRuleEngine().removeSystemExcludeOverride(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, className)));
            }
        }
    }

    /**
     * Mirrors the map removal for the collection overrides, including the "java/util/" prefix that
     * both removals lift.
     */
    public static void removeInitInstrumentationRulesForCollections() {
        bciEngine.geTransformationRuleEngine().removeSystemExcludeOverride(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.STARTSWITH, "java/util/")));
        for (String collectionClassName : COLLECTION_CLASS_NAMES_FOR_INIT) {
            bciEngine.geTransformationRuleEngine().removeSystemExcludeOverride(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, collectionClassName)));
        }

        String[] clsNames = CUSTOM_INCLUDE_COLLECTION_CLASS_NAMES_FOR_INIT_INSTRUMENTATION_REF.get();
        if (clsNames != null) {
            for (String collClassName : clsNames) {
                bciEngine.geTransformationRuleEngine().removeSystemExcludeOverride(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, collClassName)));
            }
        }

        String[] exclusiveClsNames = EXCLUSIVE_COLLECTION_CLASS_NAMES_FOR_INIT_INSTRUMENTATION_REF.get();
        if (null != exclusiveClsNames) {
            for (String className : exclusiveClsNames) {
                bciEngine.geTransformationRuleEngine().removeSystemExcludeOverride(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, className)));
            }
        }
    }

    /**
     * Has no body. The channel constructor rules add no exclude overrides, so there is nothing to
     * lift for them here.
     */
    public static void removeInitInstrumentationRulesForCustomClasses() {

    }

    /**
     * Builds the on-demand capture rules as one set, in this order: maps, then collections, then
     * channel classes. excludeFromBCIFixer decides, for every rule in the set, whether
     * setBCIFixerExclude is called. The prefix override is added before the try block, so it stays
     * in place even if applying the set fails.
     */
    public static void addInstrumentationToCaptureCollectionsOnDemand(boolean excludeFromBCIFixer) {
        logger.info("Applying on demand instrumentation to capture collections");
        // Clears the registry flag that disableInstrumentationToCaptureCollectionsOnDemand sets,
        // before any rule is built.
        FastInterceptorClassRegistryBoot.setDisableCollectionCaptureInstrumentation(false);
        bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.STARTSWITH, "java/util/")));
        try {
            onDemandCollectionCaptureRuleApplier.startApplyingNewSet();
            // A single method filter instance is shared by every rule in this set.
            ActivityTraceForCollectionsMethodFilter methodFilter = new ActivityTraceForCollectionsMethodFilter(true, true);

            addOnDemandInstrumentationForMaps(methodFilter, excludeFromBCIFixer);
            addOnDemandInstrumentationForCollections(methodFilter, excludeFromBCIFixer);
            addOnDemandInstrumentationForCustomClasses(methodFilter, excludeFromBCIFixer);

            onDemandCollectionCaptureRuleApplier.finishApplyingNewSet();

        } catch (UnableToRetransformException e) {
            e.sendError(logger, CollectionsRuleApplier.class.getSimpleName() + ".addInstrumentationToCaptureCollectionsOnDemand()");
        }
    }


    /**
     * Channel classes are matched by exact name and use the shared method filter, not
     * constructors.
     */
    private static void addOnDemandInstrumentationForCustomClasses(AMethodFilter methodFilter, boolean excludeFromBCIFixer) {
        for (String channelClassName : CHANNEL_CLASS_NAMES) {
            TransformationRule rule = new TransformationRule(new MatchClassNameFilter(channelClassName, methodFilter), OnDemandCollectionCaptureInterceptor.class);
            if (excludeFromBCIFixer) {
                rule.setBCIFixerExclude();
            }
            onDemandCollectionCaptureRuleApplier.applyInterceptor(rule);
        }
    }

    private static void removeOnDemandInstrumentationForCustomClasses() {


    }

    /**
     * The default branch uses a single interface rule on java.util.Map in place of one rule per
     * class. A class must pass the runtime filter, the CollectionsClassFilter basic filter and the
     * accept-all bytecode filter for the rule to apply. A non-empty exclusive list replaces that
     * rule and the custom names with one exact-name rule per listed class.
     */
    private static void addOnDemandInstrumentationForMaps(AMethodFilter methodFilter, boolean excludeFromBCIFixer) {
        String[] exclusiveClsNames = EXCLUSIVE_MAP_CLASS_NAMES_FOR_ACTIVITY_TRACE_REF.get();
        if (null != exclusiveClsNames && exclusiveClsNames.length > 0) {
            for (String className : exclusiveClsNames) {
                bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, className)));
                TransformationRule rule = new TransformationRule(new MatchClassNameFilter(className, methodFilter), OnDemandCollectionCaptureInterceptor.class);
                if (excludeFromBCIFixer) {
                    rule.setBCIFixerExclude();
                }
                onDemandCollectionCaptureRuleApplier.applyInterceptor(rule);
            }
        } else {
            // This repeats the override added by the caller before the rule set was started.
            bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.STARTSWITH, "java/util/")));

            ClassMethodFilter filter = new MatchInterfaceFilter("java.util.Map", methodFilter);
            filter.setRuntimeClassFilter(new ImplementsCollectionOrMapInterfaceRuntimeFilter(new StringMatch(
                    StringMatchType.EQUALS, "java.util.Map"
            )));
            filter.setBasicClassFilter(new CollectionsClassFilter());
            filter.setByteCodeClassFilter(new ALLByteCodeClassFilter());
            TransformationRule rule = new TransformationRule(filter, OnDemandCollectionCaptureInterceptor.class);
            if (excludeFromBCIFixer) {
                rule.setBCIFixerExclude();
            }
            onDemandCollectionCaptureRuleApplier.applyInterceptor(rule);

            // Custom names get exact-name rules alongside the interface rule, each with its own
            // EQUALS override.
            String[] clsNames = CUSTOM_INCLUDE_MAP_CLASS_NAMES_FOR_ACTIVITY_TRACE_REF.get();
            if (clsNames != null) {
                for (String mapClassName : clsNames) {
                    bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, mapClassName)));
                    rule = new TransformationRule(new MatchClassNameFilter(mapClassName, methodFilter), OnDemandCollectionCaptureInterceptor.class);
                    if (excludeFromBCIFixer) {
                        rule.setBCIFixerExclude();
                    }
                    onDemandCollectionCaptureRuleApplier.applyInterceptor(rule);
                }
            }
        }
    }

    /**
     * Same structure as the map case, keyed on java.util.Collection and on the collection
     * exclusive and custom lists for activity tracing.
     */
    private static void addOnDemandInstrumentationForCollections(AMethodFilter methodFilter, boolean excludeFromBCIFixer) {
        String[] exclusiveClsNames = EXCLUSIVE_COLLECTION_CLASS_NAMES_FOR_ACTIVITY_TRACE_REF.get();
        if (null != exclusiveClsNames && exclusiveClsNames.length > 0) {
            for (String className : exclusiveClsNames) {
                bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, className)));
                TransformationRule rule = new TransformationRule(new MatchClassNameFilter(className, methodFilter), OnDemandCollectionCaptureInterceptor.class);
                if (excludeFromBCIFixer) {
                    rule.setBCIFixerExclude();
                }
                onDemandCollectionCaptureRuleApplier.applyInterceptor(rule);
            }
        } else {
            bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.STARTSWITH, "java/util/")));

            // One rule here covers every class the Collection interface filter and its extra
            // filters accept.
            ClassMethodFilter filter = new MatchInterfaceFilter("java.util.Collection", methodFilter);
            filter.setRuntimeClassFilter(new ImplementsCollectionOrMapInterfaceRuntimeFilter(new StringMatch(
                    StringMatchType.EQUALS, "java.util.Collection"
            )));
            filter.setBasicClassFilter(new CollectionsClassFilter());
            filter.setByteCodeClassFilter(new ALLByteCodeClassFilter());
            TransformationRule rule = new TransformationRule(filter, OnDemandCollectionCaptureInterceptor.class);
            if (excludeFromBCIFixer) {
                rule.setBCIFixerExclude();
            }
            onDemandCollectionCaptureRuleApplier.applyInterceptor(rule);

            String[] clsNames = CUSTOM_INCLUDE_COLLECTION_CLASS_NAMES_FOR_ACTIVITY_TRACE_REF.get();
            if (clsNames != null) {
                for (String collClassName : clsNames) {
                    bciEngine.geTransformationRuleEngine().overrideSystemExclude(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, collClassName)));
                    rule = new TransformationRule(new MatchClassNameFilter(collClassName, methodFilter), OnDemandCollectionCaptureInterceptor.class);
                    if (excludeFromBCIFixer) {
                        rule.setBCIFixerExclude();
                    }
                    onDemandCollectionCaptureRuleApplier.applyInterceptor(rule);
                }
            }
        }
    }


    /**
     * Empties the on-demand set the same way removeInitInstrumentation does, then lifts the
     * overrides. The registry disable flag is left as it is.
     */
    public static void removeInstrumentationToCaptureCollectionsOnDemand() {
        logger.info("Removing on demand instrumentation to capture collections");
        try {
            onDemandCollectionCaptureRuleApplier.startApplyingNewSet();
            onDemandCollectionCaptureRuleApplier.finishApplyingNewSet();
            removeOnDemandInstrumentationForMaps();
            removeOnDemandInstrumentationForCollections();
            removeOnDemandInstrumentationForCustomClasses();
        } catch (UnableToRetransformException e) {
            e.sendError(logger, CollectionsRuleApplier.class.getSimpleName() + ".removeInstrumentationToCaptureCollectionsOnDemand()");
        }
    }

    /**
     * Only sets the registry flag. Rules and exclude overrides stay in place until
     * removeInstrumentationToCaptureCollectionsOnDemand runs. The next
     * addInstrumentationToCaptureCollectionsOnDemand call clears the flag again.
     */
    public static void disableInstrumentationToCaptureCollectionsOnDemand() {
        logger.info("Disabling on demand instrumentation to capture collections");
        FastInterceptorClassRegistryBoot.setDisableCollectionCaptureInstrumentation(true);
    }

    /**
     * Lifts the prefix override together with the custom and exclusive activity-trace map
     * overrides, whichever branch applied them. Unlike the constructor removals, an empty
     * exclusive array is skipped by the length check.
     */
    private static void removeOnDemandInstrumentationForMaps() {
        bciEngine.geTransformationRuleEngine().removeSystemExcludeOverride(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.STARTSWITH, "java/util/")));
        String[] clsNames = CUSTOM_INCLUDE_MAP_CLASS_NAMES_FOR_ACTIVITY_TRACE_REF.get();
        if (clsNames != null) {
            for (String mapClassName : clsNames) {
                bciEngine.geTransformationRuleEngine().removeSystemExcludeOverride(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, mapClassName)));
            }
        }
        String[] exclusiveClsNames = EXCLUSIVE_MAP_CLASS_NAMES_FOR_ACTIVITY_TRACE_REF.get();
        if (null != exclusiveClsNames && exclusiveClsNames.length > 0) {
            for (String className : exclusiveClsNames) {
                bciEngine.geTransformationRuleEngine().removeSystemExcludeOverride(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, className)));
            }
        }
    }

    /**
     * Same as the map removal, but for the activity-trace collection lists.
     */
    private static void removeOnDemandInstrumentationForCollections() {
        bciEngine.geTransformationRuleEngine().removeSystemExcludeOverride(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.STARTSWITH, "java/util/")));
        String[] clsNames = CUSTOM_INCLUDE_COLLECTION_CLASS_NAMES_FOR_ACTIVITY_TRACE_REF.get();
        if (clsNames != null) {
            for (String mapClassName : clsNames) {
                bciEngine.geTransformationRuleEngine().removeSystemExcludeOverride(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, mapClassName)));
            }
        }
        String[] exclusiveClsNames = EXCLUSIVE_COLLECTION_CLASS_NAMES_FOR_ACTIVITY_TRACE_REF.get();
        if (null != exclusiveClsNames && exclusiveClsNames.length > 0) {
            for (String className : exclusiveClsNames) {
                bciEngine.geTransformationRuleEngine().removeSystemExcludeOverride(new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, className)));
            }
        }
    }
}
