/*
 * Identifies Synapse async callback tasks so that a hand-off can be matched with its later
 * execution. The identifying object is the outgoing message context, obtained by calling
 * getSynapseOutMsgCtx reflectively on the second argument. When that is not possible, the invoked
 * object is used instead. Arguments are requested at method begin so this lookup can run, and
 * tracking is asked to continue across exit calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class SynapseCallbackIdentificationInterceptor extends AsyncHandOffIdentificationInterceptor {
	private static final String NAME = "com.fenvetra.SynapseCallbackIdentificationInterceptor";
	private static final String DESC = "async.handoff.SynapseCallbackIdentificationInterceptor";
	private static final int ID = FastInterceptorClassRegistry.Id.SynapseCallbackIdentificationInterceptor.ordinal();

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.synapse.SynapseCallbackIdentificationInterceptor");

	
	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentInterceptor#shouldPassParamsToOnMethodBegin()
	 */
	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		// The argument array must be passed for getIdentifyingObject to reach the callback at
		// index 1.
		return true;
	}

	
	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment.SegmentInterceptor#getIdentifyingObject(java.lang.Object, java.lang.Object[])
	 */
	@Override
	public Object getIdentifyingObject(Object invokedObject, Object[] paramValues) {
		// At least two arguments are needed; with only one, control goes straight to the fallback
		// below.
		if (paramValues != null && paramValues.length > 1) {
			Object asyncCallback = paramValues[1];
			if (asyncCallback != null) {
				try {
					// Get the synapseOutMsgCtx from the AsyncCallback object
					Object synapseOutMsgCtx = ReflectionUtility.invokeMethod(asyncCallback, "getSynapseOutMsgCtx");
					if (synapseOutMsgCtx != null) {
						if (logger.isDebugEnabled()) {
							logger.debug("Using message context with hash code " + synapseOutMsgCtx.hashCode() + " as identifying object");
						}

						// Returning the message context rather than the callback lets tasks that
						// share one context be identified as the same task.
						return synapseOutMsgCtx;
					}
				}
				catch (ReflectionException re) {
					// A warning is logged only when isCached() is false; either way, execution
					// falls through to the fallback.
					if (!re.isCached()) { logger.warn("Failed to get synapseOutMsgCtx from AsyncCallback instance", re); }
				}
			}
		}

		// Reached when the arguments are null or too short, the callback or context is null, or
		// reflection failed.
		logger.debug("synapseOutMsgCtx field not available, using invoked object to identify task");
		return invokedObject;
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

	
	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncHandOffIdentificationInterceptor#shouldTrackAcrossExitCalls()
	 */
	@Override
	protected boolean shouldTrackAcrossExitCalls() {
		// Keeps the hand-off tracked even when exit calls happen between identification and
		// execution.
		return true;
	}
}
