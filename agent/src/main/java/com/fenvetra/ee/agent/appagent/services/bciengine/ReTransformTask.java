/*
 * Queues classes, each paired with a callback, for re-transformation and hands them to the
 * transformer each time runOnce runs. There are two lock-free queues. The batch queue gives up at
 * most reTransformBatchSize entries per run, which are passed as one array. The individual queue
 * is then drained one class per call, so a failure on one class only skips that class. The batch
 * size comes from the engine in prepareOnce, and runOnce turns the exceptions thrown into log
 * entries or into turning the transformer off.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.notification.ClassContainer;
import com.fenvetra.ee.agent.appagent.services.bciengine.notification.ClassTransformationCallback;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.tasks.BatchTask;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import dagger.Lazy;

import java.lang.instrument.UnmodifiableClassException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ReTransformTask extends BatchTask {
	public static final String RE_TRANSFORM_TASK_CLASS_NAME = "ReTransformTask";
	private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ReTransformTask");

	private AClassTransformation transformer;
	/**
	 * Stops the same UnableToRetransformException from being reported on every run; it is cleared
	 * once a run finishes without throwing.
	 */
	private boolean retransformationFailMessageIssued;
	private final Lazy<IBCIEngineService> bciEngineRef;
	private ConcurrentLinkedQueue<ClassContainer> toReTransform = new ConcurrentLinkedQueue();
	private final ConcurrentLinkedQueue<ClassContainer> toReTransformedIndividually = new ConcurrentLinkedQueue();
	/**
	 * Stays 1 until prepareOnce replaces it with the engine's value, so by default each run sends
	 * a single class in the batch.
	 */
	private volatile int reTransformBatchSize = 1;
	/**
	 * Counts transformBatch calls, including runs that find the batch queue empty.
	 */
	int iterations = 0;

	public ReTransformTask(IAgentScheduledThreadPoolExecutor scheduler, Lazy<IBCIEngineService> bciEngineRef, AClassTransformation transformer) {
		super(scheduler);
		this.bciEngineRef = bciEngineRef;
		this.transformer = transformer;
		this.taskName = RE_TRANSFORM_TASK_CLASS_NAME;
	}

	/**
	 * Every class gets its own container holding the same callback; duplicates are queued again,
	 * and an empty argument list adds nothing.
	 */
	public void addClassesToReTransform(ClassTransformationCallback callback, Class<?>... classes) throws UnableToRetransformException {
		logger.info("Adding [" + classes.length + "] classes for re-transformation ");
		for (Class clazz : classes) {
			this.toReTransform.add(new ClassContainer(clazz, callback));
		}
	}

	public void addClassesToReTransformIndividually(ClassTransformationCallback callback, Class<?>... classes) {
		logger.info("Adding [" + classes.length + "] classes for individual re-transformation ");
		for (Class clazz : classes) {
			this.toReTransformedIndividually.offer(new ClassContainer(clazz, callback));
		}
	}

	public IADLogger getLogger() {
		return logger;
	}

	protected void prepareOnce() {
		// The first get on the Lazy reference resolves the engine service; later calls reuse it.
		reTransformBatchSize = bciEngineRef.get().getRetransformBatchSize();
	}

	protected IBCIEngineService getBCIEngineService() {
		return bciEngineRef.get();
	}

	public boolean isDoneProcessing() {
		return toReTransform.isEmpty() && toReTransformedIndividually.isEmpty();
	}

	public void runOnce() {
		try {
			transformBatch();
			transformIndividually();
			// Clearing the flag here means the next retransform failure after a clean run is
			// reported again.
			retransformationFailMessageIssued = false;
		} catch (ClassNotFoundException e) {
			logger.error("Ignoring class load problems.", e);
		} catch (UnmodifiableClassException e) {
			logger.warn("Unmodifiable class error found. Disabling transformation for 1.5", e);
			// Turns the shared transformer off rather than only stopping this task.
			setInactive();
		} catch (UnableToRetransformException e) {
			// Only the first of several runs that fail in a row logs the error.
			if (!retransformationFailMessageIssued) {
				e.sendError(logger, this.getClass().getSimpleName() + ".runOnce()");
				retransformationFailMessageIssued = true;
			}
		} catch (Throwable th) {
			logger.error("Hit error during actualRetransform", th);
		}
	}

	private void transformBatch() throws ClassNotFoundException, UnmodifiableClassException, UnableToRetransformException {
		iterations++;
		if (toReTransform.isEmpty()) {
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Now transforming a batch - total list is of size [" + toReTransform.size() + "]");
		}

		List<ClassContainer> listToTransform = new ArrayList<>();
		// Peeking first means poll never returns null here. For example, with a batch size of 3
		// and 5 queued classes, 3 are taken and 2 wait for the next run.
		for (int batchCount = 0; toReTransform.peek() != null && batchCount < reTransformBatchSize; batchCount++) {
			listToTransform.add(toReTransform.poll());
		}

		// Any exception thrown here goes up to runOnce, and the polled classes are not put back on
		// the queue.
		actualReTransform(listToTransform.toArray(new ClassContainer[listToTransform.size()]));

		if (logger.isDebugEnabled()) {
			logger.debug("Batch done, now remaining list size [" + toReTransform.size() + "]");
		}
	}

	private void transformIndividually() throws UnableToRetransformException {
		ClassContainer classContainer;
		// Drains the whole queue in one run unless an UnableToRetransformException stops the loop.
		while ((classContainer = toReTransformedIndividually.poll()) != null) {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Transforming class \"%s\" individually", classContainer.getClazz().getName()));
				}
				actualReTransform(new ClassContainer[]{classContainer});
			} catch (UnableToRetransformException e) {
				// Rethrown so that runOnce reports it once; classes not yet polled stay queued for
				// a later run.
				throw e;
			} catch (Throwable t) {
				// Any other failure is logged, and the loop moves on to the next class.
				logger.error(String.format("Caught \"%s\" trying to retransform %s", t.toString(), classContainer.getClazz().getName()), t);
			}
		}
	}

	protected void actualReTransform(ClassContainer[] arrayToTransform) throws UnableToRetransformException {
		// The class-name list is built only when debug logging is on.
		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder("Classes in retransform batch: ");
			for (ClassContainer classContainer : arrayToTransform) {
				sb.append("[").append(classContainer.getClazz().getName()).append("]");
			}

			logger.debug(sb.toString());
		}

		transformer.actualRetransform(arrayToTransform);
	}

	public void setInactive() {
		transformer.setActive(false);
	}
}
