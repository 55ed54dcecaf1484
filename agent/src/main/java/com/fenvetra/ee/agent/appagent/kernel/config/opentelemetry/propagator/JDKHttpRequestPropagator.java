/*
 * Writes trace headers into a JDK HTTP connection by reflection; it cannot read them. set takes
 * the private "requests" field declared on the internal sun.net HttpURLConnection class from the
 * given carrier and calls setIfNotSet(String, String) on that object. keys and get always return
 * null. getCarrier returns the object given to the constructor, but set acts on whichever carrier
 * it is passed.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.annotation.Nullable;

public class JDKHttpRequestPropagator implements OtelPropagator<Object>{

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.JDKHttpRequestPropagator");
	private static final String MESSAGE_HEADER_FIELD = "requests";
	private static final String ADD_HEADER_METHOD = "setIfNotSet";
	/**
	 * Parameter types used to resolve the two-String header method on the headers object.
	 */
	private static final Class[] CLASS_ARRAY_PARAM = {String.class, String.class};
	private Object httpURLConectionObject;

	public JDKHttpRequestPropagator(Object httpURLConectionObject) {
		this.httpURLConectionObject = httpURLConectionObject;
	}

	@Override
	public Object getCarrier() {
		return httpURLConectionObject;
	}
	@Override
	public Iterable<String> keys(Object carrier) {
		return null;
	}

	@Nullable
	@Override
	public String get(@Nullable Object httpServletRequest, String key) {
		return null;
	}

	@Override
	public void set(@Nullable Object carrier, String key, String value) {

		try {
			// The field is looked up on the named internal class rather than the carrier's runtime
			// class, so the carrier must be an instance of it.
			Object headersObj = ReflectionUtility.getFieldFromSpecifiedClass(Class.forName("sun.net.www.protocol.http.HttpURLConnection"), carrier, MESSAGE_HEADER_FIELD);
			ReflectionUtility.invokeMethod(headersObj, ADD_HEADER_METHOD, CLASS_ARRAY_PARAM, new Object[] {key, value});
		} catch (ReflectionException e) {
			// Failures are only logged, so the request proceeds without the header.
			logger.warn("Error adding the header " + key + ": ", e);
		} catch (ClassNotFoundException e) {
			logger.warn("Error adding the header " + key + ": ", e);
		}
	}
}
