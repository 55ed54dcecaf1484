/*
 * Reads details from an Apache HTTP request object only through reflection, calling getHeaders,
 * getRequestLine, getEntity and their accessors by name. The request line is fetched once and kept
 * in requestLine, so getUri and getHttpMethod share one lookup. Reflection failures are logged as
 * warnings and become null, or -1 for content length, rather than being thrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

public class ApacheHttpRequest extends AHttpRequestPayload {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ApacheHttpRequest");
    /**
     * Cached result of the reflective getRequestLine call; it is null until first needed and then
     * reused for both URI and method.
     */
    private Object requestLine;

    @Override
    public String getHeader(String name) {
        if (invokedObject == null)
            return null;
        try {
            // getHeaders is called with the name as its only argument and may return several
            // headers; only the first header's value is used.
            Object[] headers = (Object[]) ReflectionUtility.invokeMethod(requestObject, "getHeaders",
                    Types.STRING_CLASS_ARRAY, new Object[]{name});
            // A null or empty array means the header is absent, which gives null.
            if (headers == null || headers.length <= 0) {
                return null;
            }
            Object header = headers[0];
            return (String) ReflectionUtility.invokeMethod(header, "getValue");
        } catch (ReflectionException e) {
            logger.warn("Failed to find header on Apache HTTP request", e);
        }
        return null;
    }

    @Override
    public String getUri() {
        try {
            if (requestLine == null) {
                getRequestLine();
            }
            return (String) ReflectionUtility.invokeMethod(requestLine, "getUri");
        } catch (ReflectionException e) {
            logger.warn("Failed to get URI from Apache HTTP request", e);
        }
        return null;
    }


    @Override
    public String getHttpMethod() {
        try {

            getRequestLine();
            return (String) ReflectionUtility.invokeMethod(requestLine, "getMethod");
        } catch (ReflectionException e) {
            logger.warn("Failed to get HTTP method from Apache HTTP request", e);
        }
        return null;
    }

    @Override
    public int getContentLength() {
        // Stays -1 when the request has no entity or when reflection fails; any length the entity
        // reports, including 0, is passed through.
        int contentLength = -1;
        try {
            Object httpEntity = ReflectionUtility.invokeMethod(requestObject, "getEntity");
            if (httpEntity != null) {
                Object length = ReflectionUtility.invokeMethod(httpEntity, "getContentLength");
                // The entity's getContentLength result is cast to Long and narrowed to int here.
                contentLength = new Long((Long) length).intValue();
            }
        } catch (ReflectionException e) {
            logger.warn("Failed to get HTTP method from Apache HTTP request", e);
        }

        return contentLength;
    }

    @Override
    public String getUserPrincipal() {
        // Returns a fixed empty string instead of the base's null; no principal is read from the
        // request.
        return "";
    }

    @Override
    public String getSessionID() {
        // Returns a fixed empty string, as getUserPrincipal does, instead of reading a session.
        return "";
    }

    /**
     * Only the first successful call reaches the request. If it throws, requestLine stays null and
     * the next caller tries again.
     */
    private void getRequestLine() throws ReflectionException {
        if (requestLine == null) {
            requestLine = ReflectionUtility.invokeMethod(requestObject, "getRequestLine");
        }
    }

}
