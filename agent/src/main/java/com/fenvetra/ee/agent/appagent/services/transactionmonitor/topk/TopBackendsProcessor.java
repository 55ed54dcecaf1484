package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk;

import com.fenvetra.ee.agent.appagent.kernel.AgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentRequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotExitCallSummaryHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures.BoundedCLQ;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures.IBoundedBuffer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures.IPrintHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures.SummaryStats;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.ControllerTimeSkewSnapshot;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugTSSEvent;
import com.fenvetra.ee.agent.util.SynchronizedPoolingHashMapPool;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.agent.util.transactionmonitor.EntryExitPointTypeUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.ITopSummaryStatsRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.poolable.PoolingHashMap;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;
import com.fenvetra.ee.util.sql.SQLTokenizer;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Performs the processing of exit calls for top backends.
 * <br>
 * TBP.process() -[offer]-> bounded buffer --> [Polling] --> ProcessTask
 * <br>
 * The ProcessTask then hands off the individual snapshot objects to a {@link ITopKAlgorithm}.  The time period
 * handling is done by that algorithm, results can be fetched via calling {@link ITopKAlgorithm#getAndReset()}
 *
 * The ProcessTask synchronizes on a shared mutex to protect access to the algorithm
 * and the {@link ReporterTask} which dumps out the results
 */
@Singleton
@NodePropertyListener(id = "TopBackendsProcessor")
public class TopBackendsProcessor implements IPrintHandler, Observer {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.topk.TopBackendsProcessor");

    public static final String RDS = "RDS";

    public static final String RSD = "RSD";
    /**
     * Number of milliseconds in a minute.
     */
    private static final int NUM_MS_IN_MIN = 1000* 60;
    /**
     * Number of milliseconds in half a minute.
     */
    private static final int NUM_MS_IN_HALF_MIN = 1000* 30;

    /**
     * Number of milliseconds after the next 5 minute boundary to delay the reporter's start.
     */
    private static final int NUM_MS_DELAY = 1000* 5;
    /**
     * The default delay between reports made to controller.
     */
    private static final int DEFAULT_REPORTING_INTERVAL_IN_MS =  1000 * 60* 5;
    /**
     * The default delay between processing the buffer.
     */
    private static final int DEFAULT_PROCESSING_INTERVAL_IN_MS = 100;
    
    private static final String QUESTION_REGEX = "?";
    
    /**
     * The default size for the buffer
     */
    private static final int DEFAULT_MAX_BUFFER_SIZE = 2048;
    /**
     * The scheduler manager to schedule the processing task
     */
    private final IAgentSchedulerManager schedulerManager;

    /**
     * The Configuration Channel for the agent.
     */
    private final IConfigurationChannel configurationChannel;
    /**
     * The buffer into which we put exit calls for processing
     */
    private IBoundedBuffer<Object> buffer;
    /**
     * The JDBC Configuration
     */
    private final JDBCConfiguration jdbcConfiguration;
    /**
     * Whether we want to capture complete url or not - on by default
     */
    private boolean isCompleteUrl = true;
    /**
     * The maximum number of items we'll process per run.
     */
    public static volatile int MAX_TO_PROCESS_PER_RUN = 50;
    /**
     * The minimum duration for exit call to be eligible for a call stack sample to be gathered. 
     */
    private IAgentAtomicInteger minDurationForExitCallSave = new AgentAtomicIntegerImpl(50);
    /**
     * The minimum duration for jdbc exit call to be eligible for a snapshot sample to be gathered.
     */
    private IAgentAtomicInteger minDurationForJDBCCallSample = new AgentAtomicIntegerImpl(10);
    private IAgentAtomicInteger oldMinDurationForJDBCCallSample = new AgentAtomicIntegerImpl(10);

    /**
     * Handle to the processing task future
     */
    private IAgentScheduledFuture processTaskFuture;
    /**
     * Handle to the reporter task future
     */
    private IAgentScheduledFuture reporterFuture;
    /**
     * The lock with which we'll manage access to the ITopKAlgorithm and the
     * logic of accessing and resetting the topk data.
     */
    private final Object mutex = new Object();
    /**
     * Flag to indicate whether we are disabled
     */
    private volatile boolean disableField = false;
    /**
     * The ITopKAlgorithm implementation we use
     */
    private static final ITopKAlgorithm algorithm = new TopKAlgorithm();
	private final SensitiveDataScrubber sensitiveDataScrubber;

    /**
     * Create a new TopBackendsProcessor instance
     * @param schedulerManager the Scheduler Manager on which to schedule processing
     * @param configManager manager that allows us to add listeners for dynamic reconfiguration
     * @param configurationChannel used to report back to the controller.
     */
    
   @Inject
    public TopBackendsProcessor(IAgentSchedulerManager schedulerManager,
                                IConfigManager configManager,
                                IConfigurationChannel configurationChannel,
                                DevModeConfig devModeConfig,
                                JDBCConfiguration jdbcConfiguration,
                                SensitiveDataScrubber sensitiveDataScrubber) {
       // The buffer is bounded at 2048 entries and gets this instance as its print handler, which
       // routes through print(Object, String).
       this.buffer = new BoundedCLQ<Object>(DEFAULT_MAX_BUFFER_SIZE, logger, this);
        this.schedulerManager = schedulerManager;
        this.configurationChannel = configurationChannel;
        this.jdbcConfiguration = jdbcConfiguration;
		this.sensitiveDataScrubber = sensitiveDataScrubber;
        // The process task is scheduled in the constructor, before listeners register, so it can
        // run while configuration is still at defaults; it polls every 100 ms after a first delay
        // of 100 ms.
        this.processTaskFuture = schedulerManager.getTopBackendsProcessor().scheduleWithFixedDelay(new ProcessTask(this, buffer), DEFAULT_PROCESSING_INTERVAL_IN_MS, DEFAULT_PROCESSING_INTERVAL_IN_MS, AgentTimeUnit.MILLISECONDS);
        configManager.registerConfigPropertyChangeListener(this);
        devModeConfig.registerDevModeChangeObserver(this);
        logger.info("Started TopBackendsProcessor to process every [" + DEFAULT_PROCESSING_INTERVAL_IN_MS + "] ms");
        initReporterTask();
    }

    /**
     * Schedule the reporter task. This allows sub classes to override the scheduled task to use a different
     * implementation one
     */
    protected void initReporterTask() {
        IControllerTimeSkewHandler skewHandler = configurationChannel.getSkewHandler();
        ControllerTimeSkewSnapshot skewSnapshot = skewHandler.getTimeSkewSnapshot();
        // A null snapshot means no skew is known yet; the boundary is then computed from local
        // time, and the ReporterTask will reschedule once a snapshot appears.
        boolean useSkew = (skewSnapshot != null);
        long currentTime = ClockUtils.getCurrentTime();
        long adjustedTimeToNextFiveMinute = TopBackendsClockUtility.timeToNextFiveMinuteBoundary(currentTime, useSkew, skewSnapshot);
        // The first run lands 5 seconds after the next five minute boundary (skew-adjusted when a
        // snapshot exists), then repeats every five minutes.
        this.reporterFuture = schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(new ReporterTask(configurationChannel, configurationChannel.getSkewHandler(), algorithm, skewSnapshot), adjustedTimeToNextFiveMinute + NUM_MS_DELAY, DEFAULT_REPORTING_INTERVAL_IN_MS, AgentTimeUnit.MILLISECONDS);
        logger.info("Started TopBackendsReporter to report every [" + (DEFAULT_REPORTING_INTERVAL_IN_MS / (60* 1000)) + "] minutes");        
    }


    /**
     * Do the actual processing work. This method puts information into the
     * internal buffer. It's the job of the process task
     * to then do the processing
     * @param exitCalls the array of exit call objects possibly null
     */
    public void process(Object[] exitCalls) {
        // Calls are dropped, not queued, while disabled; null input is ignored.
        if (disableField || exitCalls == null) {
            return;
        }
        // offer does not block; what happens when the buffer is full is up to the bounded buffer.
        buffer.offer(exitCalls);
    }

    /**
     * Disable the TopBackendsProcessor. Once disabled, it will stay in that state
     * until it is enabled. So this state is static for a given process lifecycle
     */
    public void disable() {
        this.disableField = true;
    }

    /**
     * Enable the TopBackendsProcessor. Once enabled, it will stay in that state
     * until it is disabled. So this state is static for a given process lifecycle
     */
    public void enable() {
        this.disableField = false;
    }
    
    /**
     * Unlike disable(), this also discards data gathered so far, under the mutex so it cannot
     * interleave with processing or reporting.
     */
    public void hotDisable() {
    	this.disableField = true;
    	synchronized (mutex) {
	    	//purge current topk
	    	algorithm.getAndReset();
		}
    }
    
    public void hotEnable() {
    	this.disableField = false;
    }

    public int getMinDurationForExitCallSave() {
        return minDurationForExitCallSave.get();
    }
    
    @NodeProperty(key = "min-duration-for-exit-call-save-in-ms", defaultValue = "50", description = "Minimum exit call duration for which a call stack sample will be collected")
    public void setMinDurationForExitCallSave(int minDurationForExitCallSave) {
        this.minDurationForExitCallSave.set(minDurationForExitCallSave);
    }
    
    public int getMinDurationForJDBCCallSample() {
		return minDurationForJDBCCallSample.get();
	}

    @NodeProperty(key = "min-duration-for-jdbc-call-in-ms", defaultValue = "10", description = "Minimum exit call duration for which a jdbc call stack sample will be collected")
    public void setMinDurationForJDBCCallSample(int minDurationForJDBCCallSample) {
		this.minDurationForJDBCCallSample.set(minDurationForJDBCCallSample);
	}

	/**
     * Handle the exit calls object
     * @param exitCallsObj the obj to handle
     * @param log whether we need to do logging only
     * @param logMsgHeader the header message for the log at trace level, possibly null
     */
    private void handleExitCallsObj(Object exitCallsObj, boolean log, String logMsgHeader) {
        try {
            if (log && null != logMsgHeader) {
                logger.trace(logMsgHeader);
            }
            Object[] exitCalls = (Object[]) exitCallsObj;
            String type = (String) exitCalls[0];
            // RDS and RSD are compared with == rather than equals, so the tag in slot 0 must be
            // this exact constant instance; an equal string built elsewhere falls through both
            // branches and the object is silently ignored.
            if (type == RDS) {
                // RDS arrays carry fixed slots: 1 is the saved current exit calls, 2 to 5 are the
                // SQL, CRC, batch SQL and batch CRC query maps. Any slot may be null and is then
                // skipped.
                List<CurrentExitCall> savedExitCalls = (List<CurrentExitCall>) exitCalls[1];
                Map<String, Map<String, SnapshotExitCall>> sqlQueries = (Map<String, Map<String, SnapshotExitCall>>) exitCalls[2];
                Map<String, Map<String, SnapshotExitCall>> crcQueries = (Map<String, Map<String, SnapshotExitCall>>) exitCalls[3];
                Map<String, Map<String, SnapshotExitCall>> psBatchSqlQueries = (Map<String, Map<String, SnapshotExitCall>>) exitCalls[4];
                Map<String, Map<String, SnapshotExitCall>> psBatchCrcSqlQueries = (Map<String, Map<String, SnapshotExitCall>>) exitCalls[5];
                
                if (savedExitCalls != null) {
                    for (CurrentExitCall cec : savedExitCalls) {
                        handleCurrentExitCall(cec, null, log);
                    }
                }
                if (sqlQueries != null) {
                	handleComponent2QueriesMap(sqlQueries, null, log);
                }
                if (crcQueries != null) {
                	handleComponent2QueriesMap(crcQueries, null, log);
                }
                if (psBatchSqlQueries != null) {                  	
                	handleComponent2QueriesMap(psBatchSqlQueries, null, log);
                }
                if (psBatchCrcSqlQueries != null) {                 	
                	handleComponent2QueriesMap(psBatchCrcSqlQueries, null, log);
                }
            }
            else if (type == RSD) {
                int len = exitCalls.length;
                // RSD arrays are laid out as the tag followed by (snapshot guid,
                // SnapshotExitCall[]) pairs, so j steps by two from slot 1; an even-length array
                // would make exitCalls[j + 1] throw, which the catch below logs.
                for (int j = 1; j < len; j += 2) {
                    String snapshotGuid = (String) exitCalls[j];
                    SnapshotExitCall[] secs = (SnapshotExitCall[]) exitCalls[j + 1];
                    if (secs != null) {
                        for (SnapshotExitCall sec : secs) {
                            handleSnapshotExitCall(sec, snapshotGuid, log);
                        }
                    }
                }
            }
        }
        catch (Throwable e) {
            logger.error("Error handling exit call objects - ", e);
        }
    }

	/**
	 * Walks a map of component id to (query key to exit call), handing every exit call to
	 * handleSnapshotExitCall and then returning pooled maps for reuse.
	 */
	private void handleComponent2QueriesMap(
			Map<String, Map<String, SnapshotExitCall>> map, String snapshotGuid, boolean log) {
		// Each inner map is checked back into the pool after its calls are handled, even when it
		// is null, and the outer map is checked in last; after this call neither map may be read
		// again by the producer or anyone else.
		for (String key : map.keySet()) {                   		
		    Map<String, SnapshotExitCall> entry2 = map.get(key);
		    if (null != entry2) {
		    	for (SnapshotExitCall sec : entry2.values()) {
		    		handleSnapshotExitCall(sec, snapshotGuid, log);
				}
			}
		    // Recycling happens on the logging path too, so printing an object from the buffer
		    // also consumes its pooled maps.
		    recycleSimpleMap(entry2);
		}
		recycleMapOfMaps(map);
	}
	
    @SuppressWarnings({ "unchecked" })
	private void recycleSimpleMap(Map<String, SnapshotExitCall> map) {
        if (SnapshotExitCallSummaryHelper.isPoolingHashMap(map)) {
            SynchronizedPoolingHashMapPool.checkin((PoolingHashMap<String, SnapshotExitCall>) map);
        }
	}

    @SuppressWarnings({ "unchecked" })
	private void recycleMapOfMaps(
			Map<String, Map<String, SnapshotExitCall>> map) {
        if (SnapshotExitCallSummaryHelper.isPoolingHashMapNested(map)) {
            SynchronizedPoolingHashMapPool.checkin((PoolingHashMap<String, Map<String, SnapshotExitCall>>) map);
        }
	}

    /**
     * Database exit calls use the JDBC threshold, all others use the general one; the comparison
     * is inclusive, so a call exactly at the threshold is tracked.
     */
    private boolean shouldBeTracked(TransactionExitPointType exitPointType, int maxTimeTakenInMs) {
        if (exitPointType != null && EntryExitPointTypeUtils.isDatabaseType(exitPointType)) {
            return maxTimeTakenInMs >= getMinDurationForJDBCCallSample();
        } else {
            return maxTimeTakenInMs >= getMinDurationForExitCallSave();
        }
    }

    /**
     * Handles a snapshot exit call
     * @param sec the exit call
     * @param snapshotGuid the snapshot id to which it belongs, possibly null in case of long running
     * @param log whether we need to do logging only
     */
    private void handleSnapshotExitCall(SnapshotExitCall sec, String snapshotGuid, boolean log) {
        // Custom activities, calls below the threshold and calls without detail text are never
        // counted.
        if (sec.isCustomActivity() || !shouldBeTracked(sec.getType(), sec.getMaxTimeTakenInMs())) {
            return;
        }
        String toComponentId = sec.getToComponentId();
        String detail = sec.getDetailString();
        if (StringOperations.isEmpty(detail)) {
            return;
        }
        
        // Database details are reduced to a normalized SQL form only for calls outside a snapshot
        // and only when the call reports a statement type or prepared statement normalization is
        // on, so similar queries group under one key.
        if (snapshotGuid == null && sec.getType() != null && EntryExitPointTypeUtils.isDatabaseType(sec.getType()) && (sec.containsProperty("Statement Type", "String") || jdbcConfiguration.isNormalizePreparedStatements())) {
		    detail = normalize(detail);
		} else if (sec.getType() == TransactionExitPointType.HTTP) {
            // HTTP details have query parameters scrubbed before they are used as a key or logged.
            detail = sensitiveDataScrubber.scrubQueryParams(detail, null, QUESTION_REGEX, isCompleteUrl);
		}

        int count = sec.getCount();
        int timeTaken = sec.getTimeTakenInMillis();
        int maxTimeTaken = sec.getMaxTimeTakenInMs();
        int minTimeTaken = sec.getMinTimeTakenInMs();
        String exitCallName = sec.getExitPointName() == null ? EnumHelper.getName(sec.getType(), sec.getType()) : sec.getExitPointName();
        if (!log) {
            synchronized (mutex) {
                algorithm.process(toComponentId, exitCallName, snapshotGuid, count, timeTaken, maxTimeTaken, minTimeTaken, detail);
            }
        } else {
            int fromComponentId = (int) this.configurationChannel.getComponentID();
            // The average divides by count, which this code assumes is non-zero; a zero count
            // throws ArithmeticException, caught and logged in handleExitCallsObj.
            print(toComponentId, detail, count, timeTaken, maxTimeTaken, minTimeTaken, timeTaken / count, exitCallName, fromComponentId);
        }
    }

    private String normalize(String detail) {
        SQLTokenizer sqlTokenizer = new SQLTokenizer(detail);
        return sqlTokenizer.getReducedString();
    }

    /**
     * Handles a current exit call
     * @param cec the exit call
     * @param snapshotGuid the snapshot id to which it belongs, possibly null
     * @param log whether we need to do logging only
     */
    private void handleCurrentExitCall(CurrentExitCall cec, String snapshotGuid, boolean log) {
        //If the id is null, fallback to backend call id, which should be equal to the id
        String toComponentId = (cec.getComponentID() == null ? cec.getBackendCallID() : cec.getComponentID());
        String exitCallName = cec.getExitName();
        String detail = cec.getDetailString();
        if (cec.isCustomActivity() || StringOperations.isEmpty(detail)) {
            return;
        }
        // Unlike the snapshot path, every database call outside a snapshot is normalized here,
        // regardless of configuration.
        if (snapshotGuid == null && cec.getExitType() != null && EntryExitPointTypeUtils.isDatabaseType(cec.getExitType())) {
            detail = normalize(detail);
        }
        else if (cec.getExitType() == TransactionExitPointType.HTTP) {
            detail = sensitiveDataScrubber.scrubQueryParams(detail, null, QUESTION_REGEX, isCompleteUrl);
        }
        int count = 1;
        int timeTaken = cec.getElapsedTime();
        int maxTimeTaken = -1, minTimeTaken = -1;

        // The threshold is checked after normalization, so normalizing work is done even for calls
        // that are then skipped.
        if (!shouldBeTracked(cec.getExitType(), timeTaken)) {
            return;
        }

        if (!log) {
            synchronized (mutex) {
                algorithm.process(toComponentId, exitCallName, snapshotGuid, count, timeTaken, maxTimeTaken, minTimeTaken, detail);
            }
        } else {
            int fromComponentId = (int) this.configurationChannel.getComponentID();
            print(toComponentId, detail, count, timeTaken, maxTimeTaken, minTimeTaken, timeTaken / count, exitCallName, fromComponentId);
        }
    }

    /**
     * Log the exit call object
     * @param exitCallsObj the exit calls to print
     */
    @Override
    public void print(Object exitCallsObj, String logMsgHeader) {
        handleExitCallsObj(exitCallsObj, true, logMsgHeader);
    }

    private void print(String toComponentId, String detail, int count, int timeTaken, int maxTimeTaken, int minTimeTaken, int averageTime, String exitCallName, int fromComponentId) {
        StringBuilder sb = new StringBuilder();
        sb.append("[").
                append(" Detail [").append(detail).
                append("], exitCallName [").append(exitCallName).
                append("], timeTaken[").append(timeTaken).
                append(" ms], maxTime [").append(maxTimeTaken).
                append(" ms], minTime [").append(minTimeTaken).
                append(" ms], count[").append(count).
                append("], averageTime[").append(averageTime).
                append("] ms, fromComponentId[").append(fromComponentId).
                append("], toComponentId[").append(toComponentId).
                append("]]");
        // This path only logs an exit call that is not being counted.
        logger.trace("Dropping [" + sb.toString() + "]");
    }

    /**
     * When dev mode changes, lift or restore the minimum jdbc call sample duration
     * @param o the notifying Observable
     * @param arg the new dev mode value
     */
    @Override
    public void update(Observable o, Object arg) {
    	if(o instanceof DevModeConfig && arg instanceof ADBoolean){
    		logger.info("dev mode set to :" + arg);
			boolean devMode = ((ADBoolean)arg).get();
			if(devMode){
				// Entering dev mode stores the current JDBC threshold and replaces it with
				// Integer.MIN_VALUE so every JDBC call passes shouldBeTracked; leaving dev mode
				// restores the stored value. Two "on" events in a row would overwrite the stored
				// value with MIN_VALUE.
				oldMinDurationForJDBCCallSample.set(minDurationForJDBCCallSample.getAndSet(Integer.MIN_VALUE));
			}else{
				// Goes through the setter so the restored value is written the same way as a node
				// property update would write it.
				setMinDurationForJDBCCallSample(oldMinDurationForJDBCCallSample.get());
			}
    	}
    }



    /**
     * Task which runs and processes entries in the buffer
     */
   private class ProcessTask implements IAgentRunnable {

       private final TopBackendsProcessor tbp;
       private final IBoundedBuffer<Object> buffer;

       ProcessTask (TopBackendsProcessor tbp, IBoundedBuffer<Object> buffer) {
           this.tbp = tbp;
           this.buffer = buffer;
       }

       /**
        * Run the processing task.
        */
       @Override
       public void run() {
           try {
               // Entries stay in the buffer while disabled and are handled once enabled again.
               if (disableField) {
                   return;
               }
               process();
           }
           catch (Throwable e) {
               logger.error("Error in process task - ", e);
           }
       }

       private void process() {
           // At most MAX_TO_PROCESS_PER_RUN buffer entries are handled per run, each possibly
           // holding many exit calls, so one run cannot hold the scheduler thread for an unbounded
           // time; the rest wait for the next run.
           int itemsToProcessPerRun = MAX_TO_PROCESS_PER_RUN;
           Object exitCallsObj;
           // The mutex is taken per exit call inside handleExitCallsObj, not for the whole loop,
           // letting the reporter interleave.
           while (itemsToProcessPerRun > 0 && (exitCallsObj = buffer.poll()) != null) {
               tbp.handleExitCallsObj(exitCallsObj, false, null);
               itemsToProcessPerRun--;
           }
       }
   }


   /**
     * Task which runs and reports the data from the TopK queues to controller.
     */
   class ReporterTask implements IAgentRunnable {
       private final IConfigurationChannel configurationChannel;
       private final IControllerTimeSkewHandler skewHandler;
       private final ITopKAlgorithm algorithm;
       private ControllerTimeSkewSnapshot cachedSkewSnapshot;

       public ReporterTask(IConfigurationChannel configurationChannel,
                           IControllerTimeSkewHandler skewHandler,
                           ITopKAlgorithm algorithm,
                           ControllerTimeSkewSnapshot cachedSkewSnapshot) {
           this.configurationChannel = configurationChannel;
           this.skewHandler = skewHandler;
           this.algorithm = algorithm;
           this.cachedSkewSnapshot = cachedSkewSnapshot;
       }

       @Override
       public void run() {
           // While disabled the reporter neither reports nor reschedules, so data gathered before
           // disable() stays until the next enabled run.
           if(disableField) {
               return;
           }
           long currentTime = this.getCurrentTime();
           ControllerTimeSkewSnapshot oldSnapshot = this.cachedSkewSnapshot;
           ControllerTimeSkewSnapshot latestSnapshot = this.skewHandler.getTimeSkewSnapshot();
           
           try {
               this.report(currentTime);
           } catch (Throwable e) {
               logger.error("Error in reporter task - ", e);
           } finally {
               // A reschedule happens only when the skew snapshot changed since this task was
               // created; the cached snapshot is updated first so this task, if it runs again
               // before being cancelled, does not reschedule twice.
               if (oldSnapshot == null ? latestSnapshot != null : !oldSnapshot.equals(latestSnapshot)) {
                   // time skew has been updated, so reschedule the timer
                   this.cachedSkewSnapshot = latestSnapshot;
                   // This cancels the future running this very task; cancel(false) lets the
                   // current run finish rather than interrupting it.
                   rescheduleReporterTask(currentTime, latestSnapshot);
               }
           }
       }

       protected void  report(long currentTime) {
           Map<String, SummaryStats> summaryStats;
           // getAndReset runs under the same mutex the process task uses, so no exit call is added
           // between reading and resetting; the slow REST send below happens outside the lock.
           synchronized (TopBackendsProcessor.this.mutex) {
               summaryStats= this.algorithm.getAndReset();
           }
           if (summaryStats == null || summaryStats.isEmpty()) {
               logger.debug("There are no summary stats to report.");
               return;
           }
           // cachedSkewSnapshot may be null when no skew snapshot existed at scheduling time; local
           // time is then used, matching how the first run was scheduled.
           long adjustedTime = (this.cachedSkewSnapshot != null) ? this.cachedSkewSnapshot.adjustForSkew(currentTime) : currentTime;
           long roundedTime = TopBackendsClockUtility.roundDownTimestampToLastFiveMinute(adjustedTime);
           this.reportSummaryStats(summaryStats, roundedTime);
       }

       // Sends a request to the controller to report summary data
       public void reportSummaryStats(Map<String, SummaryStats> summaryStats, long startTime) {
           try {
               // Build controller REST request
               ITopSummaryStatsRequest request = AgentRestRequestFactory.getAgentRESTRequestFactory().getTopSummaryStatsControllerRequest(
                       logger,
                       this.configurationChannel.getControllerHost(),
                       this.configurationChannel.getControllerPort(),
                       this.configurationChannel.getMachineID());

               ArrayList<TopSummaryStatsItem> toSend = new ArrayList<TopSummaryStatsItem>();
               // Every summary entry contributes its top items stamped with the five minute window
               // start.
               for (String key : summaryStats.keySet()) {
                   toSend.addAll(summaryStats.get(key).getTopKByTime(startTime));
               }
               
               logTSSItems(toSend);

				if (AgentDebugEventSender.hasTSSListeners) {
                   AgentDebugEventSender.getInstance().onEvent(new AgentDebugTSSEvent("tss_events_sent",  toSend));
               }
               request.setTopSummaryStatsItems(toSend);
               request.setComponentNodeId(this.configurationChannel.getNodeIDString());
              
               IHttpExecutionResponse httpExecutionResponse = request.sendRequest();
               // Transport failures and controller errors are only logged; the data was already
               // reset and is not resent.
               if (httpExecutionResponse.isExceptionHappened()) {
                   logger.warn("Error sending top summary stats data to controller - " + httpExecutionResponse.getExceptionMessage());
               } else {
                   ITopSummaryStatsRequest response = AgentRestRequestFactory.getAgentRESTRequestFactory().getTopSummaryStatsControllerResponse(httpExecutionResponse, logger);
                   if (response.isContextualLoggingEnabled()) {
						AgentRequestLogger.log("TopSummaryStats", request, response);
                   }
                   if (! response.isStatusSuccess()) {
                       logger.warn("Error in controller while processing top summary data request - " + response.getStatusMessage());
                   }
               }
               
           } catch (ResponseReadException e) {
               logger.error("Error reading response from controller - ", e);
           } catch (Throwable e) {
               logger.error("Error occurred while reporting top summary data - ", e);
           }
       }

		private void logTSSItems(Collection<TopSummaryStatsItem> toSend) {
			if(logger.isDebugEnabled()){
       		logger.debug("###### Reporting TSS ######");
       		for (TopSummaryStatsItem tssItem : toSend) {
       			logger.debug(tssItem);
			}
       	}
		}

		public long getCurrentTime() {
           return ClockUtils.getCurrentTime();
       }
   }

    protected void rescheduleReporterTask(long currentTime, ControllerTimeSkewSnapshot snapshot) {
        this.reporterFuture.cancel(false);
        long timeToNextFiveMinute = TopBackendsClockUtility.timeToNextFiveMinuteBoundary(currentTime, true, snapshot);
        // If the next boundary is 30 seconds or less away, a full five minutes is added so the
        // reporter does not fire twice around one boundary. For example 20,000 ms becomes 320,000
        // ms; 40,000 ms stays as is.
        long adjustedTimeToNextFiveMinute = (timeToNextFiveMinute > NUM_MS_IN_HALF_MIN) ? timeToNextFiveMinute : (timeToNextFiveMinute + NUM_MS_IN_MIN * 5);
        // The extra NUM_MS_DELAY of 5 seconds starts each report just after the boundary so the
        // window being reported has closed.
        this.reporterFuture = schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(new ReporterTask(configurationChannel, configurationChannel.getSkewHandler(), algorithm, snapshot), adjustedTimeToNextFiveMinute + NUM_MS_DELAY, DEFAULT_REPORTING_INTERVAL_IN_MS, AgentTimeUnit.MILLISECONDS);
        logger.info("TopBackendsProcessor reporter re-scheduled in " + adjustedTimeToNextFiveMinute + " ms at " + new Date(currentTime + adjustedTimeToNextFiveMinute + NUM_MS_DELAY).toString());
    }
}
