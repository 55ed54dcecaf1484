/*
 * At the start of the intercepted method, puts the end-user monitoring header and footer text into
 * a Groovy binding as two named properties. Only begin is used: no parameters, no end call and no
 * return value are requested. Inside a client request it reads the binding through the target's
 * getBinding getter and sets the generated header and footer. Outside one, or when there is no
 * binding, it only logs. Reflection failures are logged unless flagged as cached, and the method
 * always returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;

/**
 *
 * End user monitoring interception of grails attribute binding. Makes the JS available to EUM
 */
public class EUMGrailsAttributeBindInterceptor extends AFastTrackedMethodInterceptor{
	private static final String LOGGER_NAME = "com.fenvetra.eum.EUMGrailsAttributeBind";
	private static final IADLogger logger = ADLoggerFactory.getLogger(LOGGER_NAME);

	@Override
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
									   Object[] paramValues, int transformationId) {
		try {
			IEndUserDataContext eumContext = TransactionMonitoringService.getTransactionMonitor().getEUMContext();
			if (eumContext.isInClientRequest()) {
				// Reflective call on the intercepted object. A ReflectionException here skips both
				// properties.
				Object binding = ReflectionUtility.invokeSimpleGetter(invokedObject, "getBinding");
				if (binding != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Adding Manual instrumentation attributes for grails at" +className +"/"+ methodName);
					}
					this.setProperty(binding, "AppDynamics_JS_HEADER", eumContext.generateHeader());
					// generateFooter is called with null instead of a builder, and the text of its
					// result becomes the footer value.
					this.setProperty(binding, "AppDynamics_JS_FOOTER", eumContext.generateFooter(null).toString());
				} else {
					// A stack summary is added only at trace level; at debug level a short message
					// is logged instead.
					if (logger.isTraceEnabled()) {
						logger.trace("binding is null!\n" + ThreadUtil.getStackSummary(Thread.currentThread()));
					} else if (logger.isDebugEnabled()) {
						logger.info("binding is null!");
					}
				}
			} else {
				if (logger.isTraceEnabled()) {
					logger.trace("EUMContext is not initialized\n" + ThreadUtil.getStackSummary(Thread.currentThread()));
				} else if (logger.isDebugEnabled()) {
					logger.info("EUMContext is not initialized");
				}
			}
		} catch(ReflectionException e) {
			if (!e.isCached()) {
				logger.error("Error setting variables into groovy");
			}
		}
		return null;
	}

	private Object setProperty(Object binding, String name, Object value) throws ReflectionException {
		// Calls setProperty(String, Object) on the binding by reflection, taking the parameter
		// types from Types.STRING_OBJECT_CLASS_ARRAY.
		return ReflectionUtility.invokeMethod(binding,"setProperty", Types.STRING_OBJECT_CLASS_ARRAY, new Object[]{name, value} );
	}

	@Override
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
								   Object[] paramValues, Throwable thrownException, Object returnValue,
								   int transformationId) {

	}

	@Override
	public boolean shouldPassParamsToOnMethodBegin() {
		// Only the target object is used, so arguments are not requested.
		return false;
	}

	@Override
	public boolean shouldCallOnMethodEnd() {
		// All work happens at begin, so the empty end hook is not called.
		return false;
	}

	@Override
	public boolean shouldPassReturnValueToOnMethodEnd() {
		return false;
	}

	@Override
	public int getInterceptorId() {
		return FastInterceptorClassRegistry.Id.EUMGrailsAttributeBindInterceptor.ordinal();
	}

	@Override
	public String getName() {
		return "com.fenvetra.EUMGrailsAttributeBindInterceptor";
	}

	@Override
	public String getDescription() {
		return "data.eum.AttributeBind";
	}
}
