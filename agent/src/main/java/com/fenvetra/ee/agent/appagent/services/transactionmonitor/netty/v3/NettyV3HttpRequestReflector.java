/*
 * Reads and writes HTTP request data on Netty 3 request objects entirely through reflection, using
 * getter-chain strings and the request's own class loader instead of compiled references to Netty
 * types. Header reads first try the "message.getHeader(name)" chain and fall back to
 * "message.headers().get(name)"; the code calls these two forms version 37 and version 38. Header
 * writes find the request's "headers" field and call addHeader(HttpMessage, String, Object) on it.
 * The only shared state is the injected NettyUtils and a static cached HttpMessage class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.ANettyHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV3HttpRequestReflector extends ANettyHttpRequestReflector
{

	protected static final String COOKIE_KEY = "Cookie";

    /**
     * Holds the HttpMessage class found on the first addHeader call, and every later call reuses
     * it; the weak reference does not by itself keep that class or its loader alive.
     */
    private static WeakReference<Class<?>> httpMessageClass;

	private final NettyUtils nettyUtils;

	@Inject
	public NettyV3HttpRequestReflector(NettyUtils nettyUtils)
	{
		this.nettyUtils = nettyUtils;
	}

	/**
	 * Getter chain read by getRequestHeaderAtResponseHandlePre25 to reach the headers object
	 * through the wrapped message.
	 */
	public static final String MESSAGE_HEADER_GETTER_CHAIN = "message.headers";

	@Override
	public String getServletName(Object invokedObject)
	{
		return "PlayFramework";
	}

	/**
	 * Builds the host from the invoked object's "remoteAddress" field and takes path and query
	 * from the request URI. Example: isSsl true, host "a", port 9000 and URI "/x?y=1" give
	 * HTTPHost("https", "a", 9000, "/x", "y=1"). A null remoteAddress keeps "unknownhost" and port
	 * 0. A missing URI leaves path and query null. A ReflectionException returns null.
	 */
	public HTTPHost getHostAndPortInfo(IADLogger logger, Object invokedObject, Object httpRequest, boolean isSsl)
	{
		try
		{
			Object remoteAddress = ReflectionUtility.getField(invokedObject, "remoteAddress", true);
			String protocol = isSsl ? "https" : "http";
			String hostname = "unknownhost";

			int portno = 0;
			if (remoteAddress != null)
			{
				hostname = (String) ReflectionUtility.invokeSimpleGetter(remoteAddress, "getHostName");
				portno = (Integer) ReflectionUtility.invokeSimpleGetter(remoteAddress, "getPort");
			} else
			{
				logger.debug("Remote Address is null while returning host and port info.");
			}

			// This reads getUri() on httpRequest itself, while getURI below goes through a
			// "message" wrapper, so the two expect different objects.
			URI uri = getUriFromRequest(logger, httpRequest);
			String uripath = null;
			String uriquery = null;
			if (uri != null)
			{
				uripath = uri.getPath();
				uriquery = uri.getQuery();
			}
			return new HTTPHost(protocol, hostname, portno, uripath, uriquery);
		} catch (ReflectionException e)
		{
			if (!e.isCached())
			{
				logger.warn("Error getting remote address" + e.getMessage(), e.getCause());
			}
		}
		return null;
	}

	/**
	 * Returns null when the getter chain yields null or when the string cannot be parsed as a URI;
	 * only the parse failure is logged.
	 */
	private URI getUriFromRequest(IADLogger logger, Object httpRequest)
	{
		try
		{
			String getterChain = "getUri()";
			String stringURI = getterChain(httpRequest, getterChain);
			if (stringURI == null)
			{
				return null;
			}
			URI uri = new URI(stringURI);
			return uri;
		} catch (URISyntaxException uriex)
		{
			logger.error("Error in getting URI from netty request", uriex);
			return null;
		}
	}

	public void addCorrelationHeader(IADLogger logger, Object request, String header)
	{
		addHeader(logger, request, "singularityheader", header);
	}

	
	public void addTraceparentHeader(IADLogger logger, Object request, String header)
	{
		addHeader(logger, request, "traceparent", header);
	}

	
	public void addTracestateHeader(IADLogger logger, Object request, String header)
	{
		addHeader(logger, request, "tracestate", header);
	}
	/**
	 * Does nothing when either the request or its "headers" field is null.
	 */
	private void addHeader(IADLogger logger, Object request, String headerName, String header)
	{
		if (request == null)
		{
			logger.debug("Request was null");
			return;
		}
		try
		{
			// The request's "headers" field is asked to add the header via addHeader(HttpMessage, String, Object)

			Object headers = ReflectionUtility.getField(request, "headers", true); 
			if (headers == null)
			{
				logger.debug("Headers object was null");
				return;
			}

			// The request's class loader is used so that HttpMessage is looked up where that Netty
			// class is visible to the request.
			ClassLoader classLoader = request.getClass().getClassLoader();
			if (httpMessageClass == null)
			{
				// Passing false loads the class without running its static initializers.
				httpMessageClass = new WeakReference<Class<?>>(Class.forName("org.jboss.netty.handler.codec.http.HttpMessage", false, classLoader));
			}
			
			// The parameter types must match the addHeader signature exactly for the reflective
			// lookup to find it.
			Class<?>[] paramTypes = {httpMessageClass.get(), String.class, Object.class};
			Object[] paramValues = {request, headerName, header};
			ReflectionUtility.invokeMethod(headers, "addHeader", paramTypes, paramValues);
		} catch (ReflectionException e)
		{
			// An exception that reports isCached() is not logged again.
			if (!e.isCached())
			{
				logger.error("Error occurred in decorating request object", e);
			}
		} catch (ClassNotFoundException e)
		{
			logger.error("Error occurred in decorating request object", e);
		}
	}

	@Override
	public String getURI(Object message)
	{
		String getterChain = "message.getUri()";
		return getterChain(message, getterChain);
	}

	@Override
	public String getHTTPMethod(Object message)
	{
		// Every request is reported as "GET", whatever its real method.
		return "GET";
	}

	
	/**
	 * Reads the raw Cookie header string. A null is logged but still passed to
	 * CookieUtility.decode. At debug level each decoded cookie is logged as
	 * "CookieKey=name;value###".
	 */
	@Override
	protected Map<String, RequestCookie> fetchCookies(IADLogger logger, Object request)
	{	
		String cookies = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, "message.headers.get(Cookie)");
		if (cookies == null) {
			logger.debug("Encountered null message.headers.get(Cookie) while fetching cookie");
		}
		Map<String, RequestCookie> decodedCookies = CookieUtility.decode(cookies);
		if (logger.isDebugEnabled() && decodedCookies != null && 0 < decodedCookies.size()) {
			StringBuilder sb = new StringBuilder();
			for (String name : decodedCookies.keySet()) {
				sb.append("CookieKey=").append(name).append(";").append(decodedCookies.get(name)).append("###");
			}
			logger.debug(sb.toString());
		}
		return decodedCookies;
	}

	public Object getRequestHeaderAtResponseHandlePre25(IADLogger logger, Object request)
	{
		Object nettyHeaders = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(request, MESSAGE_HEADER_GETTER_CHAIN);
		logger.debugParams("request object is {} and NettyHeaders is {}", request, nettyHeaders);
		return nettyHeaders;
	}
	
	/**
	 * A missing correlation header is logged as a warning, while missing traceparent or tracestate
	 * headers below are only logged at debug level.
	 */
	@Override
	public String getCorrelationHeader(IADLogger logger, Object messageEvent) {
		String header = getCorrelationHeaderForVersion37(messageEvent);
		if (header == null) {
			header = getCorrelationHeaderForVersion38(messageEvent);
			if (header == null) {
				logger.warn("Error getting correlation header." +
						"Could not retrieve message.getHeader or message.headers().get" +
						"in netty's org.jboss.netty.handler.codec.http.DefaultHttpRequest version");
			}
		}
		return header;
	}

	@Override
	protected String getTraceparentHeader(IADLogger logger, Object messageEvent) {
		String tpHeader = getTraceparentHeaderForVersion37(messageEvent);
		if (tpHeader == null) {
			tpHeader = getTraceparentHeaderForVersion38(messageEvent);
			if (tpHeader == null) {
				logger.debug("No traceparent header available");
			}
		}
		return tpHeader;
	}
	
	@Override
	protected String getTracestateHeader(IADLogger logger, Object messageEvent) {
		String tsHeader = getTracestateHeaderForVersion37(messageEvent);
		if (tsHeader == null) {
			tsHeader = getTracestateHeaderForVersion38(messageEvent);
			if (tsHeader == null) {
				logger.debug("No tracestate header available");
			}
		}
		return tsHeader;
	}	

	private String getCorrelationHeaderForVersion37(Object messageEvent) {
		return getHeaderForVersion37(messageEvent, "singularityheader");
	}

	private String getCorrelationHeaderForVersion38(Object messageEvent) {
		return getHeaderForVersion38(messageEvent, "singularityheader");
	}
	
	private String getTraceparentHeaderForVersion37(Object messageEvent) {
		return getHeaderForVersion37(messageEvent, "traceparent");
	}
	
	private String getTraceparentHeaderForVersion38(Object messageEvent) {
		return getHeaderForVersion38(messageEvent, "traceparent");
	}
	
	private String getTracestateHeaderForVersion37(Object messageEvent) {
		return getHeaderForVersion37(messageEvent, "tracestate");
	}
	
	private String getTracestateHeaderForVersion38(Object messageEvent) {
		return getHeaderForVersion38(messageEvent, "tracestate");
	}
	
	/**
	 * For example, finderString "traceparent" builds the chain "message.getHeader(traceparent)".
	 */
	private String getHeaderForVersion37(Object messageEvent, String finderString) {
		String headerGetterChainV37 = "message.getHeader(" + finderString + ")";
		return (String) ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(messageEvent, headerGetterChainV37);
	}
	
	/**
	 * For example, finderString "tracestate" builds the chain "message.headers().get(tracestate)".
	 */
	private String getHeaderForVersion38(Object messageEvent, String finderString) {
		String headerGetterChainV38 = "message.headers().get(" + finderString + ")";
		return (String) ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(messageEvent, headerGetterChainV38);
	}
	

	/**
	 * The second pair of getter chains is tried only if the first leaves the map empty, so a
	 * request with no headers at all goes through both attempts and also logs the warning.
	 */
	@Override
	public Map<String, String> getHeaderMap(IADLogger logger, Object messageEvent)
	{
		Map<String, String> headerValuesMap = new HashMap<String, String> ();   	
		nettyUtils.populateHeaders(headerValuesMap, messageEvent, "message.getHeaderNames()", "message.getHeaders");
		if (headerValuesMap.isEmpty()) {
			nettyUtils.populateHeaders(headerValuesMap, messageEvent, "message.headers().names()", "message.headers().getAll");   
			if(headerValuesMap.isEmpty()){
				logger.warn("Could not retrieve message.getHeaderNames and message.getHeaders or " +
						" message.headers().names and message.headers.getAll" +
						" in this version of netty's org.jboss.netty.handler.codec.http.DefaultHttpRequest");
			}
		}
		return headerValuesMap;
	}
	

	/**
	 * Casts the chain's result to String, so the chain must end in a String or null.
	 */
	private String getterChain(Object object, String getterChain)
	{
		return (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(object, getterChain);
	}
}
