/*
 * Tracks one server-side transaction as a set of local segments. bindOriginSegment opens it,
 * incrementAsyncTasksCount adds pending tasks, and onSegmentComplete or decrementAsyncTasksCount
 * remove them. When the pending count reaches zero, the state moves from OPEN to CLOSED, timings
 * are computed from the completed segments, the state becomes COMPLETED, and the reporter receives
 * a copy of the segment list. SEGMENTS_LOCK guards the counter, the segment list and the state
 * changes. Errors, the response time, the service endpoint and the snapshot cluster may only be
 * attached while the state is OPEN.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.SnapshotCluster;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.TransactionSnapshotProperty;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestUserExperience;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A server transaction groups the local segments belonging to one business transaction:
 * <ul>
 * 	<li/> counting pending tasks and collecting each completed {@link LocalSegmentContext segment} bound to it
 *  <li/> computing its start/end, response and end-to-end times from the completed segments
 *  <li/> handing the completed transaction on to the {@link ServerTransactionReporter}
 *  <li/> providing the {@link SnapshotCluster} for the transaction's {@link Snapshot}'s
 * </ul>
 */
public class ServerTransaction
{
	private static final IADLogger logger = 
            ADLoggerFactory.getLogger("com.fenvetra.segment.ServerTransaction");
	/**
	 * Rate-limited wrapper around logger, built with the arguments 5 and 5 * 60 * 1000 = 300000
	 * ms; it is used for messages that can repeat for every transaction.
	 */
	private static final IADLogger rateLimitLogger = 
            ADLoggerFactory.getRateLimitLogger(ServerTransaction.logger, 5, 5 * 60 * 1000L);
	
	private final AgentBusinessTransaction businessTransaction;
    private final ServerTransactionReporter reporter;
    private final TxnTracer txnTracer;
    private ServiceEndPointADD serviceEndpoint;
    /**
     * Holds the first error passed to acceptError; later errors do not replace it.
     */
    private volatile IErrorObject transactionError;
    /**
     * Guarded by SEGMENTS_LOCK; it becomes 1 when the origin segment binds, and the transaction
     * completes when it falls back to 0.
     */
    private int numberOfPendingTasks;
    /**
     * Decides whether there is room for segment announcements and hands out or takes back permits
     * for new segments.
     */
    private final SegmentCountTracker segmentCountTracker;

    /**
     * Filled in completion order by oneTaskLess; it also holds the first segment once that segment
     * completes.
     */
    private final List<LocalSegmentContext> completedSegments;
    private int numberOfCompletedSegments;
    private LocalSegmentContext firstSegment; // the originating segment of the transaction
    /**
     * Affects response timing (updateFirstSegmentTime) and isResponsePending for synchronous
     * responses.
     */
    private boolean isFirstSegmentComplete;
    private LocalSegmentContext endSegment; // stores the end segment of async response
    
    /**
     * Stores the ordinal of a TransactionState, so it can only move INIT, OPEN, CLOSED, COMPLETED;
     * checks outside the lock read it atomically.
     */
    private IAgentAtomicInteger /* TransactionState */ state = new AgentAtomicIntegerImpl(EnumHelper.getOrdinal(TransactionState.INIT));
    private final Object SEGMENTS_LOCK = new Object(); // lock used to mutate counter numberOfPendingTasks, segment list and respective transaction's states
    /**
     * Only marks the transaction; the pending count and the state are not changed, so completion
     * and reporting still happen.
     */
    private volatile boolean aborted;
    private volatile String abortReason;
    /**
     * Created lazily by provideSnapshotCluster and unpinned when the transaction completes.
     */
    private SnapshotCluster /* null if not bound to a snapshot */ snapshotCluster;
    /**
     * At DEBUG level, one minute (60000 ms) must pass before another tracer is allocated for the
     * same business transaction id.
     */
    private static final long TXN_TRACER_MIN_INTERVAL = 60000L;
	
	/**
	 * The state is INIT both from its initializer and from this constructor; txnTracer may be
	 * null, and track and diagnose allow for that.
	 */
	ServerTransaction(
        ServerTransactionReporter reporter, 
        AgentBusinessTransaction abt,
        SegmentCountTracker segmentCountTracker)
	{
        this.reporter = reporter;
        businessTransaction = abt; 
        this.segmentCountTracker = segmentCountTracker;
        completedSegments = new ArrayList<LocalSegmentContext>();
        serviceEndpoint = null;
        transactionError = null;
        numberOfPendingTasks = 0;
        state.set(EnumHelper.getOrdinal(TransactionState.INIT));
        txnTracer = allocateTxnTracer(abt.getId());
	}
    
