/*
 * Cancellation interceptor for the callee side of an async task. It returns the invoked object
 * itself as the identifying object, unchanged and unfiltered, and does not request parameters for
 * method begin. Only a SegmentManager is injected, and it goes straight to the superclass; name,
 * description and id are constants.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import dagger.CustomImpl;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@CustomImpl
public class AsyncTaskCalleeCancellationInterceptor extends AAsyncTaskCancellationInterceptor{
	private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.segment.AsyncTaskCalleeCancellationInterceptor");
	
	@Inject
	public AsyncTaskCalleeCancellationInterceptor(SegmentManager segmentManager) {
		super(segmentManager);
	}

	@Override
	protected Object getIdentifyingObject(Object invokedObject, Object[] params,  Object returnValue) {
		// Unlike the announcement interceptor, there is no thread filtering or assistant call
		// here, and a null invoked object comes back as null.
		return invokedObject;
	}

	public boolean shouldPassParamsToOnMethodBegin() {
		return false;
	}
	
	private static final String NAME = "com.fenvetra.AsyncTaskCalleeCancellationInterceptor";
	private static final String DESC = "async.handoff.AsyncTaskCancellationTracker";
	/**
	 * Ordinal-based, so the value shifts if the registry's Id enum is reordered.
	 */
	private static final int ID = FastInterceptorClassRegistry.Id.AsyncTaskCalleeCancellationInterceptor.ordinal();
	
	public int getInterceptorId() {
		return ID;
	}
	
	@Override
	public String getName() {
		return NAME;
	}
	
	public String getDescription() {
		return DESC;
	}
}
