/*
 * Reads request data from a webMethods HTTP request object purely through reflection. getURI calls
 * getRequestUrl, and getScheme derives "http" or "https" from that URI. getHeader first fetches
 * the request's header object, then asks it for a named field. getCookies builds on getHeader by
 * splitting the Cookie header into RequestCookie values. Reflection failures are logged at debug
 * level, and only when the exception is not marked cached, so a lookup that has already failed
 * does not log again.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WebMethodsHttpRequestReflector extends RequestReflector {
	/** Our logger. */
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.WebMethodsHttpRequestReflector");
    private static final String EMPTY_STRING = "";

    @Inject
    public WebMethodsHttpRequestReflector() {
    }

    @Override
    public String getURI(Object request) {
    	String uri = null;
        try {
            // Any failure leaves uri as null, so callers must accept a null URI.
            uri = (String) ReflectionUtility.invokeMethod(request, "getRequestUrl");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Could not fetch URL from request object", e);
            }
        }
        return uri;
    }

	@Override
	public String getScheme(Object request) {
		String uri = getURI(request);
		if(StringOperations.startsWith(uri, "http")) {
			if(StringOperations.startsWith(uri, "https")) {
				return "https";
			}
			return "http";
		}
		return EMPTY_STRING;
	}

    @Override
    public List<RequestCookie> getCookies(Object request) {
    	Map<String, RequestCookie> cookieMap = null;
        String cookieString = getHeader(request, "Cookie");
        if(!StringOperations.isEmpty(cookieString)) {
            // Treat ',' as a cookie delimiter as well as ';'
        	cookieString = cookieString.replace(',', ';');
            cookieMap = CookieUtility.decode(cookieString);
        }
        // Returns null, not an empty list, when there is no Cookie header or decoding produced no
        // map.
        return cookieMap != null ? new ArrayList<RequestCookie>(cookieMap.values()) : null;
    }

	@Override
	public String getHeader(Object request, String headerName) {
		Object header = null;
		String headerValue = null;

        try {
            //wm method
            header = ReflectionUtility.invokeSimpleGetter(request, "getHeader");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Error in fetching http header from request", e);
            }
            return null;
        }

        try {
            // A failure here leaves headerValue null, so a missing header and a reflection error
            // look the same to callers.
            headerValue = (String) ReflectionUtility.invokeMethod(header, "getFieldValue", Types.STRING_CLASS_ARRAY, new Object[]{headerName});
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Error in fetching header value from header name", e);
            }
        }
        return headerValue;
	}
}
