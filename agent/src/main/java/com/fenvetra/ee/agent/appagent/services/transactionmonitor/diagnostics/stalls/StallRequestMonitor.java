/*
 * Periodically scans the shared map of in-flight transactions and measures how long each has run,
 * excluding pause time. It sorts each one as stalled, abandoned or neither, using a threshold
 * built from its business transaction's moving average and standard deviation of response time, or
 * a hard time limit when that data is lacking. A stall may start a snapshot and sends a stall RSD
 * at most once per in-flight entry. An abandon removes the context from the map, reports partial
 * segment or metric data, cleans up and notifies the observer. run is the entry point, and the
 * constructor registers this instance for configuration property changes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceDataHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.LocalSegmentContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IStaleCtcObserver;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AdvancedAverageMetricAggregator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

public class StallRequestMonitor implements IAgentRunnable
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.StallRequestMonitor");
	// feature flag for the abandon check
	private static final boolean DO_ABANDON_CHECK = true;

	/**
	 * Transactions whose pause-adjusted elapsed time is under 5000 ms are skipped without any
	 * threshold evaluation.
	 */
	private static final int MINIMUM_STALL_EVALUATION_DURATION_MILLIS = 5 * 1000;
	/**
	 * Expressed in seconds (1800 s, 30 minutes); the field below holds the same limit in
	 * milliseconds, 1,800,000.
	 */
	private static final int NO_PERF_DATA_HARD_ABANDON_LIMIT_DEFAULT = 30 * 60;
	/**
	 * Volatile so that a value written by setNewMinStallThreshold is seen by whichever thread runs
	 * run and reads it in isStalled.
	 */
	private volatile int noPerfDataHardAbandonLimit = NO_PERF_DATA_HARD_ABANDON_LIMIT_DEFAULT * 1000;

	/**
	 * Shared with the owner that passed it in; entries can be removed while a scan is iterating,
	 * so every lookup during the scan must allow for null.
	 */
	private final ADConcurrentHashMap<ICurrentTransactionContext, InflightTransactionInfo> inflightTransactions;
	private final IConfigurationChannel configChannel;
	private final RequestCounter counter;
	/**
	 * Kept apart from the stall counter; it limits, per BT id, the stall RSDs reported for
	 * abandoned transactions that have no snapshot running.
	 */
	private final RequestCounter abandonedCounter;
	private final IBTThresholdCalculator thresholdCalculator;
	private final ITransactionSnapshotService snapshotService;
	private final IStaleCtcObserver observer;

	public StallRequestMonitor(ADConcurrentHashMap<ICurrentTransactionContext, InflightTransactionInfo> inflightTransactions,
							   IConfigManager configManager, IBTThresholdCalculator thresholdCalculator,
							   ITransactionSnapshotService snapshotService, IStaleCtcObserver observer)
	{
		this.inflightTransactions = inflightTransactions;
		this.configChannel = configManager.getIConfigChannel();
		this.counter = RequestCounter.getStallRequestCounter();
		this.abandonedCounter = RequestCounter.getAbandonedRequestCounter();
		this.thresholdCalculator = thresholdCalculator;
		this.snapshotService = snapshotService;
		this.observer = observer;

		// Registers this instance so that property changes, such as the @NodeProperty setter
		// below, can be delivered to it.
		configManager.registerConfigPropertyChangeListener(this);
	}

	@NodeProperty(key = "min-transaction-stall-threshold-in-seconds",
			description = "Minimum threshold for stalling/abandoning transaction requests, in seconds",
			defaultValue = NO_PERF_DATA_HARD_ABANDON_LIMIT_DEFAULT + "")
	public void setNewMinStallThreshold(int newMinStallThresholdInSeconds)
	{
		// The configured value can only raise the limit: 600 gives 1800 s, while 3600 gives 3600
		// s, stored as 3,600,000 ms.
		int newLimit = Math.max(newMinStallThresholdInSeconds, NO_PERF_DATA_HARD_ABANDON_LIMIT_DEFAULT);
		logger.info("Default threshold for stalled requests is now " + newLimit + " seconds");
		this.noPerfDataHardAbandonLimit = (1000 * newLimit);
	}

	/**
	 * Walks the map's keys. For each registered business transaction it computes the elapsed time
	 * and asks isStalled for a result, then takes the abandon branch or the stall branch.
	 */
	private void checkForStalls()
	{
		ADIterator<ICurrentTransactionContext> it = inflightTransactions.keySetIterator();
		while (it.hasNext())
		{
			ICurrentTransactionContext transactionContext = it.next();
			AgentBusinessTransaction agentBT = transactionContext.getTransaction();
			// Contexts with no business transaction, or with one that is not registered, are never
			// evaluated.
			if (agentBT != null && agentBT.isRegistered())
			{
				if (logger.isTraceEnabled())
				{
					logger.trace("Evaluating stall threshold for BT[" + agentBT.getDisplayName() + "]");
				}
				InflightTransactionInfo inflightInfo = inflightTransactions.get(transactionContext);
				if (inflightInfo == null)
				{
					/* This will only happen if the transaction completed (finished())
					 * when we were in the middle of this run */
					continue;
				}

				// Wall time minus recorded pause: start 10,000, now 70,000 and pause 5,000 give
				// 55,000 ms.
				int timeElapsed = (int) ((ClockUtils.getCurrentTime() - inflightInfo.getStartTimeStamp()) - inflightInfo.getPauseTime());

				if (timeElapsed < MINIMUM_STALL_EVALUATION_DURATION_MILLIS)
				{
					continue;
				}
				// A null result means neither threshold was crossed.
				ThresholdCompareResult thresholdResult = isStalled(agentBT, timeElapsed);
				if(thresholdResult == null){
					logger.traceParams("No threshold breach for elapsed time {}", new Object[]{timeElapsed});
					continue;
				}
				// The result is attached to the context before branching, so both the abandon and
				// stall paths see it.
				transactionContext.setThresholdCompareResult(thresholdResult);
				// Counts as active only if the context reports active and the thread that ran it
				// is still alive; inactive transactions get no new snapshot or RSD.
				boolean isTransactionActive = transactionContext.isActiveTransaction() &&
					inflightInfo.getThread().isAlive();

				if (DO_ABANDON_CHECK && thresholdResult.getResult() == ThresholdCompareResult.Result.ABANDONED)
				{
					String summary = thresholdResult.getMessage();
					// For example, 95,400 ms gives "[Stopped monitoring after 95 seconds] "
					// followed by the threshold message.
					summary = "[Stopped monitoring after " + (timeElapsed / 1000) + " seconds] " + summary;
					if (isTransactionActive)
					{
						transactionContext.setTotalTime(timeElapsed);
						logger.info("Abandoning active Transaction " + transactionContext + ", " + inflightInfo);
					}
					else
					{
						logger.info("Abandoning inactive Transaction " + transactionContext + ", " + inflightInfo);
					}

					// An existing snapshot is finished. Otherwise an RSD is sent only for an
					// active transaction whose BT still has abandon quota. canStartThenIncrement
					// comes last in the && chain, so a slot is used only when the earlier checks
					// pass.
					if (transactionContext.isSnapshotEnabled())
					{
						logger.info("Terminating stalled snapshot for BTID [" + agentBT.getId() + "] after " + timeElapsed + "ms");
						snapshotService.finishSnapshotForStall(transactionContext);
					}
					else if (isTransactionActive && !abandonedCounter.isLimitReachedForId(agentBT.getId()) &&
										abandonedCounter.canStartThenIncrement(agentBT.getId()))
					{
						long serverTime = ClockUtils.getCurrentTime();
						// The stack trace is sent only if the stall branch has not already sent an
						// RSD for this entry.
						boolean withStackTrace = !inflightInfo.stallRSDSent();
						logger.info("Reporting stall RSD for GUID " + transactionContext.getRequestGUID());
						snapshotService.reportStallRSD(transactionContext, inflightInfo.getRequestContext(),
									configChannel, inflightInfo.getThread(), summary, timeElapsed, withStackTrace,
									serverTime, timeElapsed);
					}

					// Runs whichever report path was taken; continue keeps an abandoned
					// transaction out of the stall branch.
					abandonContext(transactionContext, inflightInfo, timeElapsed, thresholdResult, summary);
					continue;
				}

				if (thresholdResult.getResult()== ThresholdCompareResult.Result.STALL)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug("Detected stall in transaction[" + agentBT.getDisplayName() + "], timeelapsed:["
							+ timeElapsed + "] ms.");
					}

					transactionContext.setStallEventMsg(thresholdResult.getMessage());

					// The snapshot counter is checked globally and per BT id before
					// canStartThenIncrement uses up a slot. A context that already has a snapshot
					// uses no slot.
					if (isTransactionActive)
					{
						/* This is another boolean check. we need to know if a snapshot has been started for this thread/context,
						* counters tell us about their BT. */
						if (!transactionContext.isSnapshotEnabled()
							&& !counter.isGlobalLimitReached()
							&& !counter.isLimitReachedForId(agentBT.getId())
							&& counter.canStartThenIncrement(agentBT.getId())){
							startSnapshot(transactionContext, inflightInfo.getRequestContext(), agentBT, timeElapsed, thresholdResult.getMessage());

						}

						// isSnapshotEnabled is tested again because startSnapshot may fail to
						// enable one. The stallRSDSent flag keeps this RSD to once per entry,
						// using the context start time and -1 where the abandon path passes the
						// current time and the elapsed time.
						if (!inflightInfo.stallRSDSent() && transactionContext.isSnapshotEnabled())
						{
							long serverTime = transactionContext.getStartTime();
							snapshotService.reportStallRSD(transactionContext, inflightInfo.getRequestContext(),
								configChannel, inflightInfo.getThread(), thresholdResult.getMessage(), timeElapsed,
								true, serverTime, -1);
							inflightInfo.setStallRSDSent(true);
						}
					}
				}
				// the none relevant case drops through
			}
		}
	}

	/**
	 * Removes the context from the shared map first, so later scans skip it. It then reports
	 * partial data: a segment is killed with the summary, while other contexts feed BT, component
	 * and, when foreground and not continuing, application metrics. Cleanup and observer
	 * notification follow either way.
	 */
	private void abandonContext(ICurrentTransactionContext transactionContext, InflightTransactionInfo inflightInfo,
								int timeElapsed, ThresholdCompareResult thresholdResult, String summary)
	{
		/* Abandoned transactions do not permit metrics to flow through the normal
		 * process. Instead they feed controller specific metrics */
		inflightTransactions.remove(transactionContext);

		TransactionMonitor transactionMonitor = TransactionMonitoringService.getTransactionMonitor();

		// update segments with the abort summary and report partial metrics
		if(transactionContext instanceof LocalSegmentContext)
		{
			// Segment contexts record the abort through the segment manager instead of the BT
			// aggregators.
			LocalSegmentContext lsc = (LocalSegmentContext) transactionContext;
			lsc.killSegment(summary,timeElapsed, transactionMonitor.getSegmentManager());
		}
		else if(transactionContext.isReportBTMetrics())
		{
			BTPerformanceDataHolder performanceDataHolder = transactionContext.getTransaction().getPerformanceDataHolder();
			// Counts one call and one stalled request and records the elapsed time as response
			// time, but only when the aggregators exist.
			if(performanceDataHolder.isAggregatorsInitialized())
            {
                performanceDataHolder.getCallsPerMinAggregator().report(1L);
                performanceDataHolder.getStallRequestsAggregator().report(1L);
                performanceDataHolder.getResponseTimeAggregator().report(timeElapsed);
            }
            else
            {
                logger.debugParams("Aggregators for {} not initialized, skipping metrics reporting",
		                new Object[]{transactionContext.getTransaction().getDisplayName()});
            }

			ComponentMetricReporter componentMetricReporter = transactionMonitor.getComponentMetricReporter();
			componentMetricReporter.addToComponentLoadOccurrence(timeElapsed,transactionContext);
			componentMetricReporter.addToComponentStallOccurance(transactionContext);

			// application metrics are only updated for non-continuing, foreground transactions
            if(!transactionContext.isContinuingTransaction() && !transactionContext.isBackgroundTask()){
                ApplicationMetricReporter applicationMetricReporter = transactionMonitor.getApplicationMetricReporter();
                applicationMetricReporter.addToApplicationLoadOccurrence(timeElapsed,transactionContext);
                applicationMetricReporter.addToApplicationStalls(transactionContext);
            }
		}

		// Reached by both the segment and non-segment paths.
		transactionMonitor.cleanup(transactionContext, inflightInfo);

		notifyObservers(transactionContext);
	}

	private void notifyObservers(ICurrentTransactionContext staleContext)
	{
		// The observer is optional and may be null.
		if (observer != null)
		{
			observer.onStaleContext(staleContext);
		}
	}

	/**
	 * Returns ABANDONED, STALL or null. The statistical threshold is used only when the
	 * aggregators are initialized, a positive multiplier is configured and hasDataForMins exceeds
	 * 2. Otherwise only the hard limit applies.
	 */
	public ThresholdCompareResult isStalled(AgentBusinessTransaction agentBT, int timeElapsed)
	{
		BTPerformanceDataHolder performanceDataHolder = agentBT.getPerformanceDataHolder();
		boolean isDebugEnabled  = logger.isDebugEnabled();
		if (performanceDataHolder.isAggregatorsInitialized()) {

			StallConfiguration stallConfiguration = agentBT.getPerformanceDataHolder().getStallConfiguration();
			if(isDebugEnabled)
				logger.debug("stall config:" + agentBT + " " + stallConfiguration);
			// If we are using an older version of controller than update the threshold.
			if(stallConfiguration != null && stallConfiguration.getAbsoluteTimeInSecs() > 0){
				if(logger.isTraceEnabled())
					logger.trace("stall config changed to 300 std dev. Looks like we are using an older controller");
				// A positive absolute time replaces whatever multiplier was configured with 300
				// before the multiplier check below.
				stallConfiguration.setBtSLAViolationMultiplier(300);
			}

			if(stallConfiguration != null && stallConfiguration.getBtSLAViolationMultiplier() > 0){
				AdvancedAverageMetricAggregator aggregator =
					(AdvancedAverageMetricAggregator) performanceDataHolder.getResponseTimeAggregator();
				if(isDebugEnabled)
					logger.debug("hasDataForMins " + aggregator.hasDataForMins());
				if (aggregator.hasDataForMins() > 2 ) {
					float stallThreshold = calculateStallThreshold(  stallConfiguration, aggregator);
					if(isDebugEnabled) {
						logger.debug("stall threshold:" + stallThreshold + " time elapsed: " + timeElapsed);
					}
					// Checked before the stall test because its range lies inside it. With a
					// threshold of 2000 ms, over 12,000 ms abandons and 2001 to 12,000 ms stalls.
					if(timeElapsed > 6 * stallThreshold){
						if(isDebugEnabled) {
							logger.debug("abandoned");
						}
						String message = "Request running for too long it violated 6 times the stall threshold: " + stallThreshold + " std dev: " + aggregator.getMovingStdDev() + " avg: " + aggregator.getMovingAverage();
						// The threshold is truncated to an int for the thresholds copy.
						BTCurrentMinuteThresholds deepCopyForStall = createCurrentMinuteThresholds(agentBT, (int) stallThreshold, message);

						return new ThresholdCompareResult(ThresholdCompareResult.Result.ABANDONED, message, deepCopyForStall);
					}

					if(timeElapsed > stallThreshold){
						if(isDebugEnabled) {
							logger.debug("stalled");
						}
						String message = "Stall threshold violated " + stallThreshold + " std dev: " + aggregator.getMovingStdDev() + " avg: " + aggregator.getMovingAverage();
						BTCurrentMinuteThresholds deepCopyForStall = createCurrentMinuteThresholds(agentBT, (int) stallThreshold, message);

						return new ThresholdCompareResult(ThresholdCompareResult.Result.STALL, message, deepCopyForStall);
					} else {

						logger.traceParams("The elapsed time {} does not violate stall threshold {}", new Object[]{timeElapsed, stallThreshold});
						return null;
					}

				}

			}
		}
		// Fallback for every case that produced no statistical result. It uses >=, so exactly
		// 1,800,000 ms already abandons, and the message shows 1,800,000 / 60000 = 30 min.
		if(timeElapsed >= noPerfDataHardAbandonLimit){
			String message ="Insufficient performance data to calculate stall threshold, but request has passed " + (noPerfDataHardAbandonLimit/60000) + " min limit.";
			if(isDebugEnabled) {
				logger.debug(message + " " + agentBT);
			}
			return new ThresholdCompareResult(ThresholdCompareResult.Result.ABANDONED, message, createCurrentMinuteThresholds(agentBT, noPerfDataHardAbandonLimit, message));
		}
		return null;
	}

	/**
	 * Starts from average plus standard deviation times the multiplier. With avg 100, std 20 and
	 * multiplier 3 the result is 160, and since 20 is not above 50 it is returned unchanged.
	 */
	public float calculateStallThreshold( StallConfiguration stallConfiguration, AdvancedAverageMetricAggregator aggregator) {
		boolean isDebugEnabled  = logger.isDebugEnabled();
		int multiplier = stallConfiguration.getBtSLAViolationMultiplier();
		float movingStdDev = aggregator.getMovingStdDev();
		float movingAverage = aggregator.getMovingAverage();
        //Deviation could be zero
        float deviationBasedStallThreshold = movingAverage + movingStdDev * multiplier;

		if(isDebugEnabled) {
		logger.debug("moving std dev:" + movingStdDev + " moving avg.:" + movingAverage + " " +
			"deviation threshold: " + deviationBasedStallThreshold);
		}

		// In the high-variance case the smaller of the two candidates wins. With avg 100, std 80
		// and multiplier 3, the deviation threshold is 340 and the average-based one is 100 × 50 =
		// 5000, so 340 is returned.
		if (movingStdDev > movingAverage/2){
			if(multiplier < 50)
				multiplier = 50;// enforce a minimum multiplier of 50
			// The raised minimum multiplier applies only to this candidate. With multiplier 100 it
			// gives 10,000 against 8,100, so 8,100 wins.
			float movingAverageBasedThreshold = movingAverage * multiplier;
			if(isDebugEnabled) {
				logger.debug("movingAverageBasedThreshold:" + movingAverageBasedThreshold + ", " +
					"deviationBasedStallThreshold:" + deviationBasedStallThreshold);
			}
			return movingAverageBasedThreshold < deviationBasedStallThreshold ?
							movingAverageBasedThreshold : deviationBasedStallThreshold;
		}
		return deviationBasedStallThreshold;
	}

	/**
	 * The stall message is set on the result of deepCopy, or on a fresh object when the calculator
	 * has no current-minute thresholds, not on the calculator's own instance.
	 */
	private BTCurrentMinuteThresholds createCurrentMinuteThresholds(AgentBusinessTransaction agentBT, int stallThreshold, String message) {
		BTCurrentMinuteThresholds cmt =  thresholdCalculator.getCurrentMinuteThreshold(agentBT);
		BTCurrentMinuteThresholds stallCMT;
		if(cmt == null)
		{
			stallCMT = new BTCurrentMinuteThresholds();
		}
		else
		{
			stallCMT = cmt.deepCopy();
		}
		stallCMT.setStallMessage(message);
		return stallCMT;
	}

	/**
	 * The message is set before the start attempt and cleared again if no snapshot results, so a
	 * context without a snapshot carries no slow-request message.
	 */
	private void startSnapshot(ICurrentTransactionContext context, ICurrentRequestContext requestContext,
							   AgentBusinessTransaction agentBT, int timeElapsed, String message)
	{
		context.setSlowInflightRequestMessage(message);
		/* Start a snapshot explicitly for this transaction and set
		*  flags publically on the snapshot so that the periodic snapshot service can start
		*  sending stack trace for this snapshot */
		TransactionMonitoringService.getTransactionMonitor().startSnapshotIfNeeded(context,
			null, RootNode.ROOT_NODE);

		// And now check if the snapshot is enabled and setup the flags
		if (context.isSnapshotEnabled())
		{
			if (logger.isDebugEnabled()){
				logger.debug("Inflight Snapshot initiated for " + agentBT.getDisplayName() + " : " + message);
			}
			Snapshot snapshot = context.getSnapshot();
			// Marks the snapshot delayed and offsets it by the pause-adjusted elapsed time,
			// because it began mid-request.
			snapshot.setDelayedSnapshot(true);
			// set the offset from request start -- considering pause time since it's an inflight request
			snapshot.setOffsetFromStart(timeElapsed);
		}
		else
		{
			context.setSlowInflightRequestMessage(null);
		}
	}

	@Override
	public void run()
	{
		// No scan runs unless the channel reports the agent as registered and enabled.
		if (!configChannel.isRegisteredAndAgentEnabled()) {
			return;
		}

		// Catches Throwable so that a failing pass is logged instead of escaping run; the next run
		// starts a fresh scan.
		try
		{
			checkForStalls();
		}
		catch (Throwable e)
		{
			logger.warn("Error while checking for stalls", e);
		}
	}
}
