/*
 * Computes slow and very slow thresholds for each business transaction once a minute, and
 * classifies single request times against them. A scheduled run walks every registered transaction
 * and wraps its performance data holder in two adapters, one for response time and one for
 * end-to-end latency. From each adapter it derives thresholds using the transaction's static,
 * standard deviation or percentage rules, and stores them in maps keyed by transaction. The
 * evaluate methods only read those maps, so they report unavailable until thresholds have been
 * stored for that key. The slow delta is shared state that a node property can change at runtime,
 * and the very slow delta is recomputed from it as three times its value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AgentHeapOptimisedModeObserver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.HeapOptimisationConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTThresholdCalculator;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.RequestThreshold;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ThresholdEvaluationType;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A class for calculating BT response time thresholds. The following algorithms are supported:
 * <p/>
 * <ul>
 * <li>Static threshold</li>
 * <li>Standard deviation</li>
 * <li>Percentage deviation</li>
 * </ul>
 */
@Singleton
@NodePropertyListener(id = "BTThresholdCalculator")
public class BTThresholdCalculator implements IAgentRunnable, IBTThresholdCalculator {
    private final ILogger logger;

    /**
     * This represents the amount of deviation (in millis) from the moving average response time that is used to calculate slow request threshold.
     */
    private final IAgentAtomicInteger slowDeltaFromAverage;

    /**
     * This represents the multiplier used to calculate very slow request threshold as (slowDeltaFromAverage * VERY_SLOW_MULTIPLIER).
     */
    private static final int VERY_SLOW_MULTIPLIER = 3;

    /**
     * Default amount of deviation (in millis) from the moving average response time that is used to calculate slow request threshold.
     */
    public static final int DEFAULT_SLOW_REQUEST_DEVIATION = 200;

    /**
     * This gives the default minimum value of response time that is used for evaluation of request threshold. Any transaction's response time less
     * than this value is never flagged.
     */
    public static final int DEFAULT_MINIMUM_CALCULATION_THRESHOLD = 35;

    /**
     * Adapts one metric of a performance data holder to the calls the threshold calculation needs,
     * so the same code computes thresholds for both response time and end-to-end latency;
     * instances are created per transaction per calculation and hold nothing but the holder.
     */
    abstract static class AMovingAverageObtainer {
        protected final BTPerformanceDataHolder performanceDataHolder;

        protected AMovingAverageObtainer(BTPerformanceDataHolder performanceDataHolder) {
            this.performanceDataHolder = performanceDataHolder;
        }

        /**
         * Checked before any calculation; when it returns false, calculateThresholds_Internal
         * returns null and nothing is stored for this metric.
         */
        abstract boolean isMovingAverageAggregatorAvailable();

        /**
         * Chooses between the formula that uses the moving standard deviation and the fallback
         * that uses only an average plus the fixed delta.
         */
        abstract boolean isMovingAverageAvailable();

        abstract float getMovingAverage();

        abstract float getMovingStdDev();

        /**
         * Used both as the duration in display messages and as the upper bound in
         * getBoundedThresholdEvaluationMinutes.
         */
        abstract int getMinutesDataAvailableSoFar();

        /**
         * Fallback average used when the moving average truncates to zero; a result of zero here
         * means no data, and then no thresholds are produced.
         */
        abstract int getAverageForLastMinute();
    }

    /**
     * Reads the response-time series of the holder; thresholds built from it are stored in
     * btThresholds under the unique segment id.
     */
    private static class ResponseTimeMovingAverageObtainer extends AMovingAverageObtainer {
        ResponseTimeMovingAverageObtainer(BTPerformanceDataHolder performanceDataHolder) {
            super(performanceDataHolder);
        }

        @Override
        boolean isMovingAverageAggregatorAvailable() {
            return performanceDataHolder.getResponseTimeAggregator() != null;
        }

        @Override
        boolean isMovingAverageAvailable() {
            return performanceDataHolder.isMovingAvgForResponseTimeAvailable();
        }

        @Override
        float getMovingAverage() {
            return performanceDataHolder.getMovingAverageForResponseTime();
        }

        @Override
        float getMovingStdDev() {
            return performanceDataHolder.getMovingStdDevForResponseTime();
        }

        @Override
        int getMinutesDataAvailableSoFar() {
            return performanceDataHolder.getMinutesDataAvailableSoFar();
        }

        @Override
        int getAverageForLastMinute() {
            return performanceDataHolder.getAverageResponseTimeForLastMinute();
        }
    }

    /**
     * Reads the end-to-end latency series of the same holder; thresholds built from it are stored
     * in eteLatencyThresholds under the transaction id.
     */
    private static class ETELatencyTimeMovingAverageObtainer extends AMovingAverageObtainer {
        ETELatencyTimeMovingAverageObtainer(BTPerformanceDataHolder performanceDataHolder) {
            super(performanceDataHolder);
        }