    /**
     * The order of the constants matters, because the state field stores their ordinals.
     */
    private enum TransactionState {
        INIT, OPEN, CLOSED, COMPLETED;
    }
    
    /**
     * Method binds locally started thread/segment to the server transaction.
     * It also increments the number of pending tasks, to keep the server transaction from
     * ending prematurely, before the segment is complete.
     * @param segment
     */
    void bindOriginSegment(LocalSegmentContext segment)
    {
        // Allowed only once per object; a second bind finds the state OPEN and throws.
        synchronized (SEGMENTS_LOCK)
        {
            if (state.get() != EnumHelper.getOrdinal(TransactionState.INIT))
            {
                throw new IllegalStateException("Binding originating segment to an old ServerTransaction object");
            }
            // The origin segment counts as the first pending task, so a transaction with no async
            // tasks completes as soon as the origin segment completes.
            numberOfPendingTasks++;
            firstSegment = segment;
            state.set(EnumHelper.getOrdinal(TransactionState.OPEN));
        }
        if (logger.isTraceEnabled())
        {
            logger.trace("Bound initial segment to " + toString());
        }
    }
    
    /**
     * Method increments the pending tasks counter for each task bound to the server transaction.
     * The count is decreased again by {@link #onSegmentComplete(LocalSegmentContext)} or
     * {@link #decrementAsyncTasksCount()}.
     */
    void incrementAsyncTasksCount()
    {
        int pendingCount;
        synchronized (SEGMENTS_LOCK)
        {
            // After the count reaches zero, the state is CLOSED or COMPLETED and any new task is
            // refused with an exception.
            if (state.get() != EnumHelper.getOrdinal(TransactionState.OPEN))
            {
                throw new IllegalStateException("Incrementing async task count for a completed transaction");
            }
            pendingCount = ++numberOfPendingTasks;
        }
        if (logger.isTraceEnabled())
        {
            logger.trace("Incremented number of pending tasks to " + pendingCount +
        			" for " + toString());
        }
    }
    
    /**
     * Invoked as a compensation for an incremented task, but with no segment reported as completing.
     * @see #incrementAsyncTasksCount()
     */
    void decrementAsyncTasksCount()
    {
        // Passing null lowers the count without adding anything to completedSegments.
        oneTaskLess(null);
    }
    
    /**
     * Callback for the end of a segment bound to this transaction; it decreases the
     * number of pending tasks and records the segment as completed.
     * @param segment - the segment context for which the callback is being advised
     */
    void onSegmentComplete(LocalSegmentContext segment)
    {    	
    	// Identity comparison; only the exact object that was bound as the origin marks the first
    	// segment as complete.
    	if (segment == firstSegment)
    	{
    		isFirstSegmentComplete = true;
    	}
    	
        oneTaskLess(segment);
    }
    
    /**
     * Example: an origin plus two async tasks gives a count of 3. The first two completions only
     * log the new count. The third sets CLOSED inside the lock, and only that caller sees
     * completingTransaction as true, so completion and reporting run once; any later call finds
     * the state no longer OPEN and throws.
     */
    private void oneTaskLess(LocalSegmentContext terminatingSegment)
    {
        boolean completingTransaction;
        synchronized (SEGMENTS_LOCK)
        {
            if (state.get() != EnumHelper.getOrdinal(TransactionState.OPEN))
            {
                throw new IllegalStateException("Decrementing async task count for an inactive transaction");
            }
            if (terminatingSegment != null)
            {
            	completedSegments.add(terminatingSegment);
            	numberOfCompletedSegments++;
            }
            completingTransaction = (--numberOfPendingTasks) == 0;
            if (completingTransaction)
            {
                state.set(EnumHelper.getOrdinal(TransactionState.CLOSED));
            }
        }
        // Completion and reporting run outside the lock, so the reporter is not called while
        // SEGMENTS_LOCK is held.
        if (completingTransaction)
        {
            completeServerTransaction();
            report();
        }
        else
        {     
            if (logger.isTraceEnabled())
            {	
	            logger.trace("Decremented number of pending tasks to " + numberOfPendingTasks +
	                " for " + toString());
            }
        }
    }

