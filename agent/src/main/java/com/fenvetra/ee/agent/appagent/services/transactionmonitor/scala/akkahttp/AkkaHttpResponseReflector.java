/*
 * Adds cookies and headers to an Akka HTTP response object by reflection. Each public path first
 * unwraps the response through the "a.response" getter chain, reads its "headers" Scala list and
 * skips work if matching entries are already present. Each new entry is then prepended as the
 * first element of a new list when the list is the Nil singleton, which is written back into the
 * response's final "headers" field, or appended through ImmutableLists otherwise. The classes and
 * factory methods used to build cookies and headers come from the injected AkkaHttpCookieUtil, and
 * both public entry points catch every exception and log it at debug.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncCustomHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.util.ImmutableLists;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AkkaHttpResponseReflector  extends AAsyncCustomHttpResponseReflector {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http..AkkaHttpResponseReflector");
    /**
     * Compared with the runtime class name of the headers list to spot the empty Scala list, which
     * cannot be appended to in place.
     */
    private static final String NIL_LIST_CLASS_NAME = "scala.collection.immutable.Nil$";
    private static final String HEADERS = "headers";
    /**
     * Getter chain tried on the incoming object; when it resolves to null the object itself is
     * treated as the response.
     */
    private static final String ACTUAL_RESPONSE_SCALA212 = "a.response";
    /**
     * Name of the static factory method called on the optional classes in createOptionalString and
     * createOptionalLong.
     */
    private static final String CREATE_OPTIONAL_VALUE = "of";

    /**
     * Source of the reflected classes, the cookie factory method and the empty optional value used
     * to build headers.
     */
    private final AkkaHttpCookieUtil akkaHttpCookieUtil;

    @Inject
    public AkkaHttpResponseReflector(AkkaHttpCookieUtil akkaHttpCookieUtil) {
        this.akkaHttpCookieUtil = akkaHttpCookieUtil;
    }

    @VisibleForTesting
    protected void addHeaderInResponse(Object response, String name, String value) throws Exception{
        // Unwraps here as well, so callers may pass either the wrapper or the response itself.
        response = getActualResponse(response);
        // Only the name is required; a null value still goes into the new header.
        if(response == null || name == null) {
            logger.debugParams("response={}  and name={} and value={}", response, name, value);
            return;
        }

        Object responseHeaders = ReflectionUtility.invokeSimpleGetter(response, HEADERS);

        if(responseHeaders == null){
            logger.debug("headers is null");
            return;
        }

        // The check is a substring match on the whole list's text, so any existing header whose
        // text contains the name causes a skip. For example, name "X-A" is skipped when a header
        // rendering as "X-A-B: 1" is already present.
        if(alreadyThisEUMHeaderAdded(responseHeaders, name)){
            return;
        }
        // Builds the header with the two-String constructor of the class from getRawHeaderClass().
        Object newHeader = ReflectionUtility.newInstance(akkaHttpCookieUtil.getRawHeaderClass(),
                new Class[]{String.class, String.class},
                new Object[]{name, value});

        addNewHeaderToHeaders(response, responseHeaders, newHeader);
        logger.debugParams("added header in akka response with [String,Object], name={}, value={}", name, value);
    }

    private void addCookiesToResponseInternal(Map<String, RequestCookie> cookieMap,
                                              Object response) throws Exception {
        // Objects whose runtime class name does not contain "HttpResponse" are left untouched.
        if(!ReflectionUtility.getClassName(response).contains("HttpResponse")){
            return;
        }

        Object responseHeaders = ReflectionUtility.invokeSimpleGetter(response, HEADERS);

        // If the headers' text already contains "ADRUM_BT", no cookie at all is added, so a
        // repeated call on the same response adds nothing.
        if(alreadyEUMCookiesAdded(responseHeaders)){
            return;
        }
        for (String cookieName : cookieMap.keySet()){
            RequestCookie requestCookie = cookieMap.get(cookieName);
            // The returned list is carried into the next pass, because the first cookie added to a
            // Nil list installs a new list. With an empty list and cookies A and B: A creates the
            // list [A] and stores it in the response, then B is appended to [A] instead of meeting
            // Nil again.
            responseHeaders = addCookie(response, responseHeaders, cookieName, requestCookie);
        }
    }

    private Object addCookie(Object response, Object responseHeaders, String cookieName, RequestCookie requestCookie) throws Exception {
        // The static cookie factory is called with nine arguments in this fixed order; the three
        // empty-optional slots, the maxAge optional, the path optional, the secure flag and a
        // literal false must match its parameter list.
        Object newHttpCookie = akkaHttpCookieUtil.getCreateHttpCookieMethod().invoke(null, cookieName, requestCookie.getValue(),
                akkaHttpCookieUtil.getOptionalEmpty(),
                createOptionalLong(requestCookie.getMaxAge(), akkaHttpCookieUtil.getOptionalLongClass()),
                akkaHttpCookieUtil.getOptionalEmpty(),
                createOptionalString(requestCookie.getPath(), akkaHttpCookieUtil.getOptionalClass()),
                requestCookie.getSecure(),
                false,
                akkaHttpCookieUtil.getOptionalEmpty()
        );

        // Wraps the cookie in the class from getSetMinusCookieClass() through its single-argument
        // constructor taking the cookie class.
        Object newSetMinusCookie = ReflectionUtility.newInstance(akkaHttpCookieUtil.getSetMinusCookieClass(),
                new Class[]{akkaHttpCookieUtil.getHttpCookieClass()},
                new Object[]{newHttpCookie});

        return addNewHeaderToHeaders(response, responseHeaders, newSetMinusCookie);
    }

    /**
     * This method is used to set the set new header in the response
     * if it is "scala.collection.immutable.Nil$" , then set new header in "headers" in "response" object and return headers
     * else append the header in this ImmutableList and return this list.
     * @param response response
     * @param responseHeaders responseHeaders
     * @param newSetMinusCookie newSetMinusCookie
     * @return Object
     */
    private Object addNewHeaderToHeaders(Object response, Object responseHeaders, Object newSetMinusCookie) throws Exception {
        // Detected by exact class name rather than type, so the Scala classes need not be visible
        // to this code's class loader.
        if(NIL_LIST_CLASS_NAME.equals(responseHeaders.getClass().getName())){
            Object newResponseHeaders = createNewResponseHeaders(newSetMinusCookie);
            // The "headers" field is final, so it is replaced through setFinalField.
            ReflectionUtility.setFinalField(response, HEADERS, newResponseHeaders, false);
            return newResponseHeaders;
        } else {
            // In this branch the existing list object is returned, and ImmutableLists.append is
            // relied on to add the header to it.
            ImmutableLists.append(logger, responseHeaders, newSetMinusCookie);
        }
        return responseHeaders;
    }

    private Object createNewResponseHeaders(Object firstElement) throws Exception{
        // Builds a one-element list from the class from getHeadersClass(), whose two-argument
        // constructor takes the element and the tail; the tail is the Nil singleton.
        return ReflectionUtility.newInstance(akkaHttpCookieUtil.getHeadersClass(),
                new Class[]{Object.class, akkaHttpCookieUtil.getListClass()},
                new Object[]{firstElement, ImmutableLists.getNilSingletonRef()});
    }

    private boolean alreadyEUMCookiesAdded(Object responseHeaders){
        // Converts the Scala list to a Java list and searches its string form.
        return ImmutableLists.scalaListToJavaList(logger, responseHeaders).
                toString().contains("ADRUM_BT");
    }

    private boolean  alreadyThisEUMHeaderAdded(Object responseHeaders, String key){
        return ImmutableLists.scalaListToJavaList(logger, responseHeaders).
                toString().contains(key);
    }

    private Object createOptionalString(Object value, Class klass) throws ReflectionException{
        // Calls the static "of" method through the thread's context class loader, with the
        // parameter declared as Object so any path value fits.
        return ReflectionUtility.invokeStaticMethod(klass.getName(),
                Thread.currentThread().getContextClassLoader(),
                CREATE_OPTIONAL_VALUE,
                new Class[]{Object.class},
                new Object[]{value}
        );
    }

    private Object createOptionalLong(long value, Class klass) throws ReflectionException{
        // The argument is boxed for reflection, while the parameter type is declared as primitive
        // long so the "of" overload taking a long is found.
        return ReflectionUtility.invokeStaticMethod(klass.getName(),
                Thread.currentThread().getContextClassLoader(),
                CREATE_OPTIONAL_VALUE,
                new Class[]{long.class},
                new Object[]{value}
        );
    }

    @Override
    public void addCookiesToResponse(Map<String, RequestCookie> cookieMap, Object response) {
        try {
            // A null response, null map or empty map does nothing.
            if(response != null && cookieMap != null && cookieMap.size() > 0){
                Object actualResponse = getActualResponse(response);
                addCookiesToResponseInternal(cookieMap, actualResponse);
            }
        } catch (Exception e) {
            // Any failure is swallowed here so it never reaches the instrumented application.
            logger.debug("Error in adding cookies to response, EUM will not work", e);
        }
    }

    private  Object getActualResponse(Object response){
        // Walks the getter chain without logging and falls back to the given object, so a response
        // that is already unwrapped passes through unchanged.
        Object actualResponse = ReflectionUtility.
                getSimpleGetterChainWithoutLogsRecursive(response, ACTUAL_RESPONSE_SCALA212);
        if(null == actualResponse){
            actualResponse = response;
        }
        return actualResponse;
    }

    @Override
    protected void addHeadersToResponse(Map<String, String> headerMap, Object response) {
        try {
            // The try block surrounds the whole loop, so the first failing entry stops the
            // remaining headers from being added.
            for (Map.Entry<String, String> entry : headerMap.entrySet()){
                addHeaderInResponse(response, entry.getKey(), entry.getValue());
            }

        } catch (Exception e) {
            logger.debug("Error in adding headers to response, EUM will not work", e);
        }
    }
}
