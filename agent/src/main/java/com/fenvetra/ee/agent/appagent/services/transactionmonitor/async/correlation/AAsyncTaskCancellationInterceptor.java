package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ISegmentManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Base class for interceptors that cancel an announced future task.
 */
public abstract class AAsyncTaskCancellationInterceptor extends AFastTrackedMethodInterceptor {

	private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.segment.AAsyncTaskCancellationInterceptor");
	
	private final ISegmentManager segmentManager;
	
	protected AAsyncTaskCancellationInterceptor(ISegmentManager segmentManager) {
		this.segmentManager = segmentManager;
	}

	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		// Identify the future task, or exit if unavailable
		Object fulcrum = getIdentifyingObject(invokedObject, paramValues, null);
		// Cancel the future task
		cancelAsyncJob(fulcrum);
		return null;
	}

	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
		// Nothing
	}

	/**
	 * Cancels the future task tracked for the identifying object, if there is one.
	 * 
	 * @param identifyingObject the future task object, may be null
	 */
	protected final void cancelAsyncJob(Object identifyingObject) {	
		// A null identifying object is silently ignored, so subclasses may return null when no
		// task can be found.
		if (identifyingObject != null) {
		    segmentManager.cancelFutureTask(identifyingObject);
		}
	}

	/**
	 * Returns the future task object used by the segment manager implementation to track the future task.
	 * 
	 * @return the identifying object
	 */
	protected abstract Object getIdentifyingObject(Object invokedObject, Object[] paramValues, Object returnValue);
	
	public int getPriority() {
		// Fixed ordering priority for this interceptor among those applied to the same method.
		return 10050;
	}

    @Override
    public boolean shouldCallOnMethodEnd() {
        // All work happens at method begin, so the end hook is skipped.
        return false;
    }
	
}
