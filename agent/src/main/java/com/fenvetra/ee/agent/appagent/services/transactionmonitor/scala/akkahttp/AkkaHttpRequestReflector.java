/*
 * Reads Akka HTTP request objects through the servlet-style request interface, handing most reads
 * to the static reflection helpers in AkkaHttpReflectorUtils along with this class's logger. Every
 * header-based read builds a new name-to-value map from all of the request's headers, so each
 * getHeader call reads every header again. Features that are not read from Akka requests here,
 * such as servlet name, session, principal, path info, context path, attributes and post-back
 * data, return null, and setAttribute does nothing. One instance is created eagerly and shared
 * through getInstance, and the injectable public constructor lets dependency injection create
 * others.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AkkaHttpRequestReflector implements IHttpRequestReflector {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scalaAkkaHttpRequestReflector");
	/**
	 * Built when the class loads; getInstance always returns this object, and AkkaHttpRequest
	 * passes it to its superclass.
	 */
	private static final AkkaHttpRequestReflector INSTANCE = new AkkaHttpRequestReflector();

	public static AkkaHttpRequestReflector getInstance() {
		return INSTANCE;
	}

	@Inject
	public AkkaHttpRequestReflector() {

	}

	@Override
	public String getClassName(Object invokedObject) {
		return invokedObject.getClass().getName();
	}

	@Override
	public String getSimpleClassName(Object invokedObject) {
		return invokedObject.getClass().getSimpleName();
	}

	@Override
	public String getServletName(Object invokedObject) {
		return null;
	}

	@Override
	public String getHost(Object httpRequest) {
		// Host and port come from the request URI, not from the Host header; getPort returns -1
		// when the port can't be read or parsed.
		return AkkaHttpReflectorUtils.getHost(logger, httpRequest);
	}

	@Override
	public int getPort(Object httpRequest) {
		return AkkaHttpReflectorUtils.getPort(logger, httpRequest);
	}

	@Override
	public int getContentLength(Object request) {
		// A missing or empty Content-Length header gives 0; any other value is parsed as a decimal
		// int, so "512" gives 512.
		final String contentLength = getHeader(request, "Content-Length");
		if (StringOperations.isEmpty(contentLength)) {
			return 0;
		}
		return Integer.parseInt(contentLength);
	}

	@Override
	public String getURI(Object request) {
		return AkkaHttpReflectorUtils.getUri(logger, request);
	}

	@Override
	public String getURL(Object request) {
		return AkkaHttpReflectorUtils.getUrl(logger, request);
	}

	/**
	 * Gets the scheme (ex. HTTP)
	 * @param request
	 * @return
	 */
	@Override
	public String getScheme(Object request) {
		return AkkaHttpReflectorUtils.getScheme(logger, request);
	}

	/**
	 * Session is not supported for this instrumentation
	 * @param request
	 * @return
	 */
	@Override
	public String getSessionID(Object request) {
		return null;
	}

	/**
	 * User Principal is not supported for this instrumentation
	 * @param request
	 * @return
	 */
	@Override
	public String getUserPrincipal(Object request) {
		return null;
	}

	@Override
	public String getHTTPMethod(Object httpRequest) {
		return AkkaHttpReflectorUtils.getMethod(logger, httpRequest);
	}

	@Override
	public String getRemoteUser(Object request) {
		return null;
	}

	@Override
	public String getRemoteAddr(Object request) {
		// Checks three headers in order, X-Forwarded-For, then Remote-Address, then X-Real-IP, and
		// returns the first one present, or null if none is set; the value is not split, so a
		// forwarded chain comes back whole.
		String addr = getHeader(request, "X-Forwarded-For");
		if(addr == null) {
			addr = getHeader(request, "Remote-Address");
			if(addr == null) {
				addr = getHeader(request, "X-Real-IP");
			}
		}
		return addr;
	}

	@Override
	public String getLocalAddr(Object request) {
		// Local address and port repeat the URI host and port, because no socket information is
		// read from the request.
		return getHost(request);
	}

	@Override
	public int getLocalPort(Object request) {
		return getPort(request);
	}

	@Override
	public int getRemotePort(Object request) {
		return -1;
	}

	@Override
	public String getPathInfo(Object request) {
		return null;
	}

	@Override
	public String getContextPath(Object request) {
		return null;
	}

	@Override
	public String getQueryString(Object request) {
		// The query object is turned into text with String.valueOf, so a missing query gives the
		// string "null" rather than null.
		return AkkaHttpReflectorUtils.getQuery(logger, request);
	}

	@Override
	public String getServletPath(Object request) {
		return null;
	}

	@Override
	public String[] getParameterValues(Object request, String name) {
		// Returns null when the URI has no query object or when the reflective getAll call fails.
		return AkkaHttpReflectorUtils.getParameterValues(logger, request, name);
	}

	@Override
	public Set<String> getParamNames(Object request) {
		// Names are the key set of the query's toMap result; returns null when the request URI has
		// no query.
		return AkkaHttpReflectorUtils.getParameterNames(logger, request);
	}

	@Override
	public Map<String, String[]> getParamMap(Object request) {
		// No parameter map is built; values for each name are available through
		// getParameterValues.
		return null;
	}

	@Override
	public List<RequestCookie> getCookies(Object request) {
		return AkkaHttpReflectorUtils.getCookies(logger, request);
	}

	@Override
	public Enumeration<String> getHeaders(Object request, String headerName) {
		// Splits the single stored value for this name with parseCommaSeparatedString; repeated
		// headers with the same name are not kept separately.
		return Collections.enumeration(StringOperations.parseCommaSeparatedString(getHeader(request, headerName)));
	}

	@Override
	public String getHeader(Object requestObject, String headerName) {
		// Lookup is exact and case-sensitive, because the map is a HashMap keyed by each header's
		// reflected name, and a later header with the same name replaces an earlier one.
		return getHeaderMap(requestObject).get(headerName);
	}

	private Map<String, String> getHeaderMap(Object requestObject) {
		return AkkaHttpReflectorUtils.getHeaderMap(logger, requestObject);
	}

	@Override
	public List<String> getHeaderNames(Object requestObject) {
		// Copies the keys into a new list, so callers may change it; the order follows the HashMap
		// and not the request.
		return new ArrayList<String>(getHeaderMap(requestObject).keySet());
	}

	@Override
	public String getSessionObject(Object request, String sessionKey) {
		return null;
	}

	@Override
	public String getSessionObjectIfString(Object request, String sessionKey) {
		return null;
	}

	@Override
	public Enumeration<String> getAllSessionKeysAsEnum(Object request) {
		return null;
	}

	/**
	 * Not implemented
	 * @param request
	 * @return
	 */
	@Override
	public Map<String, String> getPostBackData(Object request) {
		return null;
	}

	/**
	 * Not implemented
	 * @param requestObject
	 * @param name
	 * @param value
	 */
	@Override
	public void setAttribute(Object requestObject, String name, Object value) {
	}

	@Override
	public String getAttribute(Object request, String attributeKey) {
		return null;
	}
}
