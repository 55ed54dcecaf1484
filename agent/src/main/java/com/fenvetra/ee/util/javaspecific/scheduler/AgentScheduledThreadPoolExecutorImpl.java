/*
 * A concrete scheduler over ADScheduledThreadPoolExecutor. It passes logger changes on to the
 * executor, keeps a SchedulerMonitor while a logger is set, and gets its measurer from a provider
 * that can be set at any time.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

/**
* The implementation of AgentScheduledThreadPoolExecutor.
*/
class AgentScheduledThreadPoolExecutorImpl extends AgentScheduledExecutorServiceImpl implements
       IAgentScheduledThreadPoolExecutor{

    /**
     * The same object that the superclass holds as scheduledExecutorService.
     */
    private ADScheduledThreadPoolExecutor executor;
   private SchedulerMonitor monitor;
   /**
    * Volatile, so a provider set on one thread is seen by pool threads when they call getMeasurer.
    */
   private volatile IAgentSchedulerMeasurerProvider agentSchedulerMeasurerProvider;
   

   /**
    * No monitor is made here, and setLogger acts only on a change, so calling setLogger with the
    * constructor's logger still creates none.
    */
   AgentScheduledThreadPoolExecutorImpl(ADScheduledThreadPoolExecutor executor, ILogger logger) {
       super(executor, logger);
       this.executor = executor;
       this.executor.setLogger(logger);
   }
   
   public boolean remove(IAgentRunnable task){
       return executor.remove(task);
   }

   /**
    * Compares by identity. A new non-null logger creates a monitor only if none exists, and null
    * stops and drops it.
    */
   public synchronized void setLogger(ILogger logger) {
       if (this.logger != logger) {
           this.logger = logger;
           if (this.logger !=  null) {
               if (this.monitor == null) {
                   this.monitor = new SchedulerMonitor(this, logger);
               }
           } else {
               if (this.monitor != null) {
                   this.monitor.stopMonitoring();
                   this.monitor = null;
               }
           }
           if (this.executor != null) {
               this.executor.setLogger(logger);
           }
       }
   }
   
   public void look() {
       if (this.logger != null) {
           try {
               // The field's declared type makes this test a null check.
               if (this.scheduledExecutorService instanceof ADScheduledThreadPoolExecutor) {
                   ADScheduledThreadPoolExecutor theExecutor = this.scheduledExecutorService;
                   logger.info(String.format("Looking at %s", this.toString()));
                   theExecutor.log(logger);
               }
           } catch (Throwable t) {
               // Any failure while dumping the executor's state is logged, not thrown.
               logger.error(t.toString(), t);
           }
       }
   }
   
   public ADScheduledThreadPoolExecutor getExecutor() {
       return this.executor;
   }
   
   public void setLimit(int limit) {
       if (executor != null) {
           executor.setQueueLimit(limit);
       }
   }
   
   public void setGuardAgainstNanoTimeInconsistencies() {
	   if (executor != null) {
		   executor.setGuardAgainstNanoTimeInconsistencies();
	   }
   }

	@Override
	public void setAgentSchedulerMeasurerProvider(
			IAgentSchedulerMeasurerProvider agentSchedulerMeasurerProvider) {
		this.agentSchedulerMeasurerProvider = agentSchedulerMeasurerProvider;
	}

	@Override
	protected IAgentRunnableMeasurer getMeasurer() {
		if (agentSchedulerMeasurerProvider != null){
			return agentSchedulerMeasurerProvider.getAgentRunnableMeasurer();
		} else {
			return null;
		}
	}

}
