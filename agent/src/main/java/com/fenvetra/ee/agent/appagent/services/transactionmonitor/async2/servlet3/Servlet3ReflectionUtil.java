/*
 * Reflection helpers that reach the innermost servlet request behind wrapper and facade objects.
 * Classes are named by strings and handled through the agent's reflection utilities, so this code
 * compiles without the servlet API or Tomcat on the classpath.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class Servlet3ReflectionUtil {
	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.async.Servlet3ReflectionUtil");
	private static final String SERVLET_REQUEST_WRAPPER_CLASS = "javax.servlet.ServletRequestWrapper";
	private static final String TOMCAT_REQUEST_FACADE_CLASS = "org.apache.catalina.connector.RequestFacade";
	private static final String GET_REQUEST_METHOD = "getRequest";
	private static final String REQUEST_FIELD = "request";

	private Servlet3ReflectionUtil() {
	};

	/**
	 * Calls getRequest() on the async context and unwraps the result; a null context gives null.
	 * When the call fails with an IllegalStateException as cause, it logs at debug level and
	 * returns null; any other ReflectionException propagates.
	 */
	public static Object getRequestFromAsyncContext(Object asyncContext)
			throws ReflectionException {
		Object servletRequest = null;
		if (asyncContext != null) {
			try {
				servletRequest = getActualServletRequest(ReflectionUtility
						.invokeMethod(asyncContext, GET_REQUEST_METHOD));
			} catch (ReflectionException re) {
				if (re.getCause() instanceof IllegalStateException) {
					logger.debug("Caught ReflectionException resulting from IllegalStateException");
					return null;
				} else {
					throw re;
				}
			}
			if (logger.isTraceEnabled()) {
				logger.trace("For async context [" + asyncContext
						+ "] got servlet request object [" + servletRequest
						+ "]");
            }
		}
		return servletRequest;
	}

	/**
	 * Loops until the object is neither a ServletRequestWrapper subtype nor exactly Tomcat's
	 * RequestFacade class, matched by name equality so a subclass stops the loop. Example: a
	 * wrapper around a wrapper around a RequestFacade takes three steps: getRequest(),
	 * getRequest(), then the request field. A null at any step returns null.
	 */
	public static Object getActualServletRequest(Object servletRequest)
			throws ReflectionException {
		Object actualServletRequest = servletRequest;
		while(actualServletRequest != null) {
			if (AgentReflectionUtility.extendsFromClass(actualServletRequest.getClass(), SERVLET_REQUEST_WRAPPER_CLASS) ) {
				actualServletRequest = ReflectionUtility.invokeMethod(actualServletRequest, GET_REQUEST_METHOD);
			} else if (TOMCAT_REQUEST_FACADE_CLASS.equals(AgentReflectionUtility.getClassName(actualServletRequest.getClass()))) {
				actualServletRequest = ReflectionUtility.getField(actualServletRequest, REQUEST_FIELD);
			} else {
				break;
			}
		}
		return actualServletRequest;
	}
}
