/*
 * A call stack sample built from a ThreadInfo. It also records the lock the thread waited on and
 * that lock's owner, so the inherited hasSameStackTraceAndState treats two samples as equal only
 * when their stacks match and both are either unblocked or blocked on the same lock and owner. It
 * copies block, wait and CPU times into the base class according to the capture level.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.lang.management.ThreadInfo;

/**
 * A call stack sample that also records the thread's lock contention state and, depending on the
 * capture level, its block, wait and CPU times.
 */
public final class CoalescedCallStackSample extends CallStackSample
{
	private final String lockName;

	private final String lockOwnerName;

	private final Thread.State threadState;

	public CoalescedCallStackSample (long timestampInMilliSecs,
			StackTraceElement[] stackTrace,
			SnapshotExitCall exitCall,
			ThreadInfo threadInfo,
			long threadCPUTime,
			Snapshot.CpuTimeCapture cpuTimeCapture,
			boolean captureThreadContention)
	{
		this(timestampInMilliSecs, stackTrace, exitCall, threadInfo, INVALID_SERVICE_END_POINT_ID,
			 threadCPUTime, cpuTimeCapture, captureThreadContention);
	}

	public CoalescedCallStackSample (long timestampInMilliSecs,
			StackTraceElement[] stackTrace,
			SnapshotExitCall exitCall,
			ThreadInfo threadInfo,
			long serviceEndPointId,
			long threadCPUTime,
			Snapshot.CpuTimeCapture cpuTimeCapture,
			boolean captureThreadContention)
	{
		super(timestampInMilliSecs, stackTrace, exitCall, serviceEndPointId);

		// Lock state is kept only when contention capture is on, the lock has an owner and the
		// thread is BLOCKED, WAITING or TIMED_WAITING. Otherwise all three fields are null and the
		// sample reads as unblocked.
		if (captureThreadContention
				&& threadInfo != null
				&& threadInfo.getLockOwnerName() != null
				&& (threadInfo.getThreadState() == Thread.State.BLOCKED
				|| threadInfo.getThreadState() == Thread.State.WAITING
				|| threadInfo.getThreadState() == Thread.State.TIMED_WAITING))
		{
			this.threadState = threadInfo.getThreadState();
			this.lockName = threadInfo.getLockName();
			this.lockOwnerName = threadInfo.getLockOwnerName();
		}
		else
		{
			this.threadState = null;
			this.lockName = null;
			this.lockOwnerName = null;
		}

		// Under any other capture level, or without ThreadInfo, the block, wait and CPU values
		// keep the base class's default of 0.
		if (threadInfo != null)
		{
			if (cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT_CPU)
				setBlockWaitAndCpuTimestamps(threadInfo.getBlockedTime(), threadInfo.getWaitedTime(), threadCPUTime);
			else if (cpuTimeCapture == Snapshot.CpuTimeCapture.BLOCK_WAIT)
				setBlockWaitAndCpuTimestamps(threadInfo.getBlockedTime(), threadInfo.getWaitedTime(), 0L);
		}
	}

	@Override
	public String getLockName()
    {
		return this.lockName;
	}

	@Override
	public String getLockOwnerName()
	{
		return this.lockOwnerName;
	}

	@Override
	public boolean isBlocked()
	{
		// The constructor stores only non-RUNNABLE states, so in practice this is true exactly
		// when lock state was captured.
		return this.threadState != null && this.threadState != Thread.State.RUNNABLE;
	}
}
