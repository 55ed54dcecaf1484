/*
 * Collects classes whose instrumentation is deferred and retransforms them in batches on the agent
 * scheduler. scheduleForRetransform() adds requests to a shared set under a BCILock and, if no run
 * is pending, schedules run() five seconds later. run() takes the whole set and passes it to the
 * boot-class ADeferredClassRetransformer outside the lock. It then requeues failed requests that
 * are still below the attempt limit, and schedules itself again when anything is waiting.
 * classesToRetransform and currentlyScheduled are read and written only while the lock is held.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.asm;

import com.fenvetra.ee.agent.appagent.services.bciengine.ADeferredClassRetransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCILock;
import com.fenvetra.ee.agent.appagent.services.bciengine.ClassToRetransform;
import com.fenvetra.ee.agent.appagent.services.bciengine.IDeferredClassBCIHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.TimeoutWaitingForLockException;
import com.fenvetra.ee.agent.appagent.services.bciengine.log.BCTLoggerUtil;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryLimitCheck;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scheduled task that retransforms classes queued for deferred BCI,
 * retrying failed classes a limited number of times.
 */
public class DeferredClassBCIHandler implements IAgentRunnable, IDeferredClassBCIHandler
{
	/**
	 * Once this many requests are pending, further requests are refused and
	 * scheduleForRetransform() returns false.
	 */
	private static final int MAX_QUEUE_SIZE = 500;
	private static final int MAX_ATTEMPTS_PER_CLASS = 5;

	private final IAgentScheduledExecutorService scheduler;
	
	private final BCILock lock = new BCILock("DeferredBootBCIHandler"); 
	private Set<ClassToRetransform> classesToRetransform;
	/**
	 * Set from scheduling until run() clears it, so repeated requests do not schedule extra runs.
	 */
	private boolean currentlyScheduled;
	private static final long scheduleDelay = 5; // in seconds

	// We will be using the ADeferredClassRetransformer to handle all deferred class
	// retransformations
	private final ADeferredClassRetransformer retransformer;

	public DeferredClassBCIHandler(
			Instrumentation instrumentation,
			IBCIEngineService bciEngine,
			IMemoryLimitCheck memoryLimitCheck,
			IAgentScheduledThreadPoolExecutor agentScheduler)
	{
		this.scheduler = agentScheduler;
		retransformer = ADeferredClassRetransformer.getBootClassTransformer(instrumentation, bciEngine, memoryLimitCheck);
		// the instance is not kept
		new ClassToRetransform();
	}

	/**
	 * Returns true when the request was queued. Returns false when the queue already holds
	 * MAX_QUEUE_SIZE entries or the lock wait timed out.
	 */
	public boolean scheduleForRetransform(String className, byte[] classBytes, ClassLoader classLoader) 
	{
		boolean bReturn = false;
		try
		{
			lock.synchronize();
			try
			{
				// The set is null after each run() takes it, so it is recreated on demand.
				if ( classesToRetransform == null )
				{
					classesToRetransform = getRetransformSet();
				}

				if ( classesToRetransform.size() < MAX_QUEUE_SIZE )
				{
					// Do not keep the class bytes unless the retransformer needs them
					if ( !retransformer.areClassBytesRequired() )
					{
						classBytes = null;
					}

					classesToRetransform.add(new ClassToRetransform(className, classBytes, classLoader));

					if ( !currentlyScheduled )
					{
						scheduleRetransformTask();
					}

					bReturn = true;
				}

				return bReturn;
			}
			finally
			{
				lock.unsynchronize();
			}
		}
		catch ( TimeoutWaitingForLockException e )
		{
			BCTLoggerUtil.printStackTrace(e);
		}

		return bReturn;
	}

	private void scheduleRetransformTask() throws TimeoutWaitingForLockException
	{
		lock.synchronize();
		try
		{
			if ( !currentlyScheduled )
			{
				scheduler.schedule(DeferredClassBCIHandler.this, scheduleDelay, AgentTimeUnit.SECONDS);
				currentlyScheduled = true;
			}
		}
		finally
		{
			lock.unsynchronize();
		}
	}

	@Override
	public void run() 
	{
		try
		{
			lock.lock();
			Set<ClassToRetransform> setToProcess;
			try
			{
				// Swapping the set out under the lock lets new requests queue into a fresh set
				// while this batch is retransformed without the lock held.
				setToProcess = classesToRetransform;
				classesToRetransform = null;
			}
			finally
			{
				lock.unlock();
			}

			List<ClassToRetransform> retransformFailClasses = new ArrayList<ClassToRetransform>();

			if ( setToProcess != null )
			{
				Collection<ClassToRetransform> failed = this.retransformClass(setToProcess);
				if ( failed != null )
				{
					retransformFailClasses.addAll(failed);
				}
			}

			for ( ClassToRetransform nextFailedRequest : retransformFailClasses )
			{
				// The log wording and the requeue step below both compare the request's attempt
				// count with MAX_ATTEMPTS_PER_CLASS.
				BCTLoggerUtil.printlnWithPrefix(
						" Deferred BCI processing could not be performed on class " +
								nextFailedRequest.getClassName() +
								(nextFailedRequest.incrementNumberOfRetransformAttempts() < MAX_ATTEMPTS_PER_CLASS ?
										" - will try again next cycle" : " maximum number of attempts has been reached"),
						ADLevel.WARN);
			}

			lock.lock();
			try
			{
				// Cleared before rescheduling so that scheduleRetransformTask() actually submits a
				// new run.
				currentlyScheduled = false;

				if ( retransformFailClasses.size() > 0 )
				{
					if ( classesToRetransform == null )
					{
						classesToRetransform = getRetransformSet();
					}

					for(ClassToRetransform nextFailedRequest: retransformFailClasses)
					{
						// Requests that have reached the limit are dropped here and are not
						// retried.
						if ( nextFailedRequest.getNumberOfRetransformAttempts() < MAX_ATTEMPTS_PER_CLASS )
						{
							classesToRetransform.add(nextFailedRequest);
						}
					}
				}

				// Covers both requeued failures and requests that arrived while the batch was
				// being processed.
				if ( classesToRetransform != null && classesToRetransform.size() > 0 )
				{
					scheduleRetransformTask();
				}
			}
			finally
			{
				lock.unlock();
			}
		}
		catch ( TimeoutWaitingForLockException e )
		{
			BCTLoggerUtil.printStackTrace(e);
		}
	}

	private Collection<ClassToRetransform> retransformClass(Collection<ClassToRetransform> clazz)
	{
		return retransformer.transformDeferredClasses(clazz);
	}

	private static Set<ClassToRetransform> getRetransformSet()
	{
		return new HashSet<ClassToRetransform>();
	}
}
