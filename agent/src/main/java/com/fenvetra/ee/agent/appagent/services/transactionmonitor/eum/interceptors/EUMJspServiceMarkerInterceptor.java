/*
 * An interceptor that does nothing at begin or at end. Per its own description it marks the JSP's
 * service method for manual instrumentation, and it is identified by the EUMJspServiceMarker
 * registry id. Begin returns null, and end is never requested.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Marker for manual instrumentation of the JSP's service method.
 */
public class EUMJspServiceMarkerInterceptor extends AFastTrackedMethodInterceptor {
	private static final String FILTER_LOGGER_NAME = "com.fenvetra.eum.EUMJspService";
	private static final IADLogger logger = ADLoggerFactory.getLogger(FILTER_LOGGER_NAME); 


	 @Override
	 public Object onMethodBeginTracked(Object invokedObject,
	                                String className, String methodName, Object[] paramValues, int transformationId) {
	     // Null state is enough, since no end work depends on it.
	     return null;
	 }

	 @Override
	 public void onMethodEndTracked(Object state,
	                                 Object invokedObject,
	                                 String className,
	                                 String methodName,
	                                 Object[] paramValues,
	                                 Throwable thrownException, Object returnValue, int transformationId){
	 }

	@Override
	public int getInterceptorId() {
		return FastInterceptorClassRegistry.Id.EUMJspServiceMarker.ordinal();
	}

	@Override
	public String getName() {
		return "com.fenvetra.JspParser";
	}

	@Override
	public String getDescription() {
		return "data.eum.JspMarker";
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		// End is switched off, so the empty onMethodEndTracked is never called.
		return false;
	}

}