        @Override
        boolean isMovingAverageAggregatorAvailable() {
            return performanceDataHolder.getETELatencyTimeAggregator() != null;
        }

        @Override
        boolean isMovingAverageAvailable() {
            return performanceDataHolder.isMovingAvgForETELatencyTimeAvailable();
        }

        @Override
        float getMovingAverage() {
            return performanceDataHolder.getMovingAverageForETELatencyTime();
        }

        @Override
        float getMovingStdDev() {
            return performanceDataHolder.getMovingStdDevForETELatencyTimeTime();
        }

        @Override
        int getMinutesDataAvailableSoFar() {
            return performanceDataHolder.getMinutesDataAvailableSoFarForETELatencyTime();
        }

        @Override
        int getAverageForLastMinute() {
            return performanceDataHolder.getAverageETELatencyTimeForLastMinute();
        }
    }

    /**
     * Protected so a subclass can supply another logger; it runs in the constructor before
     * slowDeltaFromAverage and minCalculationThreshold are assigned, so an override must not use
     * them.
     */
    protected ILogger createLogger() {
        return ADLoggerFactory.getLogger("com.fenvetra.tm.BTThresholdCalculator");
    }

    /**
     * Response-time thresholds keyed by unique segment id, bounded at 10000 entries with a warning
     * policy; the constructor also hands this map to the heap optimisation observer with its own
     * limit and policy.
     */
    final ADConcurrentHashMap<Long, BTCurrentMinuteThresholds> btThresholds = new BoundedConcurrentHashMap<>(10000, BoundsPolicy.WARN_IF_BOUND_EXCEEDED, "TransactionMonitoringService", "BTThresholds-limit");
    /**
     * Read by evaluateEUMThreshold with the caller's id as key.
     */
    private final ADConcurrentHashMap<Long, BTCurrentMinuteThresholds> eumBTThresholds = new ADConcurrentHashMap<>();
    /**
     * End-to-end latency thresholds keyed by transaction id rather than unique segment id, so
     * lookups must use getId.
     */
    final ADConcurrentHashMap<Long, BTCurrentMinuteThresholds> eteLatencyThresholds = new ADConcurrentHashMap<>();
    private final ADInteger minCalculationThreshold;
    /**
     * Built once in the constructor from the minimum's value at that time, and returned with every
     * result below that minimum.
     */
    private final String minCalculationThresholdMessage;

    /**
     * When a scheduler is given, schedules this instance with an initial delay of 30 and a period
     * of 60 seconds; with a null scheduler, recalculation happens only through explicit
     * calculateThresholds calls. heapOptimisationConfiguration is dereferenced unconditionally, so
     * it must not be null.
     */
    public BTThresholdCalculator(IAgentAtomicInteger slowDelta, ADInteger minCalThreshold, IAgentScheduledExecutorService agentGlobalScheduler,
                                 HeapOptimisationConfiguration heapOptimisationConfiguration) {
        logger = createLogger();
        slowDeltaFromAverage = slowDelta;
        minCalculationThreshold = minCalThreshold;
        this.minCalculationThresholdMessage = "All transactions under " + minCalculationThreshold.get() + " ms are normal.";
        if (null != agentGlobalScheduler) {
            agentGlobalScheduler.scheduleAtFixedRate(this, 30, 60, AgentTimeUnit.SECONDS);
        }
        // Register to heap optimisation mode observation
        heapOptimisationConfiguration.registerObserver(new AgentHeapOptimisedModeObserver(btThresholds, 10000, BoundsPolicy.SILENT_FAIL_BOUND_EXCEEDED, "BTThresholdCalculator.btThresholds"));
    }

    /**
     * Injection constructor: starts from a slow delta of 200 ms and a minimum of 35 ms, then
     * registers this instance as a config property listener so the slow-request-deviation node
     * property reaches updateSlowDelta.
     */
    @Inject
    public BTThresholdCalculator(IAgentSchedulerManager schedulerManager, IConfigManager configManager, HeapOptimisationConfiguration heapOptimisationConfiguration) {
        this(new AgentAtomicIntegerImpl(DEFAULT_SLOW_REQUEST_DEVIATION), new ADInteger(DEFAULT_MINIMUM_CALCULATION_THRESHOLD), schedulerManager.getAgentGlobalScheduler(), heapOptimisationConfiguration);
        configManager.registerConfigPropertyChangeListener(this);
    }

