package com.fenvetra.ee.service.analytics.autodata.stacktrace;

import com.fenvetra.ee.agent.appagent.services.analytics.AnalyticsAutoDataCollectionMetricReporter;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.service.analytics.autodata.AnalyticsAutoDataCollectionConfiguration;
import com.fenvetra.ee.service.analytics.autodata.AnalyticsAutoDataCollectionService;
import com.fenvetra.ee.service.analytics.autodata.AnalyticsAutoDataHelper;
import com.fenvetra.ee.service.analytics.autodata.model.MethodInfo;
import com.fenvetra.ee.service.analytics.autodata.model.MethodSignature;
import com.fenvetra.ee.service.analytics.autodata.stacktrace.top.AnalyticsAutoDataCollectionRuleApplier;
import com.fenvetra.ee.service.analytics.autodata.stacktrace.top.ITopMethodDeterminer;
import com.fenvetra.ee.service.analytics.autodata.stacktrace.top.SimpleWeightMethodDeterminer;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Service to handle all stack trace collection and decisions on what methods should be instrumented.
 * Maintains 2 scheduled events - reset event and methods analysis event. Every time a new stack trace is collected,
 * the elements of the stack trace are added to a queue backed by a BoundedConcurrentLinkedQueue. On every
 * `methods analysis event`, the queue is drained, and every element in that queue is analyzed for what methods in
 * that stack trace should be instrumented. Once those methods are determined, they are passed to
 * AnalyticsAutoDataCollectionRuleApplier to have rules to capture data from those methods installed.
 */
public class AnalyticsStackTraceCollector implements Observer {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.analytics.AnalyticsStackTraceCollector");

    // Object that is used to represent true/false since concurrent hash map does not allow nulls
    private static final Object DUMMY = new Object();

    private final IAnalyticsStackWalker analyticsStackWalker;

    private final ITopMethodDeterminer methodDeterminer;

    private final AnalyticsStackTraceElementAnalyzer elementAnalyzer;

    private final AnalyticsAutoDataCollectionRuleApplier ruleApplier;

    private final AnalyticsAutoDataCollectionMetricReporter metricReporter;

    private final AnalyticsAutoDataCollectionConfiguration configuration;

    private final AnalyticsAutoDataHelper autoDataHelper;

    private IAgentScheduledExecutorService scheduler;

    // Keeps count of how many stack trace captures we perform in a single interval. We set a limit, and if we go
    // over that limit, we don't try to capture stack traces until we reset the count
    private final IAgentAtomicInteger numberOfCapturesPerformedThisInterval;

    private final IAgentAtomicBoolean limitHitLogged;

    private IAgentScheduledFuture resetTask;

    private IAgentScheduledFuture analysisTask;

    private final ADConcurrentHashMap<StackTraceElement, Object> processedElements;

    private static final int PROCESSED_ELEMENTS_SIZE = 500;


    /**
     * Constructs an instance of the stack trace collector service. Takes in the following objects to initiate itself.
     *
     * @param elementAnalyzer the analyzer that scores the collected stack trace elements
     * @param ruleApplier the applier that installs auto data collection rules on methods
     * @param metricReporter the metric reporter for reporting metrics about stack trace collector and analysis.
     * @param configuration the configuration object that contains user specified settings.
     * @param autoDataHelper the helper used for time measurements
     */
    public AnalyticsStackTraceCollector(final AnalyticsStackTraceElementAnalyzer elementAnalyzer,
                                        final AnalyticsAutoDataCollectionRuleApplier ruleApplier,
                                        final AnalyticsAutoDataCollectionMetricReporter metricReporter,
                                        final AnalyticsAutoDataCollectionConfiguration configuration,
                                        final AnalyticsAutoDataHelper autoDataHelper) {
        // Bounded at 500 entries; past that the map only warns, so the per-interval dedup set is
        // not a hard memory cap.
        processedElements = new BoundedConcurrentHashMap<StackTraceElement, Object>(PROCESSED_ELEMENTS_SIZE,
                BoundsPolicy.WARN_IF_BOUND_EXCEEDED);
        this.elementAnalyzer = elementAnalyzer;

        this.ruleApplier = ruleApplier;
        this.metricReporter = metricReporter;
        this.configuration = configuration;
        this.autoDataHelper = autoDataHelper;
        // TODO - make this a configurable parameter?
        this.analyticsStackWalker = new PreJava9StackWalker(configuration);
        this.methodDeterminer = new SimpleWeightMethodDeterminer();

        // Registers for configuration change notifications; update() uses them to reschedule the
        // reset and analysis tasks with new intervals.
        this.configuration.addObserver(this);

        numberOfCapturesPerformedThisInterval = new AgentAtomicIntegerImpl(0);
        limitHitLogged = new AgentAtomicBooleanImpl(false);
    }