	private void completeServerTransaction()
    {
        // Timings must be computed before the state becomes COMPLETED, and COMPLETED must be set
        // before propagateETELatencyToSnapshot, because getBTLatency throws for an incomplete
        // transaction.
        calculateTransactionTiming();
        state.set(EnumHelper.getOrdinal(TransactionState.COMPLETED));
        if (logger.isDebugEnabled())
        {
            logger.debug("Completed " + toString());
        }
        propagateETELatencyToSnapshot(this.firstSegment);
        if (snapshotCluster != null)
        {
        	snapshotCluster.unpin();
        }
    }

    private void propagateETELatencyToSnapshot(LocalSegmentContext lsc)
	{
	    // If calculateETETimeForBT could not parse the start timestamp, the latency is still the
	    // NO_TIMESTAMP sentinel, and the snapshot is left untouched.
	    int btTime = (int)getBTLatency();
		Snapshot s = lsc.getSnapshot();		
	
		if(s != null && btTime != NO_TIMESTAMP)
		{
		    ThresholdCompareResult userExperience = reporter.checkETELatencyThreshold(lsc,	btTime);
		    s.setETELatencyTimeAndUserExperience(btTime, userExperience, lsc);
		    logger.traceParams("Set end-to-end BT latency for snapshot as {}ms with user experience {}", new Object[]{btTime, userExperience});
		}
	}

	/** Time of the last tracer allocated per business transaction id **/
 private static final HashMap<Long, Long> lastTracer = new HashMap<Long, Long>();
    /**
     * At TRACE level every transaction gets a tracer; at DEBUG level only one per business
     * transaction id per minute; otherwise null. Example at DEBUG for id 7: a tracer at time 0
     * stores 0, a request at 30000 gets null, and a request at 60000 gets a tracer, because 60000
     * < 60000 is false.
     */
    private TxnTracer allocateTxnTracer(Long btId)
    {
    	// Complete tracing at TRACE level
        if (TxnTracer.logger.isTraceEnabled())
        {
        	return new TxnTracer(this);
        }
    	// Tracing with BT de-bouncing at DEBUG, 
        else if (TxnTracer.logger.isDebugEnabled())
        {
        	long now = ClockUtils.getCurrentTime();
        	synchronized(lastTracer)
        	{
    			Long previous = lastTracer.get(btId);
    			if (previous != null && (now - previous < TXN_TRACER_MIN_INTERVAL))
    			{
    				return null;
    			}
    			else
    			{
    				lastTracer.put(btId, new Long(now));
    				return new TxnTracer(this);
    			}
        	}
        }
        return null;
    }

	/**
	 * Does nothing when no tracer was allocated.
	 */
	void track(TxnTracer.Action operation, SegmentOriginInfo soi, LocalSegmentContext lsc)
    {
    	if (txnTracer != null)
    	{
    		txnTracer.onTransition(operation, soi, lsc);
    	}
    }

	boolean isOriginatingSegment(LocalSegmentContext lsc) { return lsc == firstSegment; }
    
    /**
     * Sentinel that marks timestamps and latencies not yet computed.
     */
    static final long NO_TIMESTAMP = -4242L;
    private boolean isAsyncResponse;
    /**
     * startTime and endTime are set only by calculateTransactionTiming; responseTime can be set
     * earlier by recordResponseTime.
     */
    private long 
    	startTime = NO_TIMESTAMP,
    	responseTime = NO_TIMESTAMP,
    	endTime = NO_TIMESTAMP, // latest end among the completed segments
    	btE2eLatency = NO_TIMESTAMP;
    
    /**
     * Must come before recordResponseTime; otherwise that call only logs and records nothing. It
     * also makes the default response time the end of the whole transaction instead of the end of
     * the first segment.
     */
    public void declareAsyncResponse()
    {
    	if (state.get() != EnumHelper.getOrdinal(TransactionState.OPEN))
    	 { throw new IllegalStateException("Declaring async response time for inactive transaction");
    	 }
    	
    	this.isAsyncResponse = true;
    	
    	logger.traceParams("Declaring async response for {}", new Object[]{this});
    }

