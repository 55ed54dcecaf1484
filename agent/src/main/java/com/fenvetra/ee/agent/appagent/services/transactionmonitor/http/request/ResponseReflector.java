/*
 * Adds cookies and headers to HTTP servlet responses, and counts the agent's own cookies on them,
 * entirely through reflection, so no servlet class is referenced directly. canWrap checks that an
 * object is an instance of the response class that HttpServletVersion resolves for it. addCookie
 * and addHeader first ask isCommitted and do nothing once the response is committed; addCookie
 * also builds a cookie object of the resolved cookie class from a RequestCookie.
 * getNumberOfEumCookies reads the Set-Cookie header values and counts those with the ADRUM_BT
 * prefix. Reflection failures are caught, logged as warnings unless the exception reports itself
 * cached, and turned into default results.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import java.util.Enumeration;
import java.util.Iterator;

public class ResponseReflector implements IHttpResponseReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ResponseReflector");
    /**
     * The prefix value of the 'Cookie' name for all Agent cookies.<br>
     */
    private static final String ADRUM_BT = "ADRUM_BT";
    private static final String SET_COOKIE = "Set-Cookie";

    private static final String ADD_COOKIE_METHOD = "addCookie";
    private static final String ADD_HEADER_METHOD = "addHeader";
    private static final String GET_HEADERS_METHOD = "getHeaders";
    private static final String IS_COMMITED_METHOD = "isCommitted";
    private static final String SET_MAX_AGE_METHOD = "setMaxAge";
    private static final String SET_PATH_METHOD = "setPath";
    private static final String SET_SECURE_METHOD = "setSecure";
    /**
     * Every field is a static constant or the logger, so this one eagerly built instance carries
     * no per-call state between callers.
     */
    private static final ResponseReflector instance = new ResponseReflector();

    public static final ResponseReflector getInstance() {
        return instance;
    }

    public boolean canWrap(Object response) {
        if (response == null) {
            logger.debug("Returning as response is null.");
            return false;
        }
        // The response class is resolved per response object; a null result means no matching
        // class was found, and wrapping is refused rather than attempted.
        final Class targetClass = HttpServletVersion.getHttpServletResponseClass(logger, response);
        if (targetClass == null) {
            logger.debug("Returning as we failed to fetch the HttpServletResponse class.");
            return false;
        }
        // True only when the given object is an instance of the resolved response class.
        return ReflectionUtility.isAssignableFrom(targetClass, response);
    }

    public boolean isCommitted(Object response) {
        try {
            // The reflective result is unboxed directly to a primitive boolean.
            return (Boolean) ReflectionUtility.invokeMethod(response, IS_COMMITED_METHOD);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error calling isCommitted on " + response, e);
            }
            return true; // this will prevent the cookie from getting added in the method below
        }
    }

    public void addCookie(Object response, RequestCookie cookie) {
        if (isCommitted(response)) {
            logger.debug("Not adding cookie since response is committed (status line and headers already written)");
            return;
        }
        try {
            // Returns null when the cookie class cannot be resolved for this response; that case
            // is logged and skipped below.
            Object typedCookie = toTypedObject(cookie, response);
            if (typedCookie == null) {
                logger.debugParams("Returning as retrieved cookie is null for response {}", new Object[]{response});
                return;
            }
            ReflectionUtility.invokeMethod(response, ADD_COOKIE_METHOD, new Class[]{typedCookie.getClass()}, new Object[]{typedCookie});
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error adding cookie to " + response);
            }
        }
    }

    public void deleteCookie(Object response, RequestCookie cookie) {
        // A max age of zero tells the client to discard the cookie; the passed RequestCookie
        // itself is changed, so the caller's object keeps max age 0 afterwards.
        cookie.setMaxAge(0);
        addCookie(response, cookie);
    }

    private Object toTypedObject(RequestCookie cookie, Object response) throws ReflectionException {
        Class cookieClass = HttpServletVersion.getHttpCookieClass(logger, response);
        if (cookieClass == null) {
            logger.debug("Returning null as the http.Cookie class is null.");
            return null;
        }
        // The cookie is built with the two-argument (name, value) constructor; path, max age and
        // secure flag are then copied by setter calls, since the constructor does not take them.
        Object result = ReflectionUtility.newInstance(cookieClass, Types.STRING_STRING_CLASS_ARRAY, new Object[]{cookie.getName(), cookie.getValue()});
        ReflectionUtility.invokeMethod(result, SET_PATH_METHOD, Types.STRING_CLASS_ARRAY, new Object[]{cookie.getPath()});
        // The int max age is boxed into an Integer for the reflective call and matched against the
        // int parameter type.
        ReflectionUtility.invokeMethod(result, SET_MAX_AGE_METHOD, Types.INT_CLASS_ARRAY, new Object[]{cookie.getMaxAge()});
        ReflectionUtility.invokeMethod(result, SET_SECURE_METHOD, Types.BOOLEAN_CLASS_ARRAY, new Object[]{cookie.getSecure()});
        return result;
    }

    public void addHeader(Object response, String name, String value) {
        if (isCommitted(response)) {
            return;
        }
        try {
            // addHeader appends a value rather than replacing any existing one, so repeated calls
            // leave several headers with the same name.
            ReflectionUtility.invokeMethod(response, ADD_HEADER_METHOD, Types.STRING_STRING_CLASS_ARRAY, new String[]{name, value});
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error adding eum response bt header", e);
            }
        }
    }

    public int getNumberOfEumCookies(Object response) {
        try {
            // Asks for every value of the Set-Cookie header; a null result counts as zero cookies.
            Object cookies = ReflectionUtility.invokeMethod(response, GET_HEADERS_METHOD, Types.STRING_CLASS_ARRAY, new Object[]{SET_COOKIE});
            if (cookies == null) {
                return 0;
            }
            return getNumberOfCookiesFromImplementation(cookies);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.warn("Error reading cookies from eum response due to issues with reflection", e);
            }
        } catch (Exception e) {
            logger.warn("Error reading cookies from eum response", e);
        }
        // Reached only after one of the exceptions above has been caught.
        return 0;
    }

    /**
     * Depending on the implementation of HttpResponse, the result returned by getHeaders will be either an Enumeration
     * or an Iterable entity.
     */
    private int getNumberOfCookiesFromImplementation(Object cookies) {
        int count = 0;
        // The Iterable branch is tested before the Enumeration branch; an object of any other type
        // matches neither and gives a count of zero.
        if (cookies instanceof Iterable) {
            for (Object cookie : (Iterable<?>) cookies) {
                // Each header value is matched by a case-sensitive prefix: "ADRUM_BT=x; Path=/"
                // counts, "JSESSIONID=y" does not, and entries that are not Strings are skipped.
                if (cookie instanceof String && ((String) cookie).startsWith(ADRUM_BT)) {
                    ++count;
                }
            }
        } else if (cookies instanceof Enumeration) {
            Enumeration enumeration = (Enumeration) cookies;
            while (enumeration.hasMoreElements()) {
                Object cookie = enumeration.nextElement();
                if (cookie instanceof String && ((String) cookie).startsWith(ADRUM_BT)) {
                    ++count;
                }
            }
        } else {
            // Only the runtime class name is logged, and the count returned stays 0.
            logger.debugParams("Cannot get number of cookies, cookie object is of type {}", new Object[]{ReflectionUtility.getClassName(cookies)});
        }
        return count;
    }


}
