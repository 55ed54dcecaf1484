/*
 * Static control point for collection leak tracking. initialize() wires the event service,
 * instrumentation rules, a memory calculator and the periodic capture trigger rule, then sets
 * initialized; enable() and the add methods do nothing until then. enable() clears the disabled
 * flag, adds init instrumentation and starts the trigger rule. disable() reverses it, stopping the
 * trigger rule, evaluator tasks and reaper, clearing tracked objects, work queues and the
 * registry's collections, and ending on-demand capture. Tunables are public static fields that
 * other classes read directly, and calculator limits set before initialize() are buffered and
 * applied once the calculator exists.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.collections;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.boot.ObjectMonitoringServiceConfig;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectRegistry;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.PeriodicCollectionCaptureTriggerRule;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.memory.IMemoryCalculator;
import com.fenvetra.ee.util.memory.MemoryCalculatorFactory;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public class CollectionTracker {

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.objectmonitor.CollectionTracker");
    private static final IADLogger calcLogger = ADLoggerFactory
            .getLogger("com.fenvetra.objectmonitor.CollectionTracker.MemoryCalculator");

    public static int MINIMUM_AGE_FOR_EVALUATION_IN_MINUTES_DEFAULT = 30;
    /**
     * Thresholds start at their defaults and are public so configuration can overwrite them at run
     * time.
     */
    public static int MINIMUM_AGE_FOR_EVALUATION_IN_MINUTES = MINIMUM_AGE_FOR_EVALUATION_IN_MINUTES_DEFAULT;
    public static int MINIMUM_SIZE_FOR_EVALUATION_MB_DEFAULT = 5;
    /**
     * Stored in bytes: 5 * 1024 * 1024 = 5242880.
     */
    public static int MINIMUM_SIZE_FOR_EVALUATION_BYTES = MINIMUM_SIZE_FOR_EVALUATION_MB_DEFAULT * 1024 *1024;
    public static int MINIMUM_SIZE_FOR_ALARM_IN_MB_DEFAULT = 500;
    public static int MINIMUM_SIZE_FOR_ALARM_IN_MB = MINIMUM_SIZE_FOR_ALARM_IN_MB_DEFAULT;

    /**
     * Volatile so that flag changes made on a configuration thread are seen by instrumented
     * application threads.
     */
    public static volatile boolean CAPTURE_ALLOCATION_SITE = false;
    public static volatile boolean DISABLE_COLLECTION_INSTRUMENTATION_WITHOUT_FLUSHING = false;

    public static volatile int COLLECTION_CAPTURE_PERIOD_IN_MINUTES_DEFAULT = 30;
    public static volatile int COLLECTION_CAPTURE_PERIOD_IN_MINUTES = COLLECTION_CAPTURE_PERIOD_IN_MINUTES_DEFAULT;

    static IMemoryCalculator calculator;
    /**
     * Starts true; only enable() and enableWithNoInitInstrumentation() set it false. Atomic so it
     * can be checked from instrumented code on any thread.
     */
    public static AtomicBoolean disabled = new AtomicBoolean(true);
    static volatile boolean initialized = false;

    /**
     * Buffered limits: 0 means unset, because initialize() only applies values above zero.
     */
    private static int maxStackDepth = 0;
    private static int maxVisit = 0;

    /**
     * Set once the init instrumentation has been removed, either by CollectionCaptureDisable or by
     * disable().
     */
    private static volatile boolean finalized = false;

    /**
     * Set by enable() and cleared by disable(); read by isInitialCaptureAndReaperDone().
     */
    private static volatile boolean areCollectionsCapturedDuringStartup = false;

    private static volatile boolean isReaperDone = false;
    private static GenerationalObjectSurvivalTracker trackedCollections;


    private static IAgentScheduledFuture reaperFuture;

    private LeakCandidateEvaluator leakCandidateEvaluator = null;

    private static IEventGenerationService eventGenerationService;

    public static volatile int MINIMUM_NUMBER_OF_ELEMENTS_IN_COLLECTION_TO_DEEP_SIZE = 1000;
    public static volatile int MAX_AMOUNT_OF_TIME_FOR_EVALUATOR_THREAD_TO_SPEND_IN_TASK_IN_MILLIS = 300;

    /**
     * Guarded by synchronizing on the list itself, as disable() does when clearing it.
     */
    final static ArrayList<ArrayList<GenerationalObjectSurvivalTracker.GenerationalTrackingSurvivor>> global_work_queues = new ArrayList<ArrayList<GenerationalObjectSurvivalTracker.GenerationalTrackingSurvivor>>(1);

    private static PeriodicCollectionCaptureTriggerRule aldTriggerRule;

    public static void initialize(Instrumentation in, IEventGenerationService eventService, IBCIEngineService bciEngineService, String[] mapClassesToInclude, String[] collectionClassesToInclude) {
        eventGenerationService = eventService;

        CollectionsRuleApplier.initialize(bciEngineService, mapClassesToInclude, collectionClassesToInclude);

        // Uses the ADVANCED calculator with the two trailing arguments null.
        MemoryCalculatorFactory calculatorFactory = new MemoryCalculatorFactory(
                in, calcLogger, MemoryCalculatorFactory.CalculatorType.ADVANCED,
                null, null);
        calculator = calculatorFactory.getCalculator();
        // Applies limits that setCalculatorMaxDepth/Visit buffered before the calculator existed.
        if (maxStackDepth > 0) {
            calculator.setMaxStackDepth(maxStackDepth);
        }
        if (maxVisit > 0) {
            calculator.setMaxObjectsToVisit(maxVisit);
        }

        aldTriggerRule = new PeriodicCollectionCaptureTriggerRule();

        // Set last, so the enable and add methods proceed only once every component above is in
        // place.
        initialized = true;
    }


    public static PeriodicCollectionCaptureTriggerRule getPeriodicCollectionCaptureTriggerRule() {
        return aldTriggerRule;
    }


    private static void initGenerationalTracker(){
        // Generational tracking is not set up.
    }
    private static void logParameters(){
        logger.info("Minimum age to qualify a leak candidate ["+MINIMUM_AGE_FOR_EVALUATION_IN_MINUTES+"] minute");
        logger.info("Minimum size to qualify a leak candidate ["+(float)(MINIMUM_SIZE_FOR_EVALUATION_BYTES/(1024*1024))+"] MB");
        logger.info("Collection capture period ["+COLLECTION_CAPTURE_PERIOD_IN_MINUTES+"] minutes");
        logger.info("Minimum number of elements in a collection to qualify for deep size ["+MINIMUM_NUMBER_OF_ELEMENTS_IN_COLLECTION_TO_DEEP_SIZE+"]");
        logger.info("Maximum amount of time for the leak candidate evaluator to spend in task ["+MAX_AMOUNT_OF_TIME_FOR_EVALUATOR_THREAD_TO_SPEND_IN_TASK_IN_MILLIS+"] ms.");
    }

    /**
     * If startup capture was never enabled this returns true; if it was but init instrumentation
     * has not yet been removed it returns false; otherwise it returns isReaperDone, which only
     * disable() sets, and only when a reaper future existed.
     */
    public static boolean isInitialCaptureAndReaperDone(){
        if (areCollectionsCapturedDuringStartup) {
            if (finalized) {
                return isReaperDone;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Scheduled task that ends the startup capture window: it disables capture, removes init
     * instrumentation and marks finalized; the message quotes the configured capture period.
     */
    static class CollectionCaptureDisable implements IAgentRunnable {
        public void run() {
            CollectionsRuleApplier.setCollectionCaptureDisabled(true);
            CollectionsRuleApplier.removeInitInstrumentation();
            finalized = true;
            String msg = "Collection capture has been disabled, ["+COLLECTION_CAPTURE_PERIOD_IN_MINUTES+"] minutes since JVM start";
            logger.info(msg);
            sendEvent(msg);
        }
    }

    /**
     * Applies the depth directly once initialize() has built the calculator, otherwise buffers it
     * for initialize().
     */
    public static void setCalculatorMaxDepth(int maxDepth) {
        if (calculator != null)
            calculator.setMaxStackDepth(maxDepth);
        else
            maxStackDepth = maxDepth;
    }

    public static void setCalculatorMaxVisit(int visit) {
        if (calculator != null)
            calculator.setMaxObjectsToVisit(visit);
        else
            maxVisit = visit;
    }


    public static void disableInstrumentationWithoutFlushing(){
        CollectionsRuleApplier.removeInitInstrumentation();
    }

    /**
     * The disabled flag is cleared before init instrumentation is added, so the add methods called
     * from instrumented constructors accept objects as soon as the instrumentation is active.
     */
    public static void enable(){
        if (!initialized){
            logger.warn("Collection Tracking cannot be enabled as it is not initialized");
            return;
        }
        disabled.set(false);
        String msg = "######## Collections Tracking is [enabled] with init instrumentation ####################################";
        logger.info(msg);
        sendEvent(msg);

        logParameters();

        areCollectionsCapturedDuringStartup = true;
        initGenerationalTracker();
        CollectionsRuleApplier.addInitInstrumentation();
        aldTriggerRule.start();

    }

    /**
     * Returns early when uninitialized or already disabled, so repeated calls are no-ops.
     */
    public static void disable(){
        if (!initialized || disabled.get()){
            return;
        }
        else {
            if (!disabled.get()) {
                CollectionsRuleApplier.removeInitInstrumentation();
                finalized = true;
                areCollectionsCapturedDuringStartup = false;
            }
            // Set before the subsystems are torn down so the add methods stop accepting new
            // objects during teardown.
            disabled.set(true);
            aldTriggerRule.stop();
            ObjectMonitoringService.getLeakCandidateEvaluatorTaskManager().stop();
            // Cancels with true, and marks the reaper done only when there was a future to cancel.
            if (null != reaperFuture) {
                reaperFuture.cancel(true);
                reaperFuture = null;
                isReaperDone = true;
            }

            if (trackedCollections != null){
                trackedCollections.stopAndClearEverything();
                trackedCollections = null;
            }

            // Ends any active on-demand capture session, which the event text below announces.
            OnDemandCollectionCaptureHandler.getInstance().disable();

            synchronized(global_work_queues){
                global_work_queues.clear();
            }

            ObjectRegistry objRegistry = ObjectMonitoringService.getObjectRegistry();
            objRegistry.flushCollections();

            String msg = "######## Collections Tracking is [disabled] ####################################";
            logger.info(msg);
            sendEvent("Collections tracking is [disabled]. Any active on demand capture sessions will be terminated.");
        }

    }

    /**
     * Enables only when configuration has collection monitoring on, and never adds init
     * instrumentation.
     */
    public static void hotEnable(){
        if (ObjectMonitoringServiceConfig.isCollectionMonitoringEnabled()){
            enableWithNoInitInstrumentation();
        }

    }

    /**
     * Unlike enable(), it does not check initialized, leaves areCollectionsCapturedDuringStartup
     * unchanged and adds no init instrumentation; it relies on initialize() having created
     * aldTriggerRule.
     */
    public static void enableWithNoInitInstrumentation(){
        disabled.set(false);
        String msg = "######## Collections Tracking is [enabled] with no instrumentation ####################################";
        logger.info(msg);
        aldTriggerRule.start();
        sendEvent("Collections tracking is [enabled]");
    }


    public static void hotDisable(){
        disable();
    }

    /**
     * Ignored while the agent is still in premain, before initialization, or while tracking is
     * disabled; the same guards apply to every add method below.
     */
    public static void addMapToTrack(Object map){

        if (AgentProperties.getInstance().isInPreMain())
            return;

        if (!initialized || disabled.get())
            return;

        trackedCollections.addNewObject(map);
    }

    public static void addMapToTrack(Object map, String allocationSite) {

        if (AgentProperties.getInstance().isInPreMain())
            return;

        if (!initialized || disabled.get())
            return;

        trackedCollections.addNewObject(map);
    }

    public static void addCollectionToTrack(Object collection) {
        if (AgentProperties.getInstance().isInPreMain())
            return;


        if (!initialized || disabled.get())
            return;

        trackedCollections.addNewObject(collection);
    }

    public static void addCollectionToTrack(Object collection, String allocationSite) {
        if (AgentProperties.getInstance().isInPreMain())
            return;

        if (!initialized || disabled.get())
            return;

        trackedCollections.addNewObject(collection);
    }

    /**
     * Despite the name, returns the current thread's stack trace with one frame per line.
     */
    public static String getSummary() {
        StringBuffer sb = new StringBuffer();
        StackTraceElement[] arr = Thread.currentThread().getStackTrace();
        for (StackTraceElement anArr : arr) {
            sb.append(anArr).append("\n");
        }
        return sb.toString();
    }

    /**
     * Sends an INFO memory event tagged "Collections Tracking", bypassing event limits;
     * eventGenerationService must already be set by initialize().
     */
    private static void sendEvent(String msg) {
        AgentEventData eventData = new AgentEventData(System.currentTimeMillis(), NotificationSeverity.INFO, EventType.MEMORY, Collections.<String, Object>emptyMap(), msg);
        eventData.setSubType("Collections Tracking");
        eventGenerationService.addApplicationEventIgnoreLimits(eventData);
    }
}
