/*
 * Tracks business transactions and backend exit calls that were dropped because their limits were
 * exceeded, and reports them on a schedule. Callers record drops through incrementBTOverflowCount
 * and reportBackendOverflow, which write into two concurrent maps held in atomic references. A
 * scheduled EventReporter swaps each map for an empty one, sends the transaction drops as one
 * warning event spanning the previous report time to now, and writes the backend drops to the log.
 * Reporting starts every 60 seconds and slows to every 300 seconds after 15 runs; onBTCleanup sets
 * it back to 60 seconds. Backend drops also feed a per-minute sum metric, which is created lazily
 * on first use.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.ControllerTimeSkewSnapshot;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.BTOverflowEventDetails;
import com.fenvetra.ee.controller.api.dto.DroppedTransaction;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.events.translate.EventEncoderFactory;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicReferenceImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentAtomicReference;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BTOverflowCounter {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BTOverflowCounter");


    /**
     * Seconds between reports after construction or a cleanup; resetReportingInterval schedules
     * this value in AgentTimeUnit.SECONDS.
     */
    public static final long FAST_EVENT_REPORT_INTERVAL = 60;// in  sec
    /**
     * The slow interval is 5 × 60 = 300 seconds.
     */
    public static final long SLOW_EVENT_REPORT_INTERVAL = 5 * FAST_EVENT_REPORT_INTERVAL;
    /**
     * Number of fast runs before switching to the slow interval, so at 60 s the switch happens
     * about 15 minutes after the last reset.
     */
    public static final long NUM_OF_FAST_EVENTS_BEFORE_SLOWING_DOWN = 15;





    /**
     * Distinct-key limit checked by the isWithin methods with <=, so a map reporting 50 entries
     * still counts as within the limit and accepts a 51st key.
     */
    public static final int MAX_OVERFLOWS_MONITORED = 50;

    /**
     * Shared key that collects backend drops once the exit map is past its limit.
     */
    public static final String EXIT_OVERFLOW_GENERIC_BUCKET = "ExitOverflow-Generic Bucket";



    /**
     * Swapped for a fresh map on each report, so each map holds only drops since the previous run;
     * keys are the BT name followed by the type string.
     */
    private final IAgentAtomicReference<ADConcurrentHashMap<String, DroppedTransaction>> btDroppedMap = new AgentAtomicReferenceImpl<ADConcurrentHashMap<String, DroppedTransaction>>(null);
    /**
     * Also swapped for a fresh map on each run, so the backend limit applies per reporting
     * interval.
     */
    private final IAgentAtomicReference<ADConcurrentHashMap<String, DroppedBackend>> exitDroppedMap = new AgentAtomicReferenceImpl<ADConcurrentHashMap<String, DroppedBackend>>(null);


    private final IEventGenerationService eventService;
    private final IMetricHandler metricService;
    private final IControllerTimeSkewHandler skewHandler;
    private final IAgentScheduledExecutorService globalScheduler;

    /**
     * Stays null until createExitOverflowMetric succeeds; while it is null, drops are still
     * counted in the map but not reported as a metric.
     */
    private IMetricAggregator exitOverflowCounter;
    private AgentRawMetricIdentifier exitOverflowMetricId;

    /**
     * Start of the window covered by the next overflow event, set at construction and moved to the
     * report time after every run, even when nothing was dropped; it is 0 when no skew snapshot is
     * available.
     */
    private long startTimestamp = 0;
    /**
     * Handle of the current reporting task, replaced whenever the interval is reset.
     */
    private IAgentScheduledFuture eventFuture;

    /**
     * Both maps are filled before the first report is scheduled because the reporter and the
     * recorders dereference them without null checks; the first run comes one fast interval after
     * construction.
     */
    @Inject
    public BTOverflowCounter(final IMetricHandler metricService, final EventHandler eventHandler, final IConfigManager configManager, final IAgentSchedulerManager schedulerManager) {
        this.eventService = eventHandler.getEventService();
        this.skewHandler = configManager.getIConfigChannel().getSkewHandler();
        this.metricService = metricService;
        globalScheduler = schedulerManager.getAgentGlobalScheduler();
        this.btDroppedMap.set(new ADConcurrentHashMap<String, DroppedTransaction>());
        this.exitDroppedMap.set(new ADConcurrentHashMap<String, DroppedBackend>());
        this.resetReportingInterval(FAST_EVENT_REPORT_INTERVAL);
        this.startTimestamp = getTimestamp();
    }

    /**
     * Synchronized so that concurrent first calls create the aggregator only once; if the lookup
     * throws, the field stays null and the next call tries again.
     */
    protected synchronized void createExitOverflowMetric() {
        if (exitOverflowCounter == null) {
            exitOverflowMetricId = new AgentRawMetricIdentifier("Agent|Discovered Backends|Unmonitored Calls per Minute",
                    MetricAggregatorType.SUM,
                    MetricTimeRollupType.SUM,
                    MetricClusterRollupType.INDIVIDUAL,
                    MetricHoleHandlingType.REGULAR_COUNTER);
            try {
                exitOverflowCounter = metricService.getAggregatorFactory().safeGetAggregator(exitOverflowMetricId);
            } catch (MetricReporterTypeMismatchException e) {
                logger.error("Error creating Exit overflow metric. Not reporting overflow BTs.", e);
            } catch (MetricOverflowException e) {
                logger.error("Error creating Exit overflow metric. Not reporting overflow BTs.", e);
            }
        }
    }

    /**
     * Restarts the schedule at the fast interval with a fresh run count, so reports come every 60
     * seconds again for the next 15 runs.
     */
    public void onBTCleanup() {
        logger.info("Transactions cleanup detected. Resetting overflow transaction timer.");
        this.resetReportingInterval(FAST_EVENT_REPORT_INTERVAL);
    }

    /**
     * cancel(false) lets a run already in progress finish, which matters when EventReporter itself
     * calls this to slow down; the new reporter starts its run count at zero and first fires after
     * one full interval.
     */
    protected void resetReportingInterval(long intervalInSec) {
        if (eventFuture != null) {
            eventFuture.cancel(false);
        }
        EventReporter eventReporter = new EventReporter(this, intervalInSec);
        eventFuture = globalScheduler.scheduleAtFixedRate(eventReporter, intervalInSec, intervalInSec, AgentTimeUnit.SECONDS);
    }

    /**
     * Records one dropped exit call under cacheableName, or under the generic bucket once the map
     * is over its limit, and adds 1 to the unmonitored-calls metric when that metric exists.
     */
    public void reportBackendOverflow(String cacheableName, ExitCallInfo exitCallInfo) {
        createExitOverflowMetric();
        if (!isWithinExitOverflowLimits()) {
            cacheableName = EXIT_OVERFLOW_GENERIC_BUCKET;
        }
        DroppedBackend backend = exitDroppedMap.get().get(cacheableName);
        // The first call for a key fixes the identifying properties and exit type kept for it;
        // later calls only add to the count.
        if (backend == null) {
            backend = new DroppedBackend(cacheableName, exitCallInfo);
            exitDroppedMap.get().put(cacheableName, backend);
        }
        // A new entry starts at 0, so the first drop leaves it at 1.
        backend.count.incrementAndGet();
        if (exitOverflowCounter != null) {
            exitOverflowCounter.report(1);
        }
    }

    /**
     * The backend must have been recorded since the last report, because the entry is dereferenced
     * directly and the map is emptied on every run.
     */
    public int getExitOverflowCount(String backendName) {
        return exitDroppedMap.get().get(backendName).count.get();
    }

    public boolean isWithinBTOverflowLimits() {
        return btDroppedMap.get().fastApproximateSize() <= MAX_OVERFLOWS_MONITORED;
    }

    public boolean isWithinExitOverflowLimits() {
        return exitDroppedMap.get().fastApproximateSize() <= MAX_OVERFLOWS_MONITORED;
    }

    /**
     * The key joins name and type with no separator: a name with a null type gives the bare name,
     * otherwise the type's toString is appended. A new DroppedTransaction is stored the first time
     * a key is seen, and later calls increment it.
     */
    public void incrementBTOverflowCount(String btName, BusinessTransactionType type) {
        String btNameAndType = btName + (type != null ? type.toString() : "");
        DroppedTransaction droppedCount = btDroppedMap.get().get(btNameAndType);
        if (droppedCount == null) {
            droppedCount = new DroppedTransaction(btName, type);
            btDroppedMap.get().put(btNameAndType, droppedCount);
        } else {
            droppedCount.incrementCount();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Unmonitored Transaction [" + btNameAndType + "], count [" + droppedCount.getCount() + "]");
        }
    }

    /**
     * Uses the same key rule as incrementBTOverflowCount, and the entry must exist in the current
     * interval's map.
     */
    public int getBTOverflowCount(String btName, BusinessTransactionType type) {
        return btDroppedMap.get().get(btName + (type != null ? type.toString() : "")).getCount().get();
    }


    /**
     * Returns the current time adjusted by the controller skew snapshot, or 0 when there is no
     * skew handler or no snapshot yet.
     */
    protected long getTimestamp() {
        ControllerTimeSkewSnapshot timeSkewSnapshot;
        if (skewHandler != null
                && (timeSkewSnapshot = skewHandler.getTimeSkewSnapshot()) != null) {
            return timeSkewSnapshot.adjustForSkew(ClockUtils.getCurrentTime());
        }
        return 0;
    }


    /**
     * Scheduled task that flushes both drop maps; each instance counts its own runs and keeps the
     * interval it was scheduled with.
     */
    static class EventReporter implements IAgentRunnable {
        private final BTOverflowCounter btOverflowCounter;
        private int numOfTimes = 0;
        private long interval;

        EventReporter(BTOverflowCounter btOverflowCounter, long intervalInSec) {
            this.btOverflowCounter = btOverflowCounter;
            this.interval = intervalInSec;
        }

        public void run() {
            // getAndSet returns the old map and installs an empty one in a single atomic step, so
            // drops recorded during encoding land in the next report.
            ADConcurrentHashMap<String, DroppedTransaction> m = btOverflowCounter.btDroppedMap.getAndSet(new ADConcurrentHashMap<String, DroppedTransaction>());
            long timeNow = btOverflowCounter.getTimestamp();

            if (!m.isADCHMEmpty()) {
                Map<String, DroppedTransaction> converted = BTOverflowCounterHelper.toRegularMap(m);
                Map<String, String> details = EventEncoderFactory.getEncoderFactory().getBTOverflowDataEncoder().encodeEventData(new BTOverflowEventDetails(converted));
                if (logger.isDebugEnabled()) {
                    logger.debug("Reporting unmonitored transactions:" + details);
                }
                // The event spans from the previous run's time, or from construction, up to now.
                AgentEventData overflowData = new AgentEventData(btOverflowCounter.startTimestamp, NotificationSeverity.WARN, EventType.AGENT_DIAGNOSTICS, details, "OVERFLOW_BT");
                overflowData.setEndTime(timeNow);
                overflowData.setSubType("OVERFLOW_BT");
                btOverflowCounter.eventService.addApplicationEvent(overflowData);
            }
            btOverflowCounter.startTimestamp = timeNow;
            numOfTimes++;
            // Only a reporter on the fast interval slows down; one created with the slow interval
            // never reschedules itself. For example, the 15th run at 60 s replaces this task with
            // one that runs every 300 s.
            if (interval == FAST_EVENT_REPORT_INTERVAL && numOfTimes >= NUM_OF_FAST_EVENTS_BEFORE_SLOWING_DOWN) {
                btOverflowCounter.resetReportingInterval(SLOW_EVENT_REPORT_INTERVAL);
            }
            // Runs after any rescheduling, so the exit map is flushed on this run as well.
            dumpExitMap();
        }

        private void dumpExitMap() {
            // Swapping empties the exit map on each run, which also frees room under
            // isWithinExitOverflowLimits.
            ADConcurrentHashMap<String, DroppedBackend> map = btOverflowCounter.exitDroppedMap.getAndSet(new ADConcurrentHashMap<String, DroppedBackend>());
            if (map.size() > 0) {
                logger.info("Dropped Backends:");
                for (DroppedBackend droppedBackend : map.getAllValues()) {
                    logger.info(droppedBackend.toString());
                }
            }
        }
    }

    /**
     * One dropped backend, with its count and the details of the first call recorded for its key.
     */
    private class DroppedBackend {
        String key;
        IAgentAtomicInteger count;
        Map<String, String> identifyingProperties;
        private TransactionExitPointType exitType;

        public DroppedBackend(String cachebleName, ExitCallInfo exitCallInfo) {
            this.key = cachebleName;
            this.identifyingProperties = exitCallInfo.getIdentifyingProperties();
            this.exitType = exitCallInfo.getExitPointType();
            this.count = new AgentAtomicIntegerImpl(0);
        }

        @Override
        public String toString() {
            return "DroppedBackend{" +
                    "key='" + key + '\'' +
                    ", count=" + count +
                    ", identifyingProperties=" + identifyingProperties +
                    ", exitType=" + exitType +
                    '}';
        }
    }
}
