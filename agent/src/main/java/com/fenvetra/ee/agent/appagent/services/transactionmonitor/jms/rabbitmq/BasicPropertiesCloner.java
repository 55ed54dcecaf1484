/*
 * Builds two reusable BasicProperties instances through the 14-argument public constructor and
 * installs a private headers HashMap in each by reflection. getCloneWithHeaderSet returns the
 * minimal clone when handed the library's shared MINIMAL_BASIC instance. Otherwise it copies the
 * 13 named fields and any headers into the user clone before adding the new header. The same two
 * objects are returned on every call, so reset must clear the user header map between uses.
 * Nothing here is synchronized; ARabbitMqHeaderInjector keeps one cloner per thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class BasicPropertiesCloner {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.BasicPropertiesCloner");
	/**
	 * Each name is copied by field read and write, so the order in this list has no effect.
	 */
	private static final String[] fields = { "contentType", "contentEncoding", "deliveryMode", "priority", "correlationId", "replyTo",
			"expiration", "messageId", "timestamp", "type", "userId", "appId", "clusterId" };
	private final Object userBasicPropsClone;
	private final HashMap<String, Object> userBasicPropsMap = new HashMap<String, Object>();
	private final Object minimalBasicPropsClone;
	private final HashMap<String, Object> minimalBasicPropsMap = new HashMap<String, Object>();
	/**
	 * The comparison target is held weakly. If it is collected, get() returns null and no non-null
	 * argument matches, so all calls take the user path.
	 */
	private final WeakReference<Object> minimalBasicPropsRef;

	@SuppressWarnings("unchecked")
	public BasicPropertiesCloner(Class basicPropsClass) throws Exception {
		// getConstructor throws NoSuchMethodException when the class lacks a public constructor
		// with exactly these parameter types, and the exception propagates out of this
		// constructor.
		Constructor constructor = basicPropsClass.getConstructor(String.class, String.class, Map.class, Integer.class, Integer.class,
				String.class, String.class, String.class, String.class, Date.class, String.class, String.class, String.class, String.class);
		userBasicPropsClone = constructor.newInstance(null, null, null, null, null, null, null, null, null, null, null, null, null, null);
		minimalBasicPropsClone = constructor.newInstance(null, null, null, null, null, null, null, null, null, null, null, null, null, null);
		ReflectionUtility.setField(userBasicPropsClone, "headers", userBasicPropsMap, false);
		ReflectionUtility.setField(minimalBasicPropsClone, "headers", minimalBasicPropsMap, false);

		Object minimalBasicProps = ReflectionUtility.getStaticField("com.rabbitmq.client.MessageProperties", basicPropsClass
				.getClassLoader(), "MINIMAL_BASIC");

		minimalBasicPropsRef = new WeakReference<Object>(minimalBasicProps);
	}

	public Object getCloneWithHeaderSet(Object basicProps, String key, String val) throws ReflectionException {
		// The match is by identity. A distinct object with equal contents goes down the user-clone
		// path.
		if (basicProps == minimalBasicPropsRef.get()) {
			// The user is using minimal basic props

			/*
			 * MessageProperties.MINIMAL_BASIC is a shared static instance, so the header
			 * goes into a dedicated clone instead of that instance
			 */
			return getMinimalBasicPropsClone(key, val);
		} else {
			return getUserBasicPropsClone(basicProps, key, val);
		}
	}

	public void reset(Object basicPropsClone) {
		// Only the user clone is reset. Passing the minimal clone leaves its header map as it is.
		if (userBasicPropsClone == basicPropsClone) {
			userBasicPropsMap.clear();
			if (logger.isDebugEnabled()) {
				logger.debug("Reset user basic props clone");
			}
		}
	}

	private void copy(String field, Object original, Object clone) throws ReflectionException {
		Object value = ReflectionUtility.getField(original, field);
		ReflectionUtility.setField(clone, field, value, false);
	}

	private Object getMinimalBasicPropsClone(String headerKey, String headerValue) {
		// Headers stay in this map across calls, and a repeated key overwrites the earlier value.
		minimalBasicPropsMap.put(headerKey, headerValue);
		logger.debugParams("Added header [{}] to minimal basic props clone", new Object[]{headerValue});
		return minimalBasicPropsClone;
	}

	@SuppressWarnings("unchecked")
	private Object getUserBasicPropsClone(Object basicProps, String headerKey, String headerValue) throws ReflectionException {
		// copy values from the given basic properties
		for (int i = 0, len = fields.length; i < len; i++) {
			// Null values are copied as well, so fields left over from the previous call are
			// always overwritten.
			copy(fields[i], basicProps, userBasicPropsClone);
		}

		// specifically copy the headers
		Map<String, Object> headers = (Map<String, Object>) ReflectionUtility.getField(basicProps, "headers");
		if (headers != null) {
			// Headers from the previous call remain unless reset cleared them first. The requested
			// header is put afterward, so it wins over an existing entry with the same key.
			userBasicPropsMap.putAll(headers);
		}

		// now add the requested header
		userBasicPropsMap.put(headerKey, headerValue);
		logger.debugParams("Added header [{}] to user basic props clone", new Object[]{headerValue});

		return userBasicPropsClone;
	}

}
