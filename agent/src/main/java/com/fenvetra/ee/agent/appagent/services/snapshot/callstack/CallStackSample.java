package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentVolatileLongImpl;
import com.fenvetra.ee.util.spi.BlockAndWaitTimeSettable;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Represents a sample acquired from monitoring the call stack of a thread.
 */
public class CallStackSample
    implements BlockAndWaitTimeSettable
{

	/**
	 * Signifies that the {@link CallStackSample} in question is NOT associated with
	 * a {@code BTServiceEndPoint}.
	 */
	public static final long INVALID_SERVICE_END_POINT_ID = AgentVolatileLongImpl.MIN_VALUE;

	/**
	 * Time stamp of this sample; may be adjusted after creation.
	 */
	private long timestampInMilliSecs;

    /**
     * The array is stored as given, not copied, so the caller must not change it after it is
     * passed in.
     */
    private final StackTraceElement[] stackTrace;

    /**
     * Reverse stack trace for efficient divergence analysis.
     */
    private final ReverseArray<StackTraceElement> reverseStackTrace;

	/**
	 * Not {@link #INVALID_SERVICE_END_POINT_ID} if this call stack sample was taken in association with a
	 * {@code BTServiceEndPoint} being executed.
	 */
	private final long serviceEndPointId;

	/**
	 * Holds the information about the exit call this sample was associated with and
	 * {@code null} if no exit call was in progress.
	 */
	private SnapshotExitCall exitCall;

	/**
	 * This map is created lazily on first update, so samples that never track loops don't allocate
	 * one. Its keys are "class:method".
	 */
	private Map<String, Integer> loopTrackers;

	private long cpuTimestamp = 0;
	private long blockTimestamp = 0;
	private long waitTimestamp = 0;

	/**
	 * Resource delays handed to this sample through {@link #offer(BlockingQueue)}.
	 */
	private final BlockingQueue<SnapshotResourceDelay> resourceDelayList = new LinkedBlockingQueue<SnapshotResourceDelay>();

	/**
	 * Constructs a {@link CallStackSample} with the provided timestamp, and StackTrace.
	 * @param timestampInMilliSecs timestamp when this call stack was taken.
	 * @param stackTrace {@link StackTraceElement} array.
	 */
	public CallStackSample(long timestampInMilliSecs,
			StackTraceElement[] stackTrace)
	{
		this(timestampInMilliSecs, stackTrace, null,
				INVALID_SERVICE_END_POINT_ID);
	}

    /**
     * Constructs a {@link CallStackSample} with the provided timestamp, stack trace and exit call.
     * @param timestampInMilliSecs timestamp when this call stack was taken.
     * @param stackTrace {@link StackTraceElement} array.
     * @param exitCall may be null if the call stack was taken whilst no exit call was in progress.
     */
	public CallStackSample(long timestampInMilliSecs,
			StackTraceElement[] stackTrace, SnapshotExitCall exitCall)
	{
		this (timestampInMilliSecs, stackTrace, exitCall, INVALID_SERVICE_END_POINT_ID);
	}

	/**
     * Constructs a {@link CallStackSample} with the provided timestamp, stack trace and exit call.
     * @param timestampInMilliSecs timestamp when this call stack was taken.
     * @param stackTrace {@link StackTraceElement} array.
     * @param exitCall may be null if the call stack was taken whilst no exit call was in progress.
     * @param serviceEndPointId the endpoint id that the call stack was taken in
     */
    public CallStackSample(long timestampInMilliSecs,
            StackTraceElement[] stackTrace, SnapshotExitCall exitCall, long serviceEndPointId)
    {
        this.timestampInMilliSecs = timestampInMilliSecs;
        this.stackTrace = stackTrace;
        this.exitCall = exitCall;
        // The reverse view is built once from the same array and relies on stackTrace never
        // changing.
        reverseStackTrace = new ReverseArray<StackTraceElement>(stackTrace);
        this.serviceEndPointId = serviceEndPointId;
    }

	/**
	 * @return time stamp when this call stack sample was taken.
	 */
	public long getTimestampInMilliSecs()
	{
		return timestampInMilliSecs;
	}

	/** Replaces the time stamp of this sample. */
	public void adjustTimestampMillis(long startTime) {
		this.timestampInMilliSecs = startTime;
	}

	public SnapshotExitCall getExitCall ()
	{
		return exitCall;
	}

	public void setExitCall(SnapshotExitCall exitCall) {
		this.exitCall = exitCall;
	}

    public ReverseArray<StackTraceElement> getReverseStackTrace() {
        return reverseStackTrace;
    }

    public void updateLoopTracker(String className, String methodName, int updateCount)
	{
		Integer currentCount = null;
		String classMethod = className + ":" + methodName;
		if (loopTrackers == null)
		{
			loopTrackers = new HashMap<String, Integer>();
		}
		else
		{
			currentCount = loopTrackers.get(classMethod);
		}

		// Counts add up per key, for example updates of 2 and then 3 give 5. The first update for
		// a key starts from 0.
		loopTrackers.put(classMethod, new Integer(((currentCount == null) ? 0 : currentCount.intValue()) + updateCount));
	}

	public int closeLoopTracker(String className, String methodName)
	{
		if (loopTrackers == null)
		{
			return 0;
		}
		else
		{
			String classMethod = className + ":" + methodName;
			// Closing removes the key and returns its total. An unknown key, or no map at all,
			// returns 0.
			Integer count = loopTrackers.remove(classMethod);
			return count == null ? 0 : count.intValue();
		}
	}

	public boolean hasLoopTracker(String className, String methodName)
    {
        if (loopTrackers == null)
        {
            return false;
        }
        String classMethod = className + ":" + methodName;
        return loopTrackers.containsKey(classMethod);
    }

	public long getWaitTimestamp() {
		return waitTimestamp;
	}

	public long getBlockTimestamp() {
		return blockTimestamp;
	}

	public long getCpuTimestamp()
	{
		return cpuTimestamp;
	}

	@Override
	public void setBlockWaitAndCpuTimestamps (long blockTimestamp, long waitTimestamp, long cpuTimestamp)
	{
		this.blockTimestamp = blockTimestamp;
		this.waitTimestamp = waitTimestamp;
		this.cpuTimestamp = cpuTimestamp;
	}

	/**
     * @return true if the provided arg has the same stack trace and state captured for thread contention purposes
     */
    public boolean hasSameStackTraceAndState(CallStackSample rhs) {
		// Two samples match when they have equal frames and the same blocked flag. If both are
		// blocked, the lock name and lock owner must also match, where null equals null.
		if (hasSameStackTraceAs(rhs))
		{
			boolean lhsIsBlocked = this.isBlocked();
			boolean rhsIsBlocked = rhs.isBlocked();
			if (rhsIsBlocked == lhsIsBlocked)
			{
				return !lhsIsBlocked || ((StringOperations.eqOrNull(this.getLockName(), rhs.getLockName())
						&& StringOperations.eqOrNull(this.getLockOwnerName(), rhs.getLockOwnerName())));
			}
		}
		return false;
    }

	/**
	 * @return true if the provided call stack object has the same stack trace
	 */
	public boolean hasSameStackTraceAs(CallStackSample anotherCallStackSample)
	{
		return CollectionHelper.arrayEquals(this.stackTrace, anotherCallStackSample.stackTrace);
	}

	/**
	 * The base sample holds no contention data. CoalescedCallStackSample overrides these three
	 * methods.
	 */
	public String getLockName()
    {
		return null;
	}

	public String getLockOwnerName()
	{
		return null;
	}

	public boolean isBlocked()
	{
		return false;
	}

	public void trace(PrintWriter traceWriter)
	{
		// The fields printed as block and wait "time" are the timestamps last set through
		// setBlockWaitAndCpuTimestamps, and are 0 if they were never set.
		traceWriter.println ("block" + " time [" + this.blockTimestamp + "]" + " " + "wait time [" + this.waitTimestamp + "]");
		for (int ii = 0; ii < this.stackTrace.length; ii++)
		{
			StackTraceElement element = this.stackTrace[ii];

			// Each frame shows its index counted from the top and from the bottom of the stack.
			// For a 5-frame stack the first frame prints as [0,4].
			traceWriter.println ("\t[" + ii + "," + (this.stackTrace.length - ii - 1) + "]"
					+ element.getClassName () + ":"
					+ element.getMethodName () + ":"
					+ element.getLineNumber ());
		}
	}

	public boolean isEmptyStackTrace()
	{
		// This throws if the sample was built with a null stack trace.
		return this.stackTrace.length == 0;
	}

	public long getServiceEndPointId()
	{
		return this.serviceEndPointId;
	}

	public boolean hasServiceEndPointId()
	{
		// The sentinel AgentVolatileLongImpl.MIN_VALUE stands for "no endpoint", so that one id
		// value can never be used as a real endpoint.
		return (this.serviceEndPointId != INVALID_SERVICE_END_POINT_ID);
	}

	public void offer(BlockingQueue<SnapshotResourceDelay> sourceQueue)
	{
		// This moves every delay that is in the source queue at the time of the call into this
		// sample. The source queue loses those entries.
		sourceQueue.drainTo(resourceDelayList);
	}

	public boolean hasResourceDelays() {
		return resourceDelayList.size() > 0;
	}

	public void drainResourceDelaysTo(List<SnapshotResourceDelay> targetQueue)
	{
		// After draining, hasResourceDelays returns false until more delays are offered.
		resourceDelayList.drainTo(targetQueue);
	}

}
