/*
 * Adapts the agent's scheduling interface to an ADScheduledThreadPoolExecutor. Each scheduled
 * runnable is wrapped in SafeRunnable, which catches and logs anything it throws and reports its
 * timing to the measurer that the subclass supplies through getMeasurer. The executor's futures
 * are cast to ADFutureTask and wrapped as agent futures. Agent time units are mapped to JDK units,
 * and only seconds and milliseconds are accepted.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.javaspecific.threads.IAgentCallable;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Used as a base for wrappers of {@link ADScheduledThreadPoolExecutor}.
 *
 */
public abstract class AgentScheduledExecutorServiceImpl implements
        IAgentScheduledExecutorService {

    /**
     * The subclass keeps its own reference to this same executor.
     */
    protected final ADScheduledThreadPoolExecutor scheduledExecutorService;

    /**
     * SafeRunnable copies this reference when a task is scheduled, so a later change of logger
     * does not reach tasks that are already queued.
     */
    protected ILogger logger;
    
    
    AgentScheduledExecutorServiceImpl(ADScheduledThreadPoolExecutor scheduledExecutorService, ILogger logger) {
        super();
        this.scheduledExecutorService = scheduledExecutorService;
        this.logger = logger;
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.util.spi.IAgentScheduledExecutorService#scheduleAtFixedRate(com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable, long, long, com.fenvetra.ee.util.spi.AgentTimeUnit)
     */
    @Override
    public IAgentScheduledFuture scheduleAtFixedRate(IAgentRunnable command,
            long initialDelay, long period, AgentTimeUnit unit) {
    	// The cast requires the executor to return ADFutureTask; a different type throws
    	// ClassCastException. SafeRunnable catches every Throwable, so the executor sees each run
    	// end normally.
    	ADFutureTask future = (ADFutureTask) scheduledExecutorService.scheduleAtFixedRate(new SafeRunnable(logger, command), initialDelay, period,
                getTimeUnit(unit));
    	
    	// A null from the executor is passed back to the caller as null rather than wrapped.
    	if (future != null)
    		return new AgentScheduledFutureImpl(future);
    	else
    		return null;
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.util.spi.IAgentScheduledExecutorService#scheduleWithFixedDelay(com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable, long, long, com.fenvetra.ee.util.spi.AgentTimeUnit)
     */
    @Override
    public IAgentScheduledFuture scheduleWithFixedDelay(IAgentRunnable command,
            long initialDelay, long delay, AgentTimeUnit unit) {
    	ADFutureTask future =(ADFutureTask) scheduledExecutorService.scheduleWithFixedDelay(new SafeRunnable(logger, command), initialDelay, delay,
                getTimeUnit(unit));

    	if (future != null)
    		return new AgentScheduledFutureImpl(future);
    	else
    		return null;
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.util.spi.IAgentScheduledExecutorService#schedule(com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable, long, com.fenvetra.ee.util.spi.AgentTimeUnit)
     */
    @Override
    public IAgentScheduledFuture schedule(IAgentRunnable command, long delay,
            AgentTimeUnit unit) {
        ADFutureTask future = (ADFutureTask) scheduledExecutorService.schedule(new SafeRunnable (logger,command), delay,
                getTimeUnit(unit));
        return new AgentScheduledFutureImpl(future);
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.util.spi.IAgentScheduledExecutorService#schedule(com.fenvetra.ee.util.javaspecific.threads.IAgentCallable, long, com.fenvetra.ee.util.spi.AgentTimeUnit)
     */
    @Override
    public IAgentScheduledFuture schedule(final IAgentCallable command, long delay,
            AgentTimeUnit unit) {
        // The callable is not wrapped in SafeRunnable, so it is neither measured nor logged, and
        // any exception from command.call() leaves call() to the executor.
        ADFutureTask future = (ADFutureTask) scheduledExecutorService.schedule(new Callable() {
            public Object call() throws Exception {
                return command.call();
            }
        }, delay, getTimeUnit(unit));
        return new AgentScheduledFutureImpl(future);
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.util.spi.IAgentScheduledExecutorService#shutdownNow()
     */
    @Override
    public void shutdownNow() {
        scheduledExecutorService.shutdownNow();
    }

    /* (non-Javadoc)
     * @see com.fenvetra.ee.util.spi.IAgentScheduledExecutorService#shutdown()
     */
    @Override
    public void shutdown() {
        scheduledExecutorService.shutdown();
    }

    public boolean awaitTermination(long delay, AgentTimeUnit unit)
            throws InterruptedException {
        return scheduledExecutorService.awaitTermination(delay, getTimeUnit(unit));
    }

    /**
     * Any other unit throws IllegalArgumentException naming the constant, and a null unit fails in
     * the switch. Callers convert the unit before scheduling, so with a bad unit nothing is
     * scheduled.
     */
    private TimeUnit getTimeUnit(AgentTimeUnit unit) {
        switch (unit) {
        case SECONDS:
            return TimeUnit.SECONDS;
        case MILLISECONDS:
            return TimeUnit.MILLISECONDS;
        default:
            throw new IllegalArgumentException(unit.name());
        }
    }
    
    /**
     * Returns an IAgentRunnableMeasurer for this executor, 
     * or <code>null</code> if no measurements should be collected.
     * 
     * @return An IAgentRunnableMeasurer for this executor, 
     * or <code>null</code> if no measurements should be collected.
     */
    protected abstract IAgentRunnableMeasurer getMeasurer();

    /**
     * An inner class, so each run can call the enclosing executor's getMeasurer.
     */
    private class SafeRunnable implements IAgentRunnable {
        ILogger logger; 
        IAgentRunnable delegate;

        private SafeRunnable(ILogger logger, IAgentRunnable delegate){
            this.logger = logger;
            this.delegate = delegate;

        }

        public void run() {
            long startTime = 0;
            long cpuStartTime = 0;
            // The measurer is fetched on every run, so a provider set after scheduling applies
            // from the next run.
            IAgentRunnableMeasurer measurer = getMeasurer();
            
            // Start times are read only when the measurer has started measuring this delegate;
            // otherwise both stay zero.
            if (measurer != null && measurer.isMeasurementStarted(delegate)){
            	startTime = measurer.getStartTimeInNanos();
            	cpuStartTime = measurer.getStartCPUTimeInNanos();
            }

            try {
                delegate.run();
            } catch (Throwable e){
                if(null != logger){
                    // The logger call is itself guarded, so a failing logger cannot throw out of
                    // the wrapper.
                    try {
                        logger.error("Error executing task - ", e);
                    } catch(Throwable t){
                        // We can't let exceptions escape from our wrapper.!
                    }
                }
            } finally {
            	// Zero marks an unmeasured run, so a measurer that reports a start time of 0 also
            	// gets no completion callback.
            	if(startTime > 0){	// startTime stays zero if the measurer did not sample this runnable
            		measurer.onAgentRunnableComplete(startTime, cpuStartTime, delegate);
            	}
            }
        }
    }

}
