/*
 * A scheduler that accepts every call and does nothing. Tasks never run, scheduling methods return
 * null futures, and remove and awaitTermination return false.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.javaspecific.threads.IAgentCallable;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

public class NoOpAgentScheduledThreadPoolExecutor implements IAgentScheduledThreadPoolExecutor
{

    /**
     * The logger is discarded, so no monitor is created.
     */
    @Override
    public void setLogger(ILogger logger) {

    }

    @Override
    public void look() {

    }

    @Override
	public void setLimit(int queueLimit) {

	}

    public void setGuardAgainstNanoTimeInconsistencies() { 

    }
    
	/**
	 * A null future is also what the real executor's periodic scheduling returns when it gets no
	 * future, so callers must already handle null.
	 */
	@Override
	public IAgentScheduledFuture scheduleAtFixedRate(IAgentRunnable command,
			long initialDelay, long period, AgentTimeUnit unit) {
		return null;
	}

	@Override
	public IAgentScheduledFuture scheduleWithFixedDelay(IAgentRunnable command,
			long initialDelay, long delay, AgentTimeUnit unit) {
		return null;
	}

	@Override
	public IAgentScheduledFuture schedule(IAgentRunnable command, long delay,
			AgentTimeUnit unit) {
		return null;
	}

	@Override
	public IAgentScheduledFuture schedule(IAgentCallable command, long delay,
			AgentTimeUnit unit) {
		return null;
	}

	@Override
	public void shutdownNow() {
		
	}

	@Override
	public void shutdown() {
		
	}

	/**
	 * Returns false at once without waiting and never throws InterruptedException.
	 */
	public boolean awaitTermination(long delay, AgentTimeUnit unit)
			throws InterruptedException {
		return false;
	}

	@Override
	public boolean remove(IAgentRunnable task) {
		return false;
	}
    
	/**
	 * The provider is dropped, so no task is ever measured.
	 */
	@Override
	public void setAgentSchedulerMeasurerProvider(IAgentSchedulerMeasurerProvider agentSchedulerMeasurerProvider){
		
	}
}
