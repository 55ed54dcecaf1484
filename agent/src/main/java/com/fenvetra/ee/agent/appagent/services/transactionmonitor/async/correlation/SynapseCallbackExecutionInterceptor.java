package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Async execution interceptor for Synapse callbacks.
 * 
 * The identifying object is not the first parameter of the intercepted method but the 3rd one
 * (the message context), so it is resolved here instead of relying on the first parameter.
 * Falls back to the invoked object when the 3rd parameter is not available.
 */
public class SynapseCallbackExecutionInterceptor extends AsyncHandOffExecutionInterceptor {
	private static final String NAME = "com.fenvetra.SynapseCallbackExecutionInterceptor";
	private static final String DESC = "async.handoff.SynapseCallbackExecutionInterceptor";
	private static final int ID = FastInterceptorClassRegistry.Id.SynapseCallbackExecutionInterceptor.ordinal();

	private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.synapse.SynapseCallbackExecutionInterceptor");
	

	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentInterceptor#shouldPassParamsToOnMethodBegin()
	 */
	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		// Need to pass the parameters so we can resolve the identifying object
		return true;
	}

	
	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentInterceptor#getIdentifyingObject(java.lang.Object, java.lang.Object[])
	 */
	@Override
	public Object getIdentifyingObject(Object invokedObject, Object[] paramValues) {
		// Needs at least three parameters; a shorter array, a null array or a null third argument
		// all fall back to the invoked object.
		if (paramValues == null || paramValues.length <= 2 || paramValues[2] == null) {
			logger.debug("Third parameter not available, using invoked object to identify task");
			return invokedObject;
		}

		// The guard avoids building the message string and computing hashCode when debug is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Using message context with hash code " + paramValues[2].hashCode() + " as identifying object");
		}

		// The message context, not the callback, is the key, so this must return the same object
		// the identification interceptor stored.
		return paramValues[2];
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentInterceptor#getInterceptorId()
	 */
	@Override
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

	
	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.commonservices.instrumentation.interceptors.InstrumentationInterceptor#getDescription()
	 */
	@Override
	public String getDescription() {
		return DESC;
	}
}
