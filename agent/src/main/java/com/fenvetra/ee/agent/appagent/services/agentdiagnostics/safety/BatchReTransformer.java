/*
 * Collects classes that need re-transformation and hands them in batches to a repeating task on
 * the agent's global scheduler. Both queue methods write into one shared map from class name to
 * transformation ids, then start the task under this object's lock unless it is already scheduled.
 * The task is built with that same map and this object, so classes queued later are still seen by
 * later runs. reTransformClassNames sends the keys of a given map to the BCI engine, and
 * alertTargetClassTransformed drops a class once it is done. A hot disable cancels the task and
 * empties the map.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.bciengine.notification.ClassTransformationCallback;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

class BatchReTransformer implements IBTDataLifecycleListener {
	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.errorsafety.BatchReTransformer");

	/**
	 * Used as both the initial delay and the delay between runs, so the first batch runs 10
	 * seconds after the first queue call and then every 10 seconds after each run ends.
	 */
	private static final int SECONDS_TO_BATCH_RE_TRANSFORMS = 10;

	/**
	 * Integer.MAX_VALUE in a set marks a class that was queued by name only, with no real
	 * transformation id.
	 */
	private ADConcurrentHashMap<String, ADConcurrentSet<Integer>> classToReTransformVsTransformationIdSet = new ADConcurrentHashMap<String, ADConcurrentSet<Integer>>();

	private volatile boolean taskScheduled = false;
	/**
	 * Null until the first queue call, and replaced each time startReTransformTimer runs.
	 */
	private IAgentScheduledFuture batchReTransformFuture;

	private ErrorEventSender eventSender = new ErrorEventSender();

    IAgentScheduledFuture getBatchReTransformFuture() {
		return batchReTransformFuture;
	}

	public ADConcurrentHashMap<String, ADConcurrentSet<Integer>> getClassToReTransformVsTransformationIdSet() {
		return classToReTransformVsTransformationIdSet;
	}

	void queueForReTransform(String className, String methodName,
			String methodDescriptor, int transformationId) {
		if (className == null) {
			return;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Adding [" + className +"] for re-transform");
		}
		
		ADConcurrentSet<Integer> transformationIds = classToReTransformVsTransformationIdSet
				.get(className);

		if (transformationIds == null) {
			ADConcurrentSet<Integer> toInsert = new ADConcurrentSet<Integer>();
			// If another thread inserted a set between get and putIfAbsent, putIfAbsent returns
			// that set and it is used instead, so no id is lost to the race.
			transformationIds = classToReTransformVsTransformationIdSet
					.putIfAbsent(className, toInsert);

			if (transformationIds == null) {
				transformationIds = toInsert;
			}
		}

		// The error event goes out only the first time an id is seen for a class. A repeat still
		// reaches the scheduling check below.
		if (transformationIds.add(transformationId)) {
			if(logger.isDebugEnabled()){
				logger.debug("Queueing for re-transform [className,transformationId]=["
						+ className + "," + transformationId + "]");
			}
			
			eventSender.sendErrorEvent(className, methodName, methodDescriptor);
		}

		// The check and the set happen under one lock, so two threads queueing at once start only
		// one task.
		synchronized (this) {
			if (!taskScheduled) {
				startReTransformTimer();
				taskScheduled = true;
			}
		}
	}

	void queueForReTransform(String... classNames) {
		if (classNames == null || classNames.length == 0) {
			return;
		}

		if(logger.isDebugEnabled()){
			logger.debug("Adding [" + ArrayUtils.arrayFriendlyToString(classNames) + "] for re-transform");
		}
		
		for (String className : classNames) {
			// A class already in the map is skipped entirely, so its existing ids are kept and no
			// marker is added.
			if (className == null
					|| classToReTransformVsTransformationIdSet
							.containsKey(className)) {
				continue;
			}

			ADConcurrentSet<Integer> toAdd = new ADConcurrentSet<Integer>();
			ADConcurrentSet<Integer> transformationIdSet = classToReTransformVsTransformationIdSet
					.putIfAbsent(className, toAdd);

			if (transformationIdSet == null) {
				transformationIdSet = toAdd;
			}

			if (transformationIdSet.add(Integer.MAX_VALUE)) {
				logger.info("Queued " + className + " for re-transformation");
			}
		}

		synchronized (this) {
			if (!taskScheduled) {
				startReTransformTimer();
				taskScheduled = true;
			}
		}
	}

	/**
	 * Each call creates a new task and overwrites the stored future, so it must only run while
	 * taskScheduled is false.
	 */
	private void startReTransformTimer() {
		BatchReTransformTask reTransformTask = new BatchReTransformTask(
				classToReTransformVsTransformationIdSet, this);

		logger.info("Starting batch re-transformation in "
				+ SECONDS_TO_BATCH_RE_TRANSFORMS + " seconds");
		batchReTransformFuture = getScheduler().scheduleWithFixedDelay(reTransformTask,
				SECONDS_TO_BATCH_RE_TRANSFORMS,
				SECONDS_TO_BATCH_RE_TRANSFORMS, AgentTimeUnit.SECONDS);
	}

	protected IAgentScheduledExecutorService getScheduler() {
		return AgentSchedulerManager.getAgentGlobalScheduler();
	}

	/**
	 * Shares the lock on this with scheduling and cancelling. Only the keys present when the array
	 * is built are sent. Keys added afterwards wait for the next call.
	 */
	synchronized protected void reTransformClassNames(
			ADConcurrentHashMap<String, ADConcurrentSet<Integer>> toProcess)
			throws UnableToRetransformException {
        ClassTransformationCallback callback = new ErrorSafetyReTransformCallback(
                toProcess, this);
        String[] classNames = toProcess.keySet().toArray(
                new String[toProcess.size()]);
        TransactionMonitoringService.getTransactionMonitor().getBciEngine()
                .retransformClassNames(callback, classNames);
    }

    synchronized public void cancelReTransformTask() {
        if (batchReTransformFuture != null) {
            // Passing false lets a run that is already in progress finish. Resetting the flag lets
            // the next queue call schedule a fresh task.
            batchReTransformFuture.cancel(false);
        }
        taskScheduled = false;
    }

    public void alertTargetClassTransformed(String className) {
        // This removes every id queued for the class, so queueing the same id again later sends a
        // new event.
        classToReTransformVsTransformationIdSet.remove(className);
    }

    /**
     * @see IBTDataLifecycleListener
     * {@inheritDoc}
     */
    @Override
    public void onTransactionMonitorHotDisable() {
        cancelReTransformTask();
        if (classToReTransformVsTransformationIdSet != null) {
            classToReTransformVsTransformationIdSet.clear();
        }
    }

    /**
     * @see IBTDataLifecycleListener
     * {@inheritDoc}
     */
    @Override
    public void onTransactionMonitorHotEnable() {
        // Do nothing
    }

}