    public void recordResponseTime(LocalSegmentContext lsc, long currentTime)
    {
    	if (state.get() != EnumHelper.getOrdinal(TransactionState.OPEN))
    	{
        	throw new IllegalStateException("Recording response time for inactive transaction");
    	}
        // Only the first recorded response counts; later calls log how long ago it was recorded
        // and return.
        if (this.responseTime != NO_TIMESTAMP)
        {
        	rateLimitLogger.info("Transaction response for " + this + " was already marked as sent " + (currentTime - this.responseTime) + "ms ago");
        	return;
        }
        if (isAsyncResponse)
        {
        	endSegment = lsc;
        	responseTime = currentTime;
        	updateFirstSegmentTime(responseTime);
        	logger.traceParams("Recording RT for {}", new Object[]{this});
        }
        else
        {
        	rateLimitLogger.info("Attempting to record response time for non-asynchronous transaction " + this);
        }
    }
    
    /**
     * Overwrites the first segment's total time with the time from its start to the response, then
     * re-evaluates its user experience. Example: start 1000, response 1450 gives 450. Nothing
     * happens while the first segment is still running.
     */
    private void updateFirstSegmentTime(long responseTimestamp)
	{
		// In case the first segment is already complete, propagate the RT now, not waiting the eventual "end time" later
    	if (isFirstSegmentComplete)
		{
			int elapsed = (int)(responseTimestamp - this.firstSegment.getStartTime());
			firstSegment.setTotalTime(elapsed);
			this.firstSegment.getDataHandler().evaluateUserExperience(firstSegment, elapsed);
		}
	}

	/**
	 * Example: the first segment starts at 1000 and runs 200, and an async segment starts at 1100
	 * and runs 500, so the span is 1000 to 1600. With no recorded response, an async transaction
	 * gets responseTime 1600 (response 600 ms), and a sync one gets 1200 (response 200 ms). The
	 * first segment's total time may already have been replaced by updateFirstSegmentTime.
	 */
	private void calculateTransactionTiming()
    {
    	long transactionBegin = this.firstSegment.getStartTime(),
    		 segmentBegin, segmentEnd, // auxiliary within loop over the completed segments
    		 transactionEnd = transactionBegin + firstSegment.getTotalTime(); // assume the duration of the 1st segment as initial value
    	
        for (LocalSegmentContext segment : completedSegments)
		{
			segmentBegin = segment.getStartTime();
			segmentEnd = segmentBegin + segment.getTotalTime();
			if (transactionBegin > segmentBegin)
			{
				transactionBegin = segmentBegin;
			}
			if (transactionEnd <  segmentEnd)
			{
				transactionEnd = segmentEnd;
			}
		}
        
        startTime = transactionBegin;
		endTime = transactionEnd;
 
        calculateETETimeForBT();
        
        // no response recorded yet: async responses end with the transaction, sync ones with the first segment
        if (responseTime == NO_TIMESTAMP)
        {
        	if (isAsyncResponse)
        	{ responseTime = endTime;
        	  updateFirstSegmentTime(responseTime);
        	}
        	else
        	{ responseTime = firstSegment.getStartTime() + firstSegment.getTotalTime();
        	}
        }
        
        if (logger.isTraceEnabled())
        {
        	logger.trace("Response Time " + (responseTime - startTime) + "ms for completing transaction");
        }
    }
	
	/**
	 * The begin time is the first segment's skew-adjusted timestamp parsed from a string, and the
	 * end time is endTime adjusted by the reporter. If the string does not parse, btE2eLatency
	 * stays NO_TIMESTAMP.
	 */
	private void calculateETETimeForBT()
	{
		long btEndAdjustedTime;
		long btBeginAdjustedTime;
		String btAdjustedStartTimestamp;
		// get skew adjustment for BT
		try
        {
			btAdjustedStartTimestamp = firstSegment.getSkewAdjustedBeginTimestamp();
			btBeginAdjustedTime = Long.parseLong(btAdjustedStartTimestamp);
			btEndAdjustedTime = reporter.timestampAdjustedForSkew(endTime);			
			this.btE2eLatency = btEndAdjustedTime - btBeginAdjustedTime;
        } 
        catch (NumberFormatException e)
        {
        	rateLimitLogger.info("NumberFormatException [" + e.getMessage() + "], cannot calculate end-to-end BT time for " + this.toString());
        }
	}
	
	/**
	 * Example: the first segment starts at 1000 and the timestamp is 1300, giving 300. The
	 * sentinel is returned when there is no first segment or its start time is not positive.
	 */
	long timeElapsedUntil(long timestamp)
	{
		return 
			firstSegment != null && firstSegment.getStartTime() > 0
			? timestamp - firstSegment.getStartTime() 
			: ServerTransaction.NO_TIMESTAMP; 
	}

