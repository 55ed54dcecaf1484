/*
 * Reads and changes Java 11 HTTP request objects through reflection. getHttpHost calls uri() on
 * the request and turns an absolute URI into an HTTPHost. The three header helpers all go through
 * addHeaderToRequest, which works in four steps: it reads the request's headers() object, copies
 * its inner "headers" map, sets a single-value entry, and writes the copy back.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Java11AsyncClientReflectorUtils {

	private static final IADLogger logger = ADLoggerFactory
	.getLogger("com.fenvetra.tm.async.java11.client.Java11AsyncClientReflectorUtils");

	@Inject
	public Java11AsyncClientReflectorUtils() {
	}

	
	public HTTPHost getHttpHost(Object request) {

		Object uriObject = ReflectionUtility.call(logger, request, "uri");

		if (uriObject == null) {
			logger.debug("Error fetching URI: URI obtained from request object is null");

			return null;
		}

		URI uri;
		try {
			uri = new URI(uriObject.toString());
			// A relative URI has no scheme or host, so no HTTPHost can be built from it.
			if (!uri.isAbsolute()) {
				return null;
			}

			HTTPHost httpHost = HttpHostUtil.httpHostConstructor(uri);

			return httpHost;
		} catch (URISyntaxException e) {
			logger.debug("Error fetching Absolute URI from requestObject:", e);

      return null;
		}
	}

	public void addCorrelationHeaderToRequest(Object request, String transactionHeader) {
    addHeaderToRequest(request, "singularityheader", transactionHeader);
	}

	public void addTraceparentHeaderToRequest(Object request, String traceparentHeader) {
		addHeaderToRequest(request, "traceparent", traceparentHeader);
	}

	public void addTracestateHeaderToRequest(Object request, String tracestateHeader) {
		addHeaderToRequest(request, "tracestate", tracestateHeader);
	}

	private void addHeaderToRequest(Object request, String headerName, String header) {
		Object requestHeaders = ReflectionUtility.call(logger, request, "headers");
		Object headers = ReflectionUtility.getField(logger, requestHeaders, "headers");

		// Copy the request's header map, add the header and write the copy back
		@SuppressWarnings("unchecked")
		TreeMap<String, List<String>> map = new TreeMap<>((Map) headers);

		// put replaces any earlier values under the same key, so the header ends up with exactly
		// one value.
		map.put(headerName, Collections.singletonList(header));

		try {
			ReflectionUtility.setField(requestHeaders, "headers", map, true);
		} catch (ReflectionException e) {
			if (!e.isCached()) {
				logger.debug("Error adding header in request", e);
			}
		}

	}
}
