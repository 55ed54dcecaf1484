/*
 * A periodic task that scans the shared in-flight map and starts a delayed snapshot for at most
 * one request per run. It chooses a request whose elapsed time, minus time paused, has just
 * crossed its business transaction's slow threshold. A run is skipped when the agent is not
 * registered and enabled, or when the global slow-request limit is reached. Candidates are then
 * filtered by per-transaction limits or, for continuing transactions, by global snapshot limits.
 * When JMX agent resource tracking is on, the task accumulates run counts, time spent, contexts
 * processed and snapshots started, logs them at most every five minutes and then resets them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.RootNode;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

/**
 * Pro-actively detects slow requests by periodically checking the elapsed time of
 * requests in-flight, and starts a snapshot for a request that has turned slow.
 */
public class SlowRequestMonitor implements IAgentRunnable
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.SlowRequestMonitor");

    /**
     * Requests more than this many milliseconds past the slow threshold are not reported as new violations.
     */
    private static final int MAX_OFFSET_FROM_SLOW_TRIGGER = 1000;

    private static final int MIN_STATIC_THRESHOLD = 200;

    private ADConcurrentHashMap<ICurrentTransactionContext,InflightTransactionInfo> inflightTransactions;
    private IConfigurationChannel configChannel;
    private RequestCounter counter;
    /**
     * Refreshed at the start of each run and again after a snapshot starts, so a reached global
     * limit stops further work.
     */
    private boolean limitReached = false;
    private final ITransactionSnapshotService snapshotService;

    public SlowRequestMonitor(ADConcurrentHashMap<ICurrentTransactionContext, InflightTransactionInfo> inflightTransactions,
                              IConfigurationChannel configChannel, ITransactionSnapshotService snapshotService) {
        this.inflightTransactions = inflightTransactions;
        this.configChannel = configChannel;
        this.counter = RequestCounter.getSlowRequestCounter();
        this.snapshotService = snapshotService;
    }

    /**
     * Resource statistics, updated only while JMX agent resource tracking is enabled and reset
     * after each periodic log.
     */
    private long _timesRun = 0;
    private long _timeTaken = 0;
    private long _numOfContextsProcessed = 0;
    private long _tmp_startTime = 0;
    private long _lastDumpTime = ClockUtils.getCurrentTime();
    private long _numOfSnapshotsStarted = 0;

    @Override
    public void run()
    {
        if (JMXServiceConfig.isJmxAgentResourceEnabled()) {
            this._tmp_startTime = ClockUtils.getCurrentTime();
            this._timesRun++;
        }

        if (!this.configChannel.isRegisteredAndAgentEnabled())
        {
            return;
        }
        try
        {
            // Checked before scanning so that a run does no iteration once the global slow-request
            // limit is reached.
            this.limitReached = this.counter.isGlobalLimitReached();
            if (this.limitReached)
            {
                return;
            }
            this.checkForSlowRequests();
        }
        catch (Throwable e)
        {
            logger.warn("Error while checking for slow requests", e);
        }

        if (JMXServiceConfig.isJmxAgentResourceEnabled()) {
            this._timeTaken += (ClockUtils.getCurrentTime() - this._tmp_startTime);
            // 5*60*1000 is 300000 ms, so statistics are logged and reset at most once every five
            // minutes.
            if (ClockUtils.getCurrentTime() - this._lastDumpTime > 5*60*1000) {
                this._lastDumpTime = ClockUtils.getCurrentTime();
                // The average per run divides by at least 1, because this run already incremented
                // the count; the average per context is guarded against zero.
                logger.info("InFlightResourceData - times run: ["+_timesRun+"], wallclock time: ["+this._timeTaken+"] ms, number of contexts processed: ["+this._numOfContextsProcessed+"], avg time/run: ["+(this._timeTaken*1.0/this._timesRun)+"] ms, avg time/context: ["+(this._numOfContextsProcessed > 0 ? (this._timeTaken*1.0/this._numOfContextsProcessed) : 0)+"] ms, #snapshots started: ["+this._numOfSnapshotsStarted+"]");
                this._timesRun = 0;
                this._timeTaken = 0;
                this._numOfContextsProcessed = 0;
                this._numOfSnapshotsStarted = 0;
            }
        }

    }

    private void checkForSlowRequests()
    {
        if (this.inflightTransactions.isADCHMEmpty())
        {
            return;
        }
        
        boolean debug = logger.isDebugEnabled();
        // One timestamp is used for every context in this pass, so elapsed times within a run are
        // compared against the same instant.
        long startTime = ClockUtils.getCurrentTime();
        ADIterator<ICurrentTransactionContext> it = this.inflightTransactions.keySetIterator();
        while(it.hasNext())
        {        
            ICurrentTransactionContext context = it.next();
            if (JMXServiceConfig.isJmxAgentResourceEnabled()) {
                this._numOfContextsProcessed++;
            }

            if (this.limitReached)
            {
                // bail out; no need to iterate over potentially many contexts
                break;
            }
            AgentBusinessTransaction agentBT = context.getTransaction();
            // Skips contexts with no registered business transaction, those already snapshotting
            // or excluded, and those already ended.
            if (agentBT == null || !agentBT.isRegistered() ||
                    (context.isSnapshotEnabled() || context.isTransactionEnded()))
            {
                //already got a snapshot ( or was excluded from snapshot ) or the transaction already ended
                continue;
            }

            // Continuing transactions are checked against global snapshot limits instead of the
            // per-transaction slow-request counter.
            if (context.isContinuingTransaction())
            {
                if(!TransactionMonitoringService.getTransactionMonitor().getSnapshotService().isWithinGlobalSnapshotLimits(context)){
                    logger.trace("Not within global snapshot limits");
                    continue;
                }
            }
            else if (this.counter.isLimitReachedForId(agentBT.getId()))
            {
                continue;
            }

            InflightTransactionInfo inflightInfo = this.inflightTransactions.get(context);
            if(inflightInfo == null) {
                // This CTC was removed after retrieving while iterating.
                continue;
            }
            // Paused time is excluded. Example: started at 10000, now 12500, paused 400 gives 2100
            // ms, which is cast to int.
            int timeElapsed = (int) (startTime - inflightInfo.getStartTimeStamp() - inflightInfo.getPauseTime());
            // Zero or negative when pauses cover the whole elapsed time, so there is nothing to
            // evaluate.
            if(timeElapsed <= 0) {
                continue;
            }

            ThresholdCompareResult thresholdResult;
            // The calculator classifies the elapsed time, and isAViolation also applies the upper
            // bound based on the slow threshold.
            if (SlowRequestMonitor.isAViolation((thresholdResult = TransactionMonitoringService.getTransactionMonitor().getThresholdCalculator().evaluateThreshold(agentBT, timeElapsed)), timeElapsed,
                    agentBT) )
            {
                // The context is marked slow before the snapshot attempt, so the mark stays even
                // if no snapshot starts.
                context.setMarkedSlowByInflightChecker(true);
                this.startSnapshot(debug, context, inflightInfo.getRequestContext(), agentBT, timeElapsed, thresholdResult.getMessage());

                if (JMXServiceConfig.isJmxAgentResourceEnabled() && context.isSnapshotEnabled()) {
                    // we want to count only the requests where snapshot has indeed been started
                    this._numOfSnapshotsStarted++;
                }

                return; // handle at most one slow request per run
            }
        }
    }

    /**
     * True only for SLOW or EXTREMELY_SLOW results below this minute's slow threshold plus 1000
     * ms. Example: with a threshold of 2000, 2500 ms qualifies and 3200 ms does not.
     */
    public static boolean isAViolation (ThresholdCompareResult thresholdResult, int timeElapsed, final AgentBusinessTransaction agentBT){
        return (thresholdResult.getResult() == ThresholdCompareResult.Result.SLOW ||
                thresholdResult.getResult() == ThresholdCompareResult.Result.EXTREMELY_SLOW) &&
                timeElapsed < (TransactionMonitoringService.getTransactionMonitor().getThresholdCalculator().getCurrentMinuteThreshold(agentBT).getSlowThreshold() + MAX_OFFSET_FROM_SLOW_TRIGGER);
    }

    private void startSnapshot(boolean debug, ICurrentTransactionContext context, ICurrentRequestContext requestContext, AgentBusinessTransaction agentBT, int timeElapsed, String message)
    {
        logger.debugParams("Need snapshot for {} after {} ms. {}", new Object[]{context, timeElapsed, message});
        // The message is stored before the counter check and is cleared below only when the
        // counter allowed an attempt but the snapshot did not start.
        context.setSlowInflightRequestMessage(message);
        // Reserves a slot in the slow-request counter for this transaction id; when none is left,
        // no snapshot is attempted.
        if (!this.counter.canStartThenIncrement(agentBT.getId()))
        {
            return;
        }
        
        // try to start a snapshot for the slow inflight request
        TransactionMonitoringService.getTransactionMonitor().startSnapshotIfNeeded(context, null, RootNode.ROOT_NODE);
        // Success is judged by the context's snapshot flag after the start attempt, not by a
        // return value.
        if (context.isSnapshotEnabled())
        {
            // we got a snapshot and were able to mark it; check the limit real quick
            this.limitReached = this.counter.isGlobalLimitReached();
            if (debug)
            {
                logger.debug("Inflight Snapshot initiated for " + agentBT.getDisplayName() + " : " + message);
            }
            Snapshot snapshot = context.getSnapshot();
            // Marks the snapshot as delayed and records that it began timeElapsed ms after the
            // request started.
            snapshot.setDelayedSnapshot(true);
            snapshot.setOffsetFromStart(timeElapsed);
        }
        else   // snapshot not started, remove slow transaction message
        {
            context.setSlowInflightRequestMessage(null);
            logger.debugParams("Failed to start snapshot for {}", new Object[]{context});
        }
    }
}