    /**
     * Entry point to collecting a stack trace. After the stack trace is collected, every element not yet seen
     * this interval is put into a queue to be analyzed, which is just an in memory append, so
     * its very low-overhead
     */
    public void collectStackTrace() {
        // The counter is incremented before the limit check, so every call past the limit still
        // bumps it. With a limit of 10, the 11th call sees 11 and returns without walking the
        // stack.
        if (numberOfCapturesPerformedThisInterval.incrementAndGet() > configuration
                .getNumberOfStackTraceCapturedPerInterval()) {
            // compareAndSet makes only the first thread over the limit log, so the message is
            // written once per interval even under concurrent calls.
            if (limitHitLogged.compareAndSet(false, true)) {
                if (logger.isDebugEnabled()) {
                    // The logged value is the live counter, which may already be above the limit
                    // by the time it is printed.
                    logger.debug("Number of captures performed has exceeded a limit of " + numberOfCapturesPerformedThisInterval
                            + ". Will not perform any more stack trace collection this interval, until reset.");
                }
            }
            return;
        }

        final long startTime = autoDataHelper.getNanoTime();
        final StackTraceElement[] filteredStackTrace = getStackTrace();
        // The walker returns null when the raw trace has at most one element or when every element
        // is filtered out.
        if (filteredStackTrace == null || filteredStackTrace.length == 0) {
            return;
        }

        for (final StackTraceElement element : filteredStackTrace) {
            // We have seen this exact element before in this interval, so skip processing
            final Object value = processedElements.putIfAbsent(element, DUMMY);
            if (value == DUMMY) {
                logger.trace("Stack trace element " + element + " has already been processed this interval. Skipping.");
                continue;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Added stack trace element " + element + " for analysis in the next analysis event.");
            }
            // The analyzer queue is bounded, so elements offered while it is full are dropped
            // rather than blocking the caller.
            elementAnalyzer.addElementForAnalysis(element);
        }

        // Only captures that produce a non-empty trace reach this point, so early returns are not
        // included in the timing metric.
        final long totalTime = autoDataHelper.getNanoTime() - startTime;
        metricReporter.reportTimeTakenForAnalyticsStackTraceCapture(autoDataHelper.convertNanoToMicro(totalTime));
    }

    /**
     * Obtains a filtered stack trace from the current thread. The filtered stack trace is a list with elements that
     * passed the filter logic and are within the configured number of elements to retain and to scan.
     *
     * @return filtered stack trace. Null or empty array if there are no elements present.
     */
    protected StackTraceElement[] getStackTrace() {
        return analyticsStackWalker.getStackTrace();
    }


    /**
     * Starts the stack trace collector. Schedules two tasks - reset task and analysis task, each running at its
     * configured interval. The reset task resets the limit on the number of captures per interval. The analysis
     * task finds the methods that have heaviest weights.
     */
    public void start() {
        // setScheduler must be called before start(); otherwise neither task is scheduled and the
        // collector stays inactive.
        if (scheduler == null) {
            logger.error("Scheduler has not been set, so cannot start stack trace collector.");
            return;
        }

        // Initial delay and period are both the reset interval, so the first reset happens one
        // full interval after start.
        resetTask = scheduler.scheduleWithFixedDelay(new ResetTask(), configuration
                .getResetIntervalForStackTraceCollectionInSeconds(), configuration
                .getResetIntervalForStackTraceCollectionInSeconds(), AgentTimeUnit.SECONDS);

        // The analysis interval is independent of the reset interval; they only line up if
        // configured to the same value.
        analysisTask = scheduler.scheduleWithFixedDelay(new AnalysisTask(), configuration
                .getIntervalForElementAnalysisInSeconds(), configuration.getIntervalForElementAnalysisInSeconds(),
                AgentTimeUnit.SECONDS);

        logger.info("Started AnalyticsStackTraceCollector with reset scheduled task with delay "
                + configuration.getResetIntervalForStackTraceCollectionInSeconds()
                + ", and with analysis task with delay "
                + configuration.getIntervalForElementAnalysisInSeconds());
    }

    /**
     * Stops this service. This is basically a clean up method. It cancels both delayed tasks, clears the internal
     * element analyzer object and removes the applied instrumentation.
     */
    public void stop() {
        if (resetTask != null) {
            // cancel(false) lets a running reset or analysis finish rather than interrupting it
            // mid-run.
            resetTask.cancel(false);
            resetTask = null;
            logger.info("Cancelled reset scheduled task.");
        } else {
            logger.info("Cannot stop reset scheduled task because it has not started.");
        }

        if (analysisTask != null) {
            analysisTask.cancel(false);
            analysisTask = null;
            logger.info("Cancelled analysis scheduled task.");
        } else {
            logger.info("Cannot stop analysis scheduled task because it has not started.");
        }

        // Clearing the analyzer after cancelling the tasks avoids a later scheduled run
        // repopulating its caches.
        elementAnalyzer.clear();

        ruleApplier.removeInstrumentation();
    }

