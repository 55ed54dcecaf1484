/*
 * Periodically asks the JVM's ThreadMXBean for deadlocked threads and, when it finds any, writes
 * one ERROR-severity deadlock event. The event's detail map pairs each thread's name with its
 * summary. The constructor schedules the instance itself as a fixed-delay task at the 300-second
 * default, and schedule can later move it to a new interval by cancelling the old future first.
 * Each run does nothing unless the agent is registered and enabled. Any throwable raised during
 * detection is logged and not rethrown out of run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.thread;

import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.thread.spi.IDeadlockDetector;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.util.dtobootimpl.EventMessageBoot;
import com.fenvetra.ee.util.dtobootimpl.EventTypeBoot;
import com.fenvetra.ee.util.dtobootimpl.NotificationSeverityBoot;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.thread.DeadlockSummary;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Detects deadlocks and reports the event.
 */
public class DeadlockDetector implements IAgentRunnable, IDeadlockDetector {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.DeadlockDetector");
	/*
	 * Used to detect deadlocks in the threads
	 */
	protected ThreadMXBean threadMXBean;

	protected IEventGenerationService eventService;

	/**
	 * The agent's configuration.
	 */
	protected IConfigurationChannel configChannel;

	protected IAgentScheduledExecutorService scheduler;

	private IAgentScheduledFuture deadlockDetectFuture;

	/** Deadlock detection interval in seconds*/
	protected int deadlockDetectionIntervalInSeconds = 300;
	
	public DeadlockDetector(IEventGenerationService eventService, IConfigurationChannel configChannel, IAgentScheduledExecutorService scheduler) {
		this.eventService = eventService;
		this.configChannel = configChannel;
		this.scheduler = scheduler;
		this.threadMXBean =  ManagementFactory.getThreadMXBean();
		// At this point deadlockDetectFuture is still null, so schedule passes its early-return
		// check and the first task is always created, even though the interval equals the current
		// value.
		schedule(this.deadlockDetectionIntervalInSeconds);
	}


	public void schedule(int newDeadlockDetectionIntervalInSeconds) {
		// The early return happens only when the interval is unchanged and a task already exists.
		// For example, calling schedule(300) after construction does nothing, while schedule(60)
		// replaces the task.
		if (newDeadlockDetectionIntervalInSeconds == deadlockDetectionIntervalInSeconds && deadlockDetectFuture != null) {
			return;
		}
		deadlockDetectionIntervalInSeconds = newDeadlockDetectionIntervalInSeconds;
		if (deadlockDetectFuture != null) {
			// Passing false lets a check that is already running finish instead of being
			// interrupted before the replacement task is scheduled.
			deadlockDetectFuture.cancel(false/*mayInterruptIfRunning*/);
		}
		// The initial delay equals the interval, so the first check happens one full interval
		// after scheduling, e.g. 300 seconds after construction, and then that long after each run
		// ends.
		deadlockDetectFuture = scheduler.scheduleWithFixedDelay(this, deadlockDetectionIntervalInSeconds, deadlockDetectionIntervalInSeconds, 
				AgentTimeUnit.SECONDS);
		logger.info("Deadlock Detector is scheduled to run every [" + deadlockDetectionIntervalInSeconds + "] seconds.");
	}
	
	
	public void run() {
		// The check is made on every run rather than at scheduling time, so enabling or disabling
		// the agent takes effect without rescheduling.
		if (!configChannel.isRegisteredAndAgentEnabled()) {
			return;
		}
		try {
			findDeadlocks();
		} catch (Throwable e) {
			logger.warn("Error finding deadlocks", e);
		}
	}

	private void findDeadlocks() {
		if(logger.isDebugEnabled()) {
			logger.debug("Checking for deadlocks");
		}
		// ThreadMXBean.findDeadlockedThreads returns null when no thread is deadlocked, and both
		// null and empty mean there is nothing to report.
		long[] threadIDs = findDeadlockedThreads();
		if (threadIDs == null || threadIDs.length == 0) {
			return;
		}
		
		// The IDs are boxed into a set because ThreadUtil.findAllByID takes a set, and it returns
		// a map keyed by the same IDs.
		Set<Long> threadSet = new HashSet<Long>();
		for(long id : threadIDs)
		{
			threadSet.add(Long.valueOf(id));
		}
		logger.info("Found deadlock in the JVM, reporting details");
		Map<String, String> deadlockedThreadDetails = new HashMap<String, String>();
		Map<Long, Thread> allThreads = ThreadUtil.findAllByID(threadSet);
		for (long threadID : threadIDs) {
			// An ID with no matching Thread is logged and left out of the event, so the event can
			// list fewer threads than the MXBean reported.
			if (allThreads.get(threadID) == null) {
				logger.warn("Could not find thread " + threadID);
				continue;
			}
			
			DeadlockSummary deadlockSummary = ThreadUtil.getDeadlockSummaryForThread(threadID,allThreads.get(threadID), threadMXBean);
			// Details are keyed by thread name, so two deadlocked threads sharing a name keep only
			// the later summary.
			deadlockedThreadDetails.put(deadlockSummary.getName(), deadlockSummary.getSummary());
		}
		// Event details map
		JavaAgentBootExtension.getInstance().getBootServiceProvider().writeAgentEventData(System.currentTimeMillis(), NotificationSeverityBoot.ERROR, EventTypeBoot.DEADLOCK, deadlockedThreadDetails,
				EventMessageBoot.DEADLOCK);
	}

	/**
	 * Thin wrapper over the MXBean call that supplies the IDs used by findDeadlocks.
	 */
	private long[] findDeadlockedThreads() {
		return threadMXBean.findDeadlockedThreads();
	}
}
