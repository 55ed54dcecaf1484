/*
 * Tracks in-flight transactions in a bounded concurrent map that is shared with a
 * StallRequestMonitor and a SlowRequestMonitor, and schedules both monitors on the given
 * scheduler. The stall check first runs after 60 seconds and then every 10 seconds. The slow check
 * runs at a period equal to the slow threshold in milliseconds, with a floor of 100, and
 * setupSlowChecker can reschedule or cancel it. Transactions enter and leave the map only when
 * their business transaction enables inflight slow detection. A hot disable empties the map and
 * resets the bound-exceeded action, and stopMonitors cancels both schedules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.collections.PauseTransactionMonitoringAction;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IStaleCtcObserver;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.ArrayList;
import java.util.List;

public class SlowAndStallRequestMonitor implements IBTDataLifecycleListener {

    /**
     * Lower limit, in milliseconds, for the slow check period, so a tiny threshold cannot make the
     * checker run almost continuously.
     */
    private static final int MIN_SLOW_REQUEST_CHECK_PERIOD = 100;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.SlowAndStallRequestMonitor");

    /**
     * Values are in seconds, matching the AgentTimeUnit.SECONDS used when the stall check is
     * scheduled.
     */
    public static final int STALL_CHECK_START_DELAY = 60;
    public static final int SLOW_CHECK_START_DELAY = 10;
    public static final int STALL_CHECK_INTERVAL = 10;

    /**
     * Keyed by transaction context; the same instance is handed to both monitors, so whatever is
     * put here is what they scan.
     */
    private final ADConcurrentHashMap<ICurrentTransactionContext, InflightTransactionInfo> inflightTransactions;
    private final IAgentScheduledExecutorService scheduler;
    private final IAgentScheduledFuture stallFuture;

    private final StallRequestMonitor stallMonitor;
    private final SlowRequestMonitor slowMonitor;
    /**
     * Null means slow checking is off; isSlowMonitoringEnabled and the cancel paths rely on this.
     */
    private IAgentScheduledFuture slowFuture;
    /**
     * The threshold the current slow schedule was built with, compared against new values so that
     * an unchanged threshold does not reschedule.
     */
    private final IAgentAtomicInteger slowRequestThreshold = new AgentAtomicIntegerImpl(0);
    private final PauseTransactionMonitoringAction action;

    public SlowAndStallRequestMonitor(IAgentScheduledExecutorService scheduler, int slowRequestThreshold, final IBTThresholdCalculator thresholdCalculator, final IConfigManager configManager, ITransactionSnapshotService snapshotService, IEventGenerationService eventGenerationService, IStaleCtcObserver staleCtcObserver){
        TransactionMonitor transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
        this.action = new PauseTransactionMonitoringAction(transactionMonitor, scheduler, eventGenerationService, configManager);

        // Holds at most 2000 entries; once the bound is exceeded, the
        // PauseTransactionMonitoringAction built above is invoked.
        inflightTransactions = new BoundedConcurrentHashMap<ICurrentTransactionContext, InflightTransactionInfo>(2000, BoundsPolicy.CALL_ACTION_IF_BOUND_EXCEEDED,
                this.action, TransactionMonitoringService.class.getSimpleName(), "SlowAndStallRequestMonitor-inflightTransactions-limit");

        this.scheduler = scheduler;

        IConfigurationChannel configurationChannel = configManager.getIConfigChannel();

        this.stallMonitor = new StallRequestMonitor(inflightTransactions, configManager, thresholdCalculator,
                snapshotService, staleCtcObserver);
        this.slowMonitor = new SlowRequestMonitor(inflightTransactions, configurationChannel, snapshotService);
        // Uses a fixed delay, so each run starts 10 seconds after the previous one finishes.
        this.stallFuture = scheduler.scheduleWithFixedDelay(stallMonitor, STALL_CHECK_START_DELAY, STALL_CHECK_INTERVAL, AgentTimeUnit.SECONDS);
        logger.info("Stall Request checker setup");
        // A threshold of zero or less leaves the slow checker unscheduled.
        setupSlowChecker(slowRequestThreshold);
    }

    public StallRequestMonitor getStallRequestMonitor ()
    {
        return stallMonitor;
    }

    @Override
    public void onTransactionMonitorHotDisable() {
        // On .NET, each tracked entry is passed to the transaction monitor's cleanup before the
        // map is cleared.
        if(AgentProperties.getInstance().isDotNet()) {
            ADIterator<ICurrentTransactionContext> it = inflightTransactions.keySetIterator();
            while(it.hasNext()) {
                ICurrentTransactionContext ctx = it.next();
                InflightTransactionInfo inflightTransactionInfo = inflightTransactions.get(ctx);
                TransactionMonitoringService.getTransactionMonitor().cleanup(ctx, inflightTransactionInfo);
            }
        }
        inflightTransactions.clear();
        // The action is reset after the map is emptied, so bound handling starts fresh when
        // monitoring is turned back on.
        action.reset();
    }

    @Override
    public void onTransactionMonitorHotEnable() {

    }

    public void addInflightTransaction(ICurrentTransactionContext context, InflightTransactionInfo transactionInfo)
    {
        // Remove uses the same check, so a context is only looked up for removal if it was
        // eligible to be added.
        if (context.getTransaction().isDetectInflightSlow())
        {
            inflightTransactions.put(context, transactionInfo);
        }
    }

    public void removeInflightTransaction(ICurrentTransactionContext context)
    {
        if (context.getTransaction().isDetectInflightSlow())
        {
            inflightTransactions.remove(context);
        }
    }

    public void stopMonitors()
    {
        if (slowFuture != null)
        {
            // Cancels with interruption allowed, unlike setupSlowChecker, which lets a running
            // check finish.
            slowFuture.cancel(true);
        }
        stallFuture.cancel(true);
    }

    public boolean isSlowMonitoringEnabled()
    {
        return slowFuture != null;
    }

    /**
     * Examples: val 50 stores 50 and schedules every 100 ms; val 500 schedules every 500 ms; the
     * same val as an active schedule returns early; zero or less with an active schedule cancels
     * it and nulls slowFuture.
     */
    public void setupSlowChecker(int val)
    {
        if (val > 0)
        {
            if (slowFuture != null)
            {
                // been there done that
                if (val == slowRequestThreshold.get())
                {
                    // We're setup with this; get out.
                    return;
                }
            }

            slowRequestThreshold.set(val);

            // delay is threshold with floor of MIN_SLOW_REQUEST_CHECK_PERIOD
            int period = slowRequestThreshold.get();
            if (val < MIN_SLOW_REQUEST_CHECK_PERIOD)
            {
                period = MIN_SLOW_REQUEST_CHECK_PERIOD;
            }
            // The old schedule is cancelled before a new one replaces it, so two slow checkers
            // never keep running.
            if(slowFuture != null) {
                slowFuture.cancel(false);
            }
            // The initial delay equals the period, so the first check comes one period after
            // setup.
            slowFuture = scheduler.scheduleWithFixedDelay(slowMonitor, period, period, AgentTimeUnit.MILLISECONDS);
            logger.info("Slow Request checker setup to check for requests slower than " + slowRequestThreshold.get() + " ms, at interval " + period + " ms.");
        }
        else if (val <= 0 && slowFuture != null)
        {
            // we have a slow checker setup and the new limit is zero; lets cancel it.
            logger.info("Slow threshold set to zero, cancelling slow request checker ");
            slowFuture.cancel(false);     // don't let it interrupt the checker
            slowFuture = null;
        }
    }


    public InflightTransactionInfo getInflightTransactionInfo(ICurrentTransactionContext context) {
        return inflightTransactions.get(context);
    }
    
    /**
     * Get the approximate number of transactions that are inflight.
     */
    public int getNumTransactions(){
    	// Uses the map's fast approximate size, so concurrent puts and removes may make the count
    	// slightly off.
    	return inflightTransactions.fastApproximateSize();
    }
    
    /**
     * Gets the names of all of the inflight transactions, the date and time
     * that they started on and their owner thread.
     */
    public String[] getInflightTransactionNames(){
    	List<String> listOfTranNames = new ArrayList<String>();
    	// Each entry becomes "name started at: date on thread threadName", with the date formatted
    	// in the default locale.
    	for (ICurrentTransactionContext ctc : inflightTransactions.getAllKeys()){
    		InflightTransactionInfo iti = inflightTransactions.get(ctc);
    		long tranStartTime = iti.getStartTimeStamp();
    		String date = ClockUtilsHelper.millisToDefaultLocaleString(tranStartTime);
    		String tranName = ctc.getTransactionName();
    		String tranString = String.format("%s started at: %s on thread %s",tranName,date,ThreadUtil.getName(ctc.getOwnerThread()));
    		listOfTranNames.add(tranString);
    	}
    	// The array is presized to the list's length.
    	return (String[])CollectionHelper.collectionToArray(listOfTranNames, new String[listOfTranNames.size()]);
    }

}
