package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.util.ImmutableLists;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers that read and modify Akka HTTP request objects purely through reflection, so no
 * compile-time dependency on Akka classes is needed.
 */
public class AkkaHttpReflectorUtils {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.AkkaHttpReflectorUtils");

	private static final String RAW_HEADER = "akka.http.scaladsl.model.headers.RawHeader";
	private static final String HTTP_COOKIE = "akka.http.scaladsl.model.headers.HttpCookiePair$$anon$1";

	private static final String CORRELATION_HEADER_GETTER_CHAIN = "getHeader(singularityheader).get().value()";
	private static final String TRACEPARENT_HEADER_GETTER_CHAIN = "getHeader(traceparent).get().value()";
	private static final String TRACESTATE_HEADER_GETTER_CHAIN = "getHeader(tracestate).get().value()";
	public static final String ERROR_GETTING_URI = "Error";
	private static final String HOST = "Host";
	private static final String HTTP = "http";

	/**
	 * Held weakly so the agent does not keep the application's class loader alive; the class is
	 * resolved lazily on first header decoration.
	 */
	private static WeakReference<Class<?>> rawHeaderClass;

	/**
	 * Get the uri for the provided httpRequest
	 * @param logger
	 * @param httpRequest
	 * @return
	 */
	protected static String getUri(IADLogger logger, Object httpRequest) {
		// String.valueOf turns a null result from the getter chain into the text "null" rather
		// than returning null; callers must not treat the result as a missing value.
		return String.valueOf(ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "getUri().path()"));
	}

	/**
	 * Gets the URI of the httpRequest
	 * @param logger
	 * @param httpRequest
	 * @return
	 */
	protected static String getUrl(IADLogger logger, Object httpRequest) {
		return String.valueOf(ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "getUri()"));
	}

	/**
	 * Gets the host name from the provided httpRequest
	 * @param logger
	 * @param httpRequest
	 * @return
	 */
	protected static String getHost(IADLogger logger, Object httpRequest) {
		return String.valueOf(ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "getUri().host()"));
	}

	/**
	 * Gets the port from the provided httpRequest
	 * @param logger
	 * @param httpRequest
	 * @return
	 */
	protected static int getPort(IADLogger logger, Object httpRequest) {
		try {
			// Any failure, including a null chain result or non-numeric text, is caught and
			// reported as port -1.
			return Integer.parseInt(ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "getUri().port()").toString());
		} catch (Exception n) {
			logger.warn("Error getting port " + n.getMessage(), n.getCause());
		}

		return -1;

	}

	/**
	 * Gets the query from the httpRequest object
	 * @param logger
	 * @param httpRequest
	 * @return
	 */
	protected static String getQuery(IADLogger logger, Object httpRequest) {
		return String.valueOf(ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "getUri().query()"));
	}

	/**
	 * Gets the value of a particular parameter from the httpRequest
	 * @param logger
	 * @param httpRequest
	 * @param value
	 * @return
	 */
	protected static String[] getParameterValues(IADLogger logger, Object httpRequest, String value) {
		Object query = ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "getUri().query()");
		// A request with no query object yields null, not an empty array.
		if (query == null) return null;

		Class[] types = Types.STRING_CLASS_ARRAY;
		Object[] values = new Object[] { value };

		try {
			// Cached reflection failures are logged only the first time to avoid flooding the log
			// on every request.
			List<String> vals = (List<String>) ReflectionUtility.invokeMethod(query, "getAll", types, values);
			String[] paramValues = vals.toArray(new String[vals.size()]);
			return paramValues;
		} catch (ReflectionException e) {
			if (!e.isCached()) {
				logger.warn("Error fetching parameter values " + e.getMessage(), e.getCause());
			}
		}

		return null;
	}

	/**
	 * Gets the parameter names from the httpRequest
	 * @param logger
	 * @param httpRequest
	 * @return
	 */
	protected static Set<String> getParameterNames(IADLogger logger, Object httpRequest) {
		Object query = ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "getUri().query()");
		if (query == null) return null;
		// Assumes toMap returns a non-null map; the key set is returned directly, not copied.
		Map<String, String> nameVsValue = (Map) ReflectionUtility.call(logger, query, "toMap");
		Set<String> paramValuesSet = nameVsValue.keySet();
		return paramValuesSet;
	}

	/**
	 * Gets the scheme (ex. HTTP) from this request object
	 * @param logger
	 * @param httpRequest
	 * @return
	 */
	public static String getScheme(IADLogger logger, Object httpRequest) {
		return String.valueOf(ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "getUri().scheme()"));
	}

	/**
	 * Gets the cookies from the provided httpRequest
	 * @param logger
	 * @param httpRequest
	 * @return
	 */
	protected static List<RequestCookie> getCookies(IADLogger logger, Object httpRequest) {
		Map<String, RequestCookie> cookieMap = null;

		// Header lookup is case-sensitive because getHeaderMap keys on the exact header name.
		String cookieString = getHeaderMap(logger, httpRequest).get("Cookie");

		if (!StringOperations.isEmpty(cookieString)) {
			// Commas are turned into semicolons so the cookie decoder sees a single
			// semicolon-separated list, for example "a=1, b=2" becomes "a=1; b=2".
			cookieString = cookieString.replace(',', ';');
			cookieMap = CookieUtility.decode(cookieString);
		}
		// Never returns null; an absent or empty Cookie header gives an empty list.
		return cookieMap != null ? new ArrayList<RequestCookie>(cookieMap.values()) : Collections.<RequestCookie>emptyList();
	}

	/**
	 * Gets the method (GET, POST, etc) of the httpRequest
	 * @param logger
	 * @param httpRequest
	 * @return
	 */
	protected static String getMethod(IADLogger logger, Object httpRequest) {
		return String.valueOf(ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "method.value"));
	}

	/**
	 * Gets the header and value from the httpRequest
	 * @param logger
	 * @param httpRequest
	 * @return
	 */
	protected static Map<String, String> getHeaderMap(IADLogger logger, Object httpRequest) {
		Map<String, String> headerValuesMap = new HashMap<String, String>();
		Object[] headers = (Object[]) ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, "getHeaders().toArray()");

		// in case null is returned, never return null
		if (headers == null) {
			return headerValuesMap;
		}

		// Duplicate header names keep only the last value seen, since each put overwrites the
		// earlier one.
		for (int i = 0; i < headers.length; i++) {
			Object header = headers[i];
			String name = (String) ReflectionUtility.call(logger, header, "name");
			String value = (String) ReflectionUtility.call(logger, header, "value");
			headerValuesMap.put(name, value);
		}
		return headerValuesMap;
	}

	/**
	 * Gets the correlation header for the provided httpRequest
	 * @param httpRequest
	 * @return
	 */
	public static String getCorrelationHeader(Object httpRequest) {
		return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, CORRELATION_HEADER_GETTER_CHAIN);
	}

	/**
	 * Gets the traceparent header for the provided httpRequest
	 * @param httpRequest
	 * @return
	 */
	public static String getTraceparentHeader(Object httpRequest) {
		return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, TRACEPARENT_HEADER_GETTER_CHAIN);
	}

	/**
	 * Gets the tracestate header for the provided httpRequest
	 * @param httpRequest
	 * @return
	 */
	public static String getTracestateHeader(Object httpRequest) {
		return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpRequest, TRACESTATE_HEADER_GETTER_CHAIN);
	}

	/**
	 * Creates the HTTP Host by generating the URI from the provided httpRequest
	 * @param logger
	 * @param httpRequest
	 * @return
	 */
	public static HTTPHost createHTTPHost(IADLogger logger, Object httpRequest) {
		String stringURI = getUrl(logger, httpRequest);
		// getUrl goes through String.valueOf, so this branch is reached only if that ever yields
		// null; a missing URI otherwise shows up as the text "null".
		if (stringURI == null) {
			if (logger.isDebugEnabled()) {
				logger.error("Error fetching URI: " + "URI obtained from request object is null");
			}
			return null;
		}
		try {
			// A relative URI such as "/a?b=1" is rebuilt as an absolute one from the Host header;
			// a URI already starting with "http" (including https) is used as is.
			if (!stringURI.startsWith(HTTP)) {
				stringURI = getUriWithHostAndPort(logger, httpRequest, stringURI);
			}
			// getUriWithHostAndPort returns null when there is no Host header, which ends
			// processing here.
			if (!StringOperations.isNotEmpty(stringURI)) {
				return null;
			}
			URI uri = new URI(stringURI);
			return HttpHostUtil.httpHostConstructor(uri);
		} catch (URISyntaxException e) {
			logger.debugParams("Error fetching URI: ", new Object[]{e});
		}
		return null;
	}

	private static String getUriWithHostAndPort(IADLogger logger, Object httpRequest, String stringURI) {
		String hostPort = getHeaderMap(logger, httpRequest).get(HOST);
		if (StringOperations.isNotEmpty(hostPort)) {
			final StringBuilder stringBuilder = new StringBuilder(HTTP)
					.append("://")
					.append(hostPort)
					.append(stringURI);
			final String newUri = stringBuilder.toString();
			logger.traceParams("Generated new uri {}", newUri);
			return newUri;
		} else {
			// No Host header, so the uri can't be completed
			logger.debug("Unable to generate new uri");
			return null;
		}
	}

	protected static Object extractHttpRequestFromPoolSlot(IADLogger logger, Object poolSlotObject) {
		// The chain follows Scala-compiled field names of the connection pool internals and
		// returns null if any link is missing.
		return ReflectionUtility.invokeSimpleGetterRecursiveWithString(poolSlotObject, "$outer.akka$http$impl$engine$client$PoolSlot$SlotProcessor$$anon$$inflightRequests.getFirst().request");

	}

	protected static Object extractHttpRequestFromHostConnection(IADLogger logger, Object poolSlotObject) {
		return ReflectionUtility.invokeSimpleGetterRecursiveWithString(poolSlotObject, "_slot.state().ongoingRequest.request");
	}

	/**
	 * Extracts the request object from the given context object
	 *
	 * @param logger
	 * @param ctx
	 * @return httpRequest from the context
	 */
	protected static Object extractHttpRequestFromCtx(IADLogger logger, Object ctx) {
		Object httpRequest;
		try {
			httpRequest = ReflectionUtility.call(logger, ctx, "request");
		} catch (Throwable t) {
			logger.error("Error occurred while attempting to extract request object", t);
			return null;
		}
		return httpRequest;
	}

	/**
	 * Extracts the http-method object from the httpRequest
	 *
	 * @param logger
	 * @param httpRequest
	 * @return the akka method object
	 */
	protected static Object extractHttpMethodObject(IADLogger logger, Object httpRequest) {
		Object httpMethod;
		try {
			httpMethod = ReflectionUtility.call(logger, httpRequest, "method");
		} catch (Throwable t) {
			logger.error("Error occurred while attempting to extract http-method object", t);
			return null;
		}
		return httpMethod;
	}

	protected static void decorateCorrelationHeader(IADLogger logger, Object httpRequest, String header) {
		decorateHeader(logger, httpRequest, "singularityheader", header);
	}

	protected static void decorateTraceparentHeader(IADLogger logger, Object httpRequest, String header) {
		decorateHeader(logger, httpRequest, "traceparent", header);
	}

	protected static void decorateTracestateHeader(IADLogger logger, Object httpRequest, String header) {
		decorateHeader(logger, httpRequest, "tracestate", header);
	}

	/**
	 * Adds a RawHeader with the given name and value to the request; every failure is logged and
	 * swallowed so the request keeps going undecorated.
	 */
	protected static void decorateHeader(IADLogger logger, Object httpRequest, String headerName, String header) {
		try {
			Object headers = ReflectionUtility.call(logger, httpRequest, "headers");
			if (headers == null) {
				logger.error("Could not retrieve headers from request. Not adding correlation Header");
				return;
			}
			// Unsynchronized pre-check; initializeRawHeaderClass repeats the check under the lock.
			Class<?> rawHeader = rawHeaderClass == null ? null : rawHeaderClass.get();
			if (rawHeader == null) {
				initializeRawHeaderClass();
				rawHeader = rawHeaderClass.get();
			}
			final Class[] types = Types.STRING_STRING_CLASS_ARRAY;
			final Object[] values = new Object[]{headerName, header};
			Object newRawHeader = ReflectionUtility.newInstance(rawHeader, types, values);
			// A Vector cannot be appended in place, so the appended copy is written back into the
			// request's final headers field; other collection types go through
			// ImmutableLists.append.
			if (StringOperations.eqOrNull("scala.collection.immutable.Vector", headers.getClass().getName())) {
				decorateVector(httpRequest, newRawHeader, headers);
			} else {
				ImmutableLists.append(logger, headers, newRawHeader);
			}
		} catch (Throwable t) {
			logger.error("Error occurred while attempting to decorate header with name " + headerName, t);
		}
	}

	protected static void decorateVector(Object httpRequest, Object newRawHeader, Object headers) throws ReflectionException {
		Object vector = ReflectionUtility.invokeMethod(headers, "appendBack", Types.OBJECT_CLASS_ARRAY, new Object[]{newRawHeader});
		ReflectionUtility.setFinalField(httpRequest, "headers", vector ,false);
	}


	/**
	 * Loaded through the thread context class loader without running static initializers, so it
	 * resolves against the application's Akka classes.
	 */
	private static synchronized void initializeRawHeaderClass() throws ClassNotFoundException {
		if (rawHeaderClass == null || rawHeaderClass.get() == null) {
			final boolean initialize = false;
			final ClassLoader loader = Thread.currentThread().getContextClassLoader();
			rawHeaderClass = new WeakReference<Class<?>>(Class.forName(RAW_HEADER, initialize, loader));
		}
	}
}
