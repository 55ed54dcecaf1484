/*
 * Reads HTTP request data from an HTTP state object purely through reflection, so no compile-time
 * link to the host classes is needed. The static map reader walks request to header to field map,
 * and getHttpRequest reads only the request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton

public class WebMethodsUtils {

	/**
	 * Follows httpState.getRequest().getHeader().getFieldsMap(). A null at any step returns null,
	 * and a ReflectionException from a failing call propagates to the caller.
	 */
	public static Map<String, String> getMapFromServlet(Object httpState,
			IADLogger logger) throws ReflectionException {
		if (httpState != null) {
			Object request = ReflectionUtility.invokeMethod(httpState,
					"getRequest");
			if (request != null) {
				Object header = ReflectionUtility.invokeMethod(request,
						"getHeader");
				if (header != null) {

					if (logger.isDebugEnabled()) {
						logger
								.debug("Got HTTP Header from request");
					}
					Object map = ReflectionUtility.invokeMethod(header,
							"getFieldsMap");
					try {
						// The cast checks only the raw Map type. Key and value types are not
						// checked, so a map holding non-String entries is returned as is.
						return ((map) == null ? null
								: (Map<String, String>) map);
					} catch (ClassCastException e) {
						logger.info("Error getting Header Map, found object of type "
								+ map.getClass().getName() + " instead.");
					}
				}

			}
		}
		return null;
	}

	/**
	 * Treats the first argument as the HTTP state and returns its getRequest() value, or null when
	 * reflection fails. An empty paramValues array throws ArrayIndexOutOfBoundsException.
	 */
	public Object getHttpRequest(IADLogger logger, Object[] paramValues) {
		try {
			return ReflectionUtility.invokeSimpleGetter(paramValues[0], "getRequest");
		} catch (ReflectionException e) {
			// Failures flagged as cached are not logged again.
			if (!e.isCached()) {
				logger.debug("Could not fetch http request from http state", e);
			}
			return null;
		}
	}
	
	@Inject
	public WebMethodsUtils() {
	}
}
