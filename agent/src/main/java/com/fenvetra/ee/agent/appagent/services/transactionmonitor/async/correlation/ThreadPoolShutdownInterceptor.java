/*
 * Reacts to thread pool shutdown calls. When the call returns, each pending task in the returned
 * list is handed to the base class's cancelAsyncJob so that it is no longer correlated. Nothing
 * happens at method begin. The flags ask for onMethodEnd with the return value, and for no
 * parameters at begin.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Intercepts thread pool shutdown calls and unregisters from correlation all pending tasks
 * returned by them.
 */
@Singleton
public class ThreadPoolShutdownInterceptor extends AAsyncTaskCancellationInterceptor {
	private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.segment.ThreadPoolShutdownInterceptor");


	private static final String NAME = "com.fenvetra.ThreadPoolShutdownInterceptor";
	private static final String DESC = "async.handoff.ThreadPoolShutdownTracker";
	private static final int ID = FastInterceptorClassRegistry.Id.ThreadPoolShutdownInterceptor.ordinal();

	@Inject
	public ThreadPoolShutdownInterceptor(SegmentManager segmentManager) {
		super(segmentManager);
	}

	/**
	 * The null state is returned because the end handler needs nothing from the begin call.
	 */
	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
			int transformationId) {

		// No start needed, we handle in the onMethodEnd method
		return null;
	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
			Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
		// Deactivate all fulcrums that are returned by the pool
		Object objects = getIdentifyingObject(invokedObject, paramValues, returnValue);
		// Only a List return value is handled; null or any other type logs its class and cancels
		// nothing.
		if (objects instanceof List) {
			List fulcrums = (List)objects;
			for (Object fulcrum : fulcrums) {
				// Elements are passed through exactly as the pool returned them, nulls included.
				cancelAsyncJob(fulcrum);
			}
		}
		else {
			logger.warn("Unexpected value intercepted: " + ((objects == null) ? "NULL" : objects.getClass().getName()));
		}
	}

	@Override
	protected Object getIdentifyingObject(Object invokedObject, Object[] paramValues, Object returnValue) {
		// The shutdown result itself identifies the tasks; the invoked object and the parameters
		// are ignored.
		return returnValue;
	}

	public boolean shouldPassParamsToOnMethodBegin() {
		return false;
	}


	@Override
	public boolean shouldCallOnMethodEnd() {
		return true;
	}


	public boolean shouldPassReturnValueToOnMethodEnd() {
		// Required, otherwise onMethodEndTracked would not receive the list of pending tasks.
		return true;
	}


	public int getInterceptorId() {
		return ID;
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.commonservices.instrumentation.interceptors.InstrumentationInterceptor#getName()
	 */
	@Override
	public String getName() {
		return NAME;
	}


	public String getDescription() {
		return DESC;
	}

}