    /**
     * Swaps the shared delta atomically and logs the old value returned by getAndSet. Later
     * calculations pick it up, and so does the very slow delta, because that is recomputed from
     * this value on each use: changing 200 to 100 moves the fallback very slow delta from 600 to
     * 300.
     */
    @NodeProperty(key = "slow-request-deviation", defaultValue = "200", description = "This node property changes the slow request deviation")
    public void updateSlowDelta(int value) {
        int old = slowDeltaFromAverage.getAndSet(value);
        logger.info(String.format("slow delta changed from %d to %d", old, value));
    }

    /**
     * Uses the same key that _calculateThresholds uses for btThresholds; returns whatever the map
     * holds, including null when nothing was stored.
     */
    @Override
    public BTCurrentMinuteThresholds getCurrentMinuteThreshold(AgentBusinessTransaction businessTransaction) {
        return btThresholds.get(businessTransaction.getUniqueSegmentId());
    }

    @Override
    public ThresholdCompareResult evaluateEUMThreshold(long btId, int timeTaken) {
        return evaluateThreshold(btId, timeTaken, eumBTThresholds);
    }

    @Override
    public ThresholdCompareResult evaluateThreshold(AgentBusinessTransaction agentBT, int timeTaken) {
        return evaluateThreshold(agentBT.getUniqueSegmentId(), timeTaken, btThresholds);
    }

    /**
     * Keyed by getId to match how _calculateThresholds stores latency thresholds.
     */
    @Override
    public ThresholdCompareResult evaluateETELatencyThreshold(AgentBusinessTransaction transaction, int timeTaken) {
        return evaluateThreshold(transaction.getId(), timeTaken, eteLatencyThresholds);
    }

    /**
     * Shared classification for all three maps. Checks run in a fixed order: missing entry, below
     * the minimum, zero thresholds, then very slow before slow, each with a strict greater-than.
     * Example with minimum 35, slow 300 and very slow 700: 20 ms is below threshold with the
     * minimum message, 300 ms is below threshold, 301 ms is slow and 701 ms is extremely slow.
     */
    protected ThresholdCompareResult evaluateThreshold(long btId, int timeTaken, ADConcurrentHashMap<Long, BTCurrentMinuteThresholds> thresholdMap) {
        BTCurrentMinuteThresholds thresholds = thresholdMap.get(btId);
        //unlikely case
        if(thresholds == null) {
            return ThresholdCompareResult.THRESHOLDS_UNAVAILABLE;
        }
        //if the time taken is < min threshold, then bail
        if(timeTaken < minCalculationThreshold.get()) {
            // The minimum check precedes the zero check, so a fast request is reported below
            // threshold even when the stored thresholds were never filled in.
            return new ThresholdCompareResult(ThresholdCompareResult.Result.BELOW_THRESHOLD, minCalculationThresholdMessage, thresholds);
        }
        //if either of the thresholds is 0, it was never calculated, which is covered
        //by unavailable thresholds (0 as default gets assigned as a value in placeholder)
        if (thresholds.getVerySlowThreshold() == 0 || thresholds.getSlowThreshold() == 0) {
            return ThresholdCompareResult.THRESHOLDS_UNAVAILABLE;
        }
        //keep on comparing from higher threshold to lower one
        //it must stop at extremely-slow if time taken is greater
        if (thresholds.getVerySlowThreshold() < timeTaken) {
            return new ThresholdCompareResult(ThresholdCompareResult.Result.EXTREMELY_SLOW, thresholds.getVerySlowMessage(), thresholds);
        } else if (thresholds.getSlowThreshold() < timeTaken) {
            return new ThresholdCompareResult(ThresholdCompareResult.Result.SLOW, thresholds.getSlowMessage(), thresholds);
        }
        //if not above slow threshold, then mark it is below
        return new ThresholdCompareResult(ThresholdCompareResult.Result.BELOW_THRESHOLD, "", thresholds);
    }

    @Override
    public ADConcurrentHashMap<Long, BTCurrentMinuteThresholds> getCalculatedThresholds() {
        // Returns the field itself, so callers observe later per-minute updates.
        return btThresholds;
    }

    @Override
    public void run() {
        // Catching here keeps an exception from any part of a run, including the registry lookup,
        // from escaping into the scheduled task; the next run starts again from the registry.
        try {
            _calculateThresholds();
        }
        catch (Exception e) {
            logger.error("Error calculating thresholds", e);
        }

    }