	//
    //  Object inspection: segments in a transaction, error, ...
    //
	
    public void associateServiceEndpoint(ServiceEndPointADD sep)
    {
    	if (state.get() != EnumHelper.getOrdinal(TransactionState.OPEN))
    	{
            throw new IllegalStateException("Attempting to associate SEP to inactive transaction");
    	}
        // The first endpoint wins; later ones are logged and ignored.
        if (this.serviceEndpoint != null)
        {
            logger.warn("Duplicate SEP association for a ServerTransaction");
        }
        else
        {
        	this.serviceEndpoint = sep;
        }
    }
    
    SnapshotCluster provideSnapshotCluster(SnapshotPolicyHandler snapshotPolicyHandler)
    {
	    // Checked once without the lock for the common case and again under the lock, so only one
	    // cluster is created. The result is null when no cluster exists and the state is no longer
	    // OPEN.
	    if (this.snapshotCluster == null)
	    {
	        synchronized (SEGMENTS_LOCK)
	        {
	        	// prevent any new clusters for a transaction that can be wrapping up
	        	if (this.snapshotCluster == null && state.get() == EnumHelper.getOrdinal(TransactionState.OPEN))
	        	{
	        		this.snapshotCluster = new SnapshotCluster(snapshotPolicyHandler, firstSegment);
	        	}
			}
	    }
	    
	    return this.snapshotCluster;
	}
    
    public boolean hasRoomForFutureSegmentAnnouncements()
    {
    	// Example: three pending tasks, one completed segment and an origin still running give 3 +
    	// 1 + 1 = 5, which is passed to the tracker.
    	int nSegments = numberOfPendingTasks + numberOfCompletedSegments + (isFirstSegmentComplete ? 0 : 1);
		return segmentCountTracker.hasRoomForAnnouncements(nSegments);
    }
    
    boolean obtainPermitForNewSegment()
    {
    	return segmentCountTracker.obtainPermitForNewSegment();
    }
    
    void returnPermitForNewSegment()
    {
    	segmentCountTracker.returnPermitForNewSegment();
    }
    
    boolean acceptError(TransactionSnapshotProperty.Config3WayValue howToReport, LocalSegmentContext lsc, IErrorObject error)
	{
    	if (state.get() != EnumHelper.getOrdinal(TransactionState.OPEN))
    	 { throw new IllegalStateException("Transaction error occurring for inactive transaction");	
    	 }
    	
    	// Keeps the first error as the transaction's error, but each error is still reported to
    	// its own segment's handler.
    	if (transactionError == null)
    	{ transactionError = error;
    	}
    	
    	boolean accepted = reportErrorToSegmentHandler(lsc, error);
    	if (accepted && lsc != firstSegment)
    	{
	    	// && binds tighter than ||, so ENABLED always propagates, PARTIAL_DISABLE propagates
	    	// only while the response is pending or when the error comes from the async end
	    	// segment, and any other value does not propagate.
	    	boolean 
	    		propagateToActor = 
	    			howToReport == TransactionSnapshotProperty.Config3WayValue.ENABLED
	    			|| howToReport == TransactionSnapshotProperty.Config3WayValue.PARTIAL_DISABLE && (isResponsePending() || lsc == endSegment);
	    	if (propagateToActor)
	    	{
	    		 // The reporter converts the error into one that is reported on the first segment,
	    		 // and the request is marked as an error; a null result means the error type was
	    		 // not recognized.
	    		 IErrorObject topLevelError = reporter.prepareErrorForAsyncReporting(error);
	    		 if (topLevelError != null)
	    		 { reportErrorToSegmentHandler(firstSegment, topLevelError);
	    		   firstSegment.setRequestExperience(RequestUserExperience.ERROR);
	    		 }
	    		 else
	    		 {
	    			 logger.debugParams("The error object type {} cannot be recognized." +
	    							"Error is not propagated to Transaction"
	    							, new Object[]{ReflectionUtility.getClassName(error.getClass())});
	    		 }
	    	}
    	}
		return accepted;
	}
	
    private boolean reportErrorToSegmentHandler(LocalSegmentContext lsc, IErrorObject error)
    {
		return lsc.getDataHandler().getErrorHandler().reportError(error);
	}
    
    /**
     * An async response is pending until recordResponseTime stores an end segment; a sync response
     * is pending until the first segment completes.
     */
    private boolean isResponsePending() { return isAsyncResponse ? endSegment == null : !isFirstSegmentComplete; }
	