    /**
     * Sets the scheduler used to schedule the reset and analysis tasks.
     * @param scheduler the new scheduler that manages this instance.
     */
    public void setScheduler(final IAgentScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void update(Observable observable, Object o) {
        // The argument is compared by identity with the service's marker objects, so only those
        // exact instances trigger rescheduling.
        if (o == AnalyticsAutoDataCollectionService.RESET_TASK_OBSERVER) {
            // A null task means the collector is not running; rescheduling is skipped so a configuration
            // change cannot start the collector.
            if (resetTask != null) {
                resetTask.cancel(false);
                // The old task is cancelled before the new one is scheduled so two reset tasks
                // never run at once.
                resetTask = scheduler.scheduleWithFixedDelay(new ResetTask(), configuration
                        .getResetIntervalForStackTraceCollectionInSeconds(), configuration
                        .getResetIntervalForStackTraceCollectionInSeconds(), AgentTimeUnit.SECONDS);
                logger.info("Rescheduled reset task for stack trace collection with delay "
                        + configuration.getResetIntervalForStackTraceCollectionInSeconds());
            } else {
                logger.info("Skipping rescheduling reset task for stack trace collection with delay "
                        + configuration.getResetIntervalForStackTraceCollectionInSeconds()
                        + ", because the"
                        + "collector has not started.");
            }
        } else if (o == AnalyticsAutoDataCollectionService.ANALYSIS_TASK_OBSERVER) {
            if (analysisTask != null) {
                analysisTask.cancel(false);
                // Reschedules with the new analysis interval; the first run comes one full new
                // interval later.
                analysisTask = scheduler.scheduleWithFixedDelay(new AnalysisTask(), configuration
                        .getIntervalForElementAnalysisInSeconds(), configuration
                        .getIntervalForElementAnalysisInSeconds(), AgentTimeUnit.SECONDS);
                logger.info("Rescheduled analysis task for element analysis with delay "
                        + configuration.getIntervalForElementAnalysisInSeconds());
            } else {
                logger.info("Skipping rescheduling analysis task for element analysis with delay "
                        + configuration.getIntervalForElementAnalysisInSeconds()
                        + ", because the"
                        + "collector has not started.");
            }
        }
    }

    /**
     * Inner class that performs the analysis. Once the collector is started, this task is scheduled to analyze
     * all the stack trace elements that have been collected every interval.
     */
    protected class AnalysisTask implements IAgentRunnable {

        @Override
        public void run() {
            runAnalysis();
        }

    }

    /**
     * Drains the current element queue and analyzes every method element in that queue. From the analysis results,
     * it determines which methods should be instrumented and apply analytics rules on using the information computed.
     */
    protected void runAnalysis() {
        final long startTime = autoDataHelper.getNanoTime();
        final Map<MethodInfo, Integer> methodToScoreForWindow = elementAnalyzer.analyzeStackTraceElements();
        final int numberOfMethodsToInstrument = configuration.getNumberOfMethodsToInstrument();
        // Rule budget scales with the method count, e.g. a multiplier of 3 and 5 methods allow up
        // to 15 rules.
        final int maxNumberOfRules = configuration.getMultiplierForMaxNumberOfRules() * numberOfMethodsToInstrument;

        final MethodInfo[] interestingMethods = methodDeterminer.getTopMethodInfos(methodToScoreForWindow,
                numberOfMethodsToInstrument);
        // Signatures are looked up from the analyzer's cache that was filled during
        // analyzeStackTraceElements above.
        final MethodSignature[] interestingMethodSignatures = elementAnalyzer.getSignaturesFromInfos(interestingMethods);
        ruleApplier.applyRulesOnMethods(interestingMethodSignatures, maxNumberOfRules);

        // Clearing after analysis lets elements seen before be queued again in the next window;
        // without it, a repeated element would never be re-analyzed.
        processedElements.clear();

        final long totalTime = autoDataHelper.getNanoTime() - startTime;
        metricReporter.reportTimeTakenForAnalyticsMethodEvaluation(autoDataHelper.convertNanoToMicro(totalTime));
    }

    /**
     * Inner class that periodically resets the limit of number of captures performed per interval.
     */
    protected class ResetTask implements IAgentRunnable {

        @Override
        public void run() {
            resetLimits();
        }
    }

    /**
     * Resets the limit of number of captures performed this interval
     */
    protected void resetLimits() {
        // Counter is reset before the flag, so a capture racing the reset may log the limit
        // message again in the new interval.
        numberOfCapturesPerformedThisInterval.set(0);
        limitHitLogged.set(false);
    }
}