    /**
     * Computes response-time and latency thresholds for each registered transaction independently.
     * When data is missing or a calculation fails, nothing is put and nothing is removed, so the
     * previous entry stays in place. The CPU capture flag is updated only when response-time
     * thresholds were produced.
     */
    private void _calculateThresholds() {
        Collection<AgentBusinessTransaction> allBTs = TransactionMonitoringService.getTransactionMonitor().getTransactionRegistry().getAllBusinessTransactions();
        for (AgentBusinessTransaction bt : allBTs) {
            AMovingAverageObtainer movingAverageObtainer = new ResponseTimeMovingAverageObtainer(bt.getPerformanceDataHolder());
            BTCurrentMinuteThresholds thresholds = safeCalculateThresholds_Internal(bt, movingAverageObtainer);

            if (null != thresholds) {
                // Tags the thresholds with id and caller chain before publishing them; the debug
                // output below reads these back.
                thresholds.setTransactionId(bt.getId(), bt.getCallerChain());
                btThresholds.put(bt.getUniqueSegmentId(), thresholds);
                // Called only after response-time thresholds were stored, with the same
                // response-time obtainer deciding which average to read.
                setupBTCPUCaptureFlag(bt, movingAverageObtainer);
            }
            // Calculate the thresholds for end-to-end latency separately
            movingAverageObtainer = new ETELatencyTimeMovingAverageObtainer(bt.getPerformanceDataHolder());
            thresholds = safeCalculateThresholds_Internal(bt, movingAverageObtainer);
            if (null != thresholds) {
                eteLatencyThresholds.put(bt.getId(), thresholds);
            }
        }

        // Debug dump of both maps after the loop: key, thresholds and moving average for each
        // entry, plus transaction id and caller chain for response time.
        if (logger.isDebugEnabled()) {
            for (Long key : btThresholds.getAllKeys()) {
                BTCurrentMinuteThresholds threshold = btThresholds.get(key);
                logger.debug("Response time thresholds: " +
                    "Transaction:" + key +
                    "/" + threshold.getTransactionId() + " caller chain [" + stringValueOf(threshold.getCallerChain()) + "]" +
                    " [" + threshold + "] moving avg: " + threshold.getMovingAverage());
            }
            for (Long key : eteLatencyThresholds.getAllKeys()) {
                BTCurrentMinuteThresholds threshold = eteLatencyThresholds.get(key);
                logger.debug("End-to-end latency thresholds: " +
                    "Transaction:" + key + " [" + threshold + "] moving avg: " + threshold.getMovingAverage());
            }
        }
    }