    void abort(String reason)
    {
    	// Repeated aborts, or aborts after the transaction has closed, are only logged at debug
    	// level.
    	if (state.get() != EnumHelper.getOrdinal(TransactionState.OPEN) || aborted)
    	{
    		logger.debugParams("Ineffective abort attempt for {}, with reason {}", new Object[]{this, reason});
    		return;
    	}

    	logger.info("Aborting " + this + "; reason " + reason);
    	aborted = true;
		abortReason = reason;
		diagnose();
    }
    
    void diagnose()
	{
    	// Without a tracer, only a debug line is logged.
    	if (txnTracer != null)
    	{
    		txnTracer.diagnose();
    	}
    	else
    	{ logger.debugParams("Transaction tracing has been inactive for transaction {}", new Object[]{this});
    	}
	}

	private void report()
    {
        if(reporter != null)
        {
            // The reporter gets a copy of the list, not completedSegments itself; with a null
            // reporter nothing is reported.
            ArrayList<LocalSegmentContext> segments = new ArrayList<LocalSegmentContext>(completedSegments);
            reporter.reportTransaction(this, segments);
        }
    }

    
    
    //
	//  Data management
	//
    
    String getSkewAdjustedBeginTimestamp()
    { return firstSegment.getSkewAdjustedBeginTimestamp();
    }
    
    ServiceEndPointADD getServiceEndpoint()
    { return serviceEndpoint;
    }
    
    IErrorObject getError()
    { 	return transactionError;
    }
    
    /**
     * Stall status and its message come from the first segment, so a bound origin segment is
     * required.
     */
    boolean isStalled()
    { return firstSegment.isStalledRequest();
    }
    
    boolean isAborted()
    { return aborted;
    }
    
    String getStallEventMsg()
    { return firstSegment.getStallEventMsg();
    }
    
    List<ComponentLink> getCallerChain()
    { return firstSegment.getCallerComponentList();
    }
    
    long getStartTime()
    { return startTime;
    }
    
    /**
     * Example: start 1000 and end 1600 give 600 ms.
     */
    long getLatency()
    {
        if (!isCompleted())
        {
            throw new IllegalStateException("No latency for incomplete transaction");
        }
        return endTime - startTime;
    }
    
    /**
     * Can be the NO_TIMESTAMP sentinel when the skew-adjusted start could not be parsed.
     */
    long getBTLatency()
    {
        if (!isCompleted())
        {
            throw new IllegalStateException("No BT latency for incomplete transaction");
        }
        return this.btE2eLatency;
    }
    
    long getResponseTime()
    {
    	  if (! isCompleted())
    	  {
    		  throw new IllegalStateException("No response time for incomplete transaction");
    	  }
    	  // Measured from the earliest segment start, not from the moment the response was
    	  // recorded.
    	  return responseTime - startTime;
    }
	
    public AgentBusinessTransaction getBusinessTransaction()
    {
        return businessTransaction;
    }
    
    public boolean isCompleted()
    {
        return state.get() == EnumHelper.getOrdinal(TransactionState.COMPLETED);
    }

    @Override
    public String toString()
    {
        String btString = businessTransaction.toString();
        String prefix;
        
        if (isAborted())
        {
        	prefix = "Aborted(" + abortReason + ") ";
        }
        else
        {
        	prefix = "";
        }
        if (isAsyncResponse) prefix += "(async) ";
        if (getError() != null) prefix += "(error) ";
        
        if (isCompleted())
        {	long response = getResponseTime(), latency = getLatency();
        	// The response part is left out when it equals the latency. Example: response 200 and
        	// latency 600 print "response 200ms, latency 600ms".
        	String resp = response == latency ? "" : "response " + response + "ms, ";
            return prefix + "ServerTransaction@" + hashCode() + ": " + 
                numberOfCompletedSegments + " segment(s), " +
                    resp + "latency " + getLatency() + "ms, " + btString;
        }
        else
        {	int pendingTasks = numberOfPendingTasks;
        	String resp = responseTime == NO_TIMESTAMP ? "" : "responded to, ";
            return prefix + "ServerTransaction@" + hashCode() + ": " + resp + numberOfCompletedSegments +
            		" segment(s) completed " + (isFirstSegmentComplete? "(incl. orig.)" : "")
                    + ", " + pendingTasks + " pending, " + btString;
        }
    }

}