    /**
     * Renders a caller chain as from.exitType.to links joined by "; ", and returns "originating"
     * for null or empty. Example: links 1 to 2 with type X and 2 to 3 with type Y give "1.X.2;
     * 2.Y.3".
     */
    private String stringValueOf(List<ComponentLink> callerChain) {
        if (null == callerChain || callerChain.size() == 0) {
            return "originating";
        } else {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < callerChain.size(); i++) {
                ComponentLink link = callerChain.get(i);
                buffer.append(link.getFromComponentID())
                    .append(".")
                    .append(link.getExitPointType())
                    .append(".")
                    .append(link.getToComponentID());
                // Separator only between links, never after the last.
                if (i != callerChain.size() - 1) {
                    buffer.append("; ");
                }
            }
            return buffer.toString();
        }
    }

    /**
     * Enables CPU Time capture for the BT only when its ART is at least the configured minimum, disables it otherwise
     */
    private void setupBTCPUCaptureFlag(AgentBusinessTransaction bt, AMovingAverageObtainer movingAverageObtainer) {
        // The obtainer is consulted only for availability; both candidate values are read directly
        // from the holder's response-time series.
        int average;
        if (movingAverageObtainer.isMovingAverageAvailable()) {
            average = (int) bt.getPerformanceDataHolder().getMovingAverageForResponseTime();
        } else {
            average = bt.getPerformanceDataHolder().getAverageResponseTimeForLastMinute();
        }
        // The float moving average is truncated, so 49.9 against a minimum of 50 counts as below
        // and disables capture. The flag is written only when it would change, so unchanged
        // transactions produce no debug log.
        if (average < TransactionMonitoringService.getTransactionMonitor().getMinARTToCaptureBTCPU()) {
            if (bt.isCPUTimeCaptureEnabled()) {
                if (logger.isDebugEnabled()) {
                    logger.debug(bt + " ART [" + average + "] is < CPU Time Capture threshold [" +
                        TransactionMonitoringService.getTransactionMonitor().getMinARTToCaptureBTCPU() + "]. Disabling CPU Time Capture for the BT.");
                }
                bt.setCPUTimeCaptureEnabled(false);
            }
        } else if (!bt.isCPUTimeCaptureEnabled()) {
            if (logger.isDebugEnabled()) {
                logger.debug(bt + " ART [" + average + "] is >= CPU Time Capture threshold [" +
                    TransactionMonitoringService.getTransactionMonitor().getMinARTToCaptureBTCPU() + "]. Enabling CPU Time Capture for the BT.");
            }
            bt.setCPUTimeCaptureEnabled(true);
        }
    }

    /**
     * Recalculates thresholds of the BT based on the currently available perf data
     */
    @Override
    public void calculateThresholds(AgentBusinessTransaction bt) {
        // Updates only btThresholds: unlike the scheduled run, it neither tags the thresholds with
        // id and caller chain nor touches latency thresholds or the CPU capture flag.
        AMovingAverageObtainer movingAverageObtainer = new ResponseTimeMovingAverageObtainer(bt.getPerformanceDataHolder());
        calculateThresholds(bt, movingAverageObtainer);
    }

    private void calculateThresholds(AgentBusinessTransaction bt, AMovingAverageObtainer movingAverageObtainer) {
        BTCurrentMinuteThresholds thresholds = safeCalculateThresholds_Internal(bt, movingAverageObtainer);
        if (null != thresholds) {
            btThresholds.put(bt.getUniqueSegmentId(), thresholds);
        }

    }

    /**
     * Computes response-time thresholds without storing them; returns null when they cannot be
     * calculated or the calculation threw.
     */
    public BTCurrentMinuteThresholds safeCalculateThresholds_Internal(AgentBusinessTransaction bt) {
        return safeCalculateThresholds_Internal(bt, new ResponseTimeMovingAverageObtainer(bt.getPerformanceDataHolder()));
    }

    private BTCurrentMinuteThresholds safeCalculateThresholds_Internal(AgentBusinessTransaction bt, AMovingAverageObtainer movingAverageObtainer) {
        BTCurrentMinuteThresholds thresholds = null;
        // Catches Throwable so that a failure for one transaction yields null and the calling loop
        // continues with the next.
        try {
            thresholds = calculateThresholds_Internal(bt, movingAverageObtainer);
        }
        catch (Throwable t) {
            logger.warn("Failed to calculate thresholds for BT + " + bt.getId(), t);
        }
        return thresholds;
    }

    /**
     * Combines dynamic and static rules for the two levels. The moving-average path runs unless
     * both levels are static, and static values are applied after it, so a static level overrides
     * whatever that path set. If that path returns null for lack of data, a static level still
     * creates an object holding only its own value. evaluateThreshold then reports unavailable
     * through its zero check.
     */
    private BTCurrentMinuteThresholds calculateThresholds_Internal(AgentBusinessTransaction bt, AMovingAverageObtainer movingAverageObtainer) {
        BTCurrentMinuteThresholds currentMinuteThresholds = null;

        // Order matters: canCalculateThresholds rules out a null holder, which the obtainer's
        // aggregator check would otherwise dereference.
        if (!canCalculateThresholds(bt) || !movingAverageObtainer.isMovingAverageAggregatorAvailable()) {
            return null;
        }

        RequestThreshold slowThreshold = getSlowThreshold(bt);
        RequestThreshold verySlowThreshold = getVerySlowThreshold(bt);

        if (!(verySlowThreshold.getEvaluationType() == ThresholdEvaluationType.STATIC &&
            slowThreshold.getEvaluationType() == ThresholdEvaluationType.STATIC)) {
            // Whether a moving standard deviation exists picks the formula; the fallback's display
            // message says it is unavailable in the first 30 minutes.
            if (movingAverageObtainer.isMovingAverageAvailable()) {
                currentMinuteThresholds = calculateIfMovingAvgForResponseTimeAvailable(slowThreshold, verySlowThreshold, movingAverageObtainer);
            } else {
                currentMinuteThresholds = calculateIfMovingAvgForResponseTimeNotAvailable(slowThreshold, verySlowThreshold, movingAverageObtainer);
            }
        }
        if (slowThreshold.getEvaluationType() == ThresholdEvaluationType.STATIC) {
            if (null == currentMinuteThresholds) {
                currentMinuteThresholds = new BTCurrentMinuteThresholds();
            }
            currentMinuteThresholds.setSlowThreshold(slowThreshold.getStaticThresholdInMillis());
            currentMinuteThresholds.setSlowMessage(getSummaryMessageForEvaluationType(slowThreshold));
            currentMinuteThresholds.setSlowThresholdForDisplay(getDetailMessageForStaticThreshold(slowThreshold.getStaticThresholdInMillis()));
        }
        if (verySlowThreshold.getEvaluationType() == ThresholdEvaluationType.STATIC) {
            if (null == currentMinuteThresholds) {
                currentMinuteThresholds = new BTCurrentMinuteThresholds();
            }
            currentMinuteThresholds.setVerySlowThreshold(verySlowThreshold.getStaticThresholdInMillis());
            currentMinuteThresholds.setVerySlowMessage(getSummaryMessageForEvaluationType(verySlowThreshold));
            currentMinuteThresholds.setVerySlowThresholdForDisplay(getDetailMessageForStaticThreshold(verySlowThreshold.getStaticThresholdInMillis()));
        }

        if (null != currentMinuteThresholds) {
            if (logger.isDebugEnabled()) logger.debug("Thresholds for " + bt.getDisplayName() + ", " + currentMinuteThresholds);
            return currentMinuteThresholds;
        } else return null;
    }

    /**
     * Protected so subclasses can supply the rule; the default reads the starting-node rule from
     * the holder's request threshold, which canCalculateThresholds has already checked for null.
     */
    protected RequestThreshold getVerySlowThreshold(AgentBusinessTransaction bt) {
        return bt.getPerformanceDataHolder().getRequestThreshold().getStartingNodeExtremelySlowThreshold();
    }

    protected RequestThreshold getSlowThreshold(AgentBusinessTransaction bt) {
        return bt.getPerformanceDataHolder().getRequestThreshold().getStartingNodeSlowThreshold();
    }

    /**
     * Checks run from the outermost reference inward, so each later check can dereference what the
     * earlier one proved non-null. Only the two null cases log at error level; uninitialised
     * aggregators return false silently.
     */
    protected boolean canCalculateThresholds(AgentBusinessTransaction bt) {
        if (null == bt) {
            logger.error("bt is null!");
            return false;
        }

        if(null == bt.getPerformanceDataHolder()) {
            logger.error("performance dataholder for bt [" + bt + "] is null");
            return false;
        }
        // If some aggregators are not initialized, then thresholds need not be calculated.
        if (!bt.getPerformanceDataHolder().isAggregatorsInitialized()) {
            return false;
        }

        if (bt.getPerformanceDataHolder().getRequestThreshold() == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("No data for :" + bt.getDisplayName());
            }
            return false;
        }
        return true;
    }

    // Without a moving standard deviation, a standard deviation threshold falls back to the moving average
    // plus the minimum baseline delta; a percentage threshold uses the moving average plus the configured percentage.
    private BTCurrentMinuteThresholds calculateIfMovingAvgForResponseTimeNotAvailable(RequestThreshold slowThreshold, RequestThreshold verySlowThreshold, AMovingAverageObtainer movingAverageObtainer) {
        BTCurrentMinuteThresholds currentMinuteThresholds = new BTCurrentMinuteThresholds();
        float movingAverage = movingAverageObtainer.getMovingAverage();
        // The cast truncates, so an average below 1 ms, such as 0.6, also counts as no data and
        // falls back to the last minute. Example with slow delta 200: no moving average and a
        // last-minute average of 120 give slow 320 and very slow 720.
        if ((int) movingAverage == 0) {
            // If moving average was 0, there was no data for this BT in the averaging window
            // In that case, we'll use the most recent data available and use that as average for calculating threshold
            int lastMinuteART = movingAverageObtainer.getAverageForLastMinute();
            if (lastMinuteART == 0) {
                // All data was empty so far
                return null;
            } else {
                movingAverage = lastMinuteART;
            }
        }
        currentMinuteThresholds.setMovingAverage(movingAverage);
        // Minutes of data so far, shown uncapped in this path's message, whereas the standard
        // deviation and percentage paths cap it at the configured evaluation minutes.
        int duration = movingAverageObtainer.getMinutesDataAvailableSoFar();
        if (slowThreshold.getEvaluationType() == ThresholdEvaluationType.STANDARD_DEVIATION) {
            // Math.round on a float yields an int, so 120.4 plus 200 becomes 320.
            int thresholdValue = Math.round(movingAverage + slowDeltaFromAverage.get());
            currentMinuteThresholds.setSlowThreshold(thresholdValue);
            currentMinuteThresholds.setSlowMessage(getSummaryMessageForEvaluationType(slowThreshold));
            currentMinuteThresholds.setSlowThresholdForDisplay(getDetailMessageForMovingAverageThreshold(thresholdValue, slowDeltaFromAverage.get(), duration, movingAverage));
        } else if (slowThreshold.getEvaluationType() == ThresholdEvaluationType.PERCENTAGE_DEVIATION) {
            // Passing null for the other level keeps populateForPercentageDeviation from touching
            // it.
            populateForPercentageDeviation(currentMinuteThresholds, slowThreshold, null, movingAverage, movingAverageObtainer);
        }
        if (verySlowThreshold.getEvaluationType() == ThresholdEvaluationType.STANDARD_DEVIATION) {
            int thresholdValue = Math.round(movingAverage + getVerySlowDeltaFromAverage());
            currentMinuteThresholds.setVerySlowThreshold(thresholdValue);
            currentMinuteThresholds.setVerySlowMessage(getSummaryMessageForEvaluationType(verySlowThreshold));
            currentMinuteThresholds.setVerySlowThresholdForDisplay(getDetailMessageForMovingAverageThreshold(thresholdValue, getVerySlowDeltaFromAverage(), duration, movingAverage));
        } else if (verySlowThreshold.getEvaluationType() == ThresholdEvaluationType.PERCENTAGE_DEVIATION) {
            populateForPercentageDeviation(currentMinuteThresholds, null, verySlowThreshold, movingAverage, movingAverageObtainer);
        }
        return currentMinuteThresholds;
    }

    // A standard deviation threshold is the larger of (moving average + configured multiple of the moving
    // standard deviation) and (moving average + minimum baseline delta).
    private BTCurrentMinuteThresholds calculateIfMovingAvgForResponseTimeAvailable(RequestThreshold slowThreshold, RequestThreshold verySlowThreshold, AMovingAverageObtainer movingAverageObtainer) {
        float movingAverage = movingAverageObtainer.getMovingAverage();
        BTCurrentMinuteThresholds currentMinuteThresholds = new BTCurrentMinuteThresholds();
        float movingStdDev = movingAverageObtainer.getMovingStdDev();
        currentMinuteThresholds.setMovingAverage(movingAverage);
        // Example: moving average 100, standard deviation 20, multiple 3 and slow delta 200 give
        // 160 against 300, so slow is 300; a multiple of 15 would give 400, which would then win.
        if (slowThreshold.getEvaluationType() == ThresholdEvaluationType.STANDARD_DEVIATION) {
            float deviation = slowThreshold.getStandardDeviationThreshold() * movingStdDev;
            int val1 = Math.round(movingAverage + deviation);
            int val2 = Math.round(movingAverage + slowDeltaFromAverage.get());
            int thresholdValue = (val1 > val2) ? val1 : val2;
            currentMinuteThresholds.setSlowThreshold(thresholdValue);
            currentMinuteThresholds.setSlowMessage(getSummaryMessageForEvaluationType(slowThreshold));
            // The display duration is capped by the configured evaluation minutes, not by the
            // minutes of data alone.
            int slowStandardDeviationThreshold = getBoundedThresholdEvaluationMinutes(slowThreshold, movingAverageObtainer);
            currentMinuteThresholds.setSlowThresholdForDisplay(getDetailMessageForStdDevThreshold(slowThreshold, thresholdValue, slowDeltaFromAverage.get(), slowStandardDeviationThreshold, movingAverage, movingStdDev));
        } else if (slowThreshold.getEvaluationType() == ThresholdEvaluationType.PERCENTAGE_DEVIATION) {
            populateForPercentageDeviation(currentMinuteThresholds, slowThreshold, null, movingAverage, movingAverageObtainer);
        }

        // Same rule with three times the slow delta as the floor: with the numbers above, the
        // floor is 700, which beats 100 plus a multiple of 4 times 20, or 180.
        if (verySlowThreshold.getEvaluationType() == ThresholdEvaluationType.STANDARD_DEVIATION) {
            float deviation = verySlowThreshold.getStandardDeviationThreshold() * movingStdDev;
            int val1 = Math.round(movingAverage + deviation);
            int val2 = Math.round(movingAverage + getVerySlowDeltaFromAverage());
            int thresholdValue = (val1 > val2) ? val1 : val2;
            currentMinuteThresholds.setVerySlowThreshold(thresholdValue);
            currentMinuteThresholds.setVerySlowMessage(getSummaryMessageForEvaluationType(verySlowThreshold));
            int verySlowStandardDeviationThreshold = getBoundedThresholdEvaluationMinutes(verySlowThreshold, movingAverageObtainer);
            currentMinuteThresholds.setVerySlowThresholdForDisplay(getDetailMessageForStdDevThreshold(verySlowThreshold, thresholdValue, getVerySlowDeltaFromAverage(), verySlowStandardDeviationThreshold, movingAverage, movingStdDev));
        } else if (verySlowThreshold.getEvaluationType() == ThresholdEvaluationType.PERCENTAGE_DEVIATION) {
            populateForPercentageDeviation(currentMinuteThresholds, null, verySlowThreshold, movingAverage, movingAverageObtainer);
        }

        return currentMinuteThresholds;
    }

    // very slow delta is 3x of slow delta
    private int getVerySlowDeltaFromAverage() {
        // Computed from the current slow delta on every call rather than stored, so
        // updateSlowDelta changes it too.
        return slowDeltaFromAverage.get() * VERY_SLOW_MULTIPLIER;
    }

    /**
     * Fills whichever level is non-null; every shown caller passes exactly one. The threshold is
     * the moving average plus that percentage of it, truncated toward zero: average 150 at 50
     * percent gives 225, and average 101.5 at 10 percent gives 111.
     */
    private void populateForPercentageDeviation(BTCurrentMinuteThresholds currentMinuteThresholds, RequestThreshold slowThreshold, RequestThreshold verySlowThreshold, float movingAverage, AMovingAverageObtainer movingAverageObtainer) {
        if (null != slowThreshold) {
            int duration = getBoundedThresholdEvaluationMinutes(slowThreshold, movingAverageObtainer);
            float deviation = movingAverage * (slowThreshold.getPercentageThreshold() * .01f);
            currentMinuteThresholds.setSlowThreshold((int) (movingAverage + deviation));
            currentMinuteThresholds.setSlowMessage(getSummaryMessageForEvaluationType(slowThreshold));
            currentMinuteThresholds.setSlowThresholdForDisplay(getDetailMessageForPercentageThreshold(slowThreshold, duration, movingAverage));
        }
        if (null != verySlowThreshold) {
            int duration = getBoundedThresholdEvaluationMinutes(verySlowThreshold, movingAverageObtainer);
            float deviation = movingAverage * (verySlowThreshold.getPercentageThreshold() * .01f);
            currentMinuteThresholds.setVerySlowThreshold((int) (movingAverage + deviation));
            currentMinuteThresholds.setVerySlowMessage(getSummaryMessageForEvaluationType(verySlowThreshold));
            currentMinuteThresholds.setVerySlowThresholdForDisplay(getDetailMessageForPercentageThreshold(verySlowThreshold, duration, movingAverage));
        }
    }

    /*
     * IBTThresholdCalculator helper methods
     */
    @Override
    public String getSummaryMessageForEvaluationType(RequestThreshold threshold) {
        // Returns an empty string for any evaluation type the switch does not cover.
        ThresholdEvaluationType evalType = threshold.getEvaluationType();
        switch (evalType) {
            case STATIC:
                return "Request was slower than static threshold (" + threshold.getStaticThresholdInMillis() + " ms).";
            case STANDARD_DEVIATION:
                return String.format("Request was slower than the Standard Deviation threshold: %s", Float.toString(threshold.getStandardDeviationThreshold()));
            case PERCENTAGE_DEVIATION:
                return String.format("Request was slower than the Percent Deviation threshold: %d", threshold.getPercentageThreshold());
        }
        return "";
    }

    private String getDetailMessageForStaticThreshold(int thresholdValue) {
        return String.format("%d ms.", thresholdValue);
    }

    private String getDetailMessageForMovingAverageThreshold(int thresholdValue, int baseline, int duration, float movingAverage) {
        // The plural suffix is added unless duration is exactly 1, so 0 reads "0 minutes".
        return String.format("%d ms. Average response time [%.1f] (minimum baseline: %d ms) over last %d minute%s. Standard deviation unavailable in first 30 minutes.", thresholdValue, movingAverage, baseline, duration, duration != 1 ? "s" : "");
    }

    private String getDetailMessageForStdDevThreshold(RequestThreshold threshold, int thresholdValue, int baseline, int duration, float movingAverage, float movingStdDev) {
        // Shows the multiple, standard deviation and average used, with the floor delta as the
        // minimum baseline and the capped duration.
        return String.format("%d ms. %.1fx of standard deviation [%.1f ms] for moving average [%.1f ms] (minimum baseline: %d ms) for the last %d minute%s.", thresholdValue, threshold.getStandardDeviationThreshold(), movingStdDev, movingAverage, baseline, duration, duration != 1 ? "s" : "");
    }

    private String getDetailMessageForPercentageThreshold(RequestThreshold threshold, int duration, float movingAverage) {
        // Recomputes the value for display as the average plus the percentage of it; for average
        // 150 at 50 percent it shows 225 ms, like the stored threshold.
        Float percentageThreshold = movingAverage + ((movingAverage * threshold.getPercentageThreshold()) / 100);
        return String.format("%d ms. %d%% above the moving average [%.1f ms] for the last %d minute%s.", percentageThreshold.intValue(), threshold.getPercentageThreshold(), movingAverage, duration, duration != 1 ? "s" : "");
    }

    /**
     * Smaller of the configured evaluation minutes and the minutes of data so far: configured 30
     * with 12 minutes available gives 12, and with 45 available gives 30. The configured value
     * comes from the percentage evaluation minutes, also for standard deviation rules.
     */
    private int getBoundedThresholdEvaluationMinutes(RequestThreshold requestThresholds, AMovingAverageObtainer movingAverageObtainer) {
        int configuredThresholdEvaluationMinutes = requestThresholds.getPercentageThresholdEvaluationMinutes();
        int dataCalculationWindowInMinutes = movingAverageObtainer.getMinutesDataAvailableSoFar();
        return dataCalculationWindowInMinutes > configuredThresholdEvaluationMinutes ? configuredThresholdEvaluationMinutes : dataCalculationWindowInMinutes;
    }
}
