/*
 * Reflection helpers that work on OkHttp objects without linking against OkHttp classes.
 * decorateRequestWrapper reads a request from a named field, has getDecoratedRequest rebuild it
 * with an extra header, and writes the new request back into that same field. getHostAndPortInfo
 * follows a getter chain to a URL and turns it into an HTTPHost. A missing field, builder or URL
 * is logged at debug level and ends the method early.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OkHttpUtils {

    @Inject
    public OkHttpUtils() {
    }

    /**
     * Returns a new request built from the original's builder with the singularityheader header
     * set to transactionHeader, or null when newBuilder yields null; the original request object
     * is left as it was, so callers must store the result.
     */
    protected Object getDecoratedRequest(IADLogger logger, Object originalRequest, String transactionHeader) throws ReflectionException {
        Object requestBuilderObject = ReflectionUtility.invokeMethod(originalRequest, "newBuilder");
        if (requestBuilderObject == null) {
            logger.debug("requestBuilder is null");
            return null;
        }
        // The method is resolved by its (String, String) parameter types; OkHttp's
        // Request.Builder.header replaces any earlier value for that name instead of adding a
        // second one.
        ReflectionUtility.invokeMethod(requestBuilderObject, "header", Types.STRING_STRING_CLASS_ARRAY, new Object[]{"singularityheader", transactionHeader});
        return ReflectionUtility.invokeMethod(requestBuilderObject, "build");
    }

    protected void decorateRequestWrapper(IADLogger logger, Object requestWrapper, String transactionHeader, String requestFieldName) {
        try {
            final Object request = ReflectionUtility.getField(requestWrapper,requestFieldName);
            if (request == null) {
                logger.debug("Unable to get request field");
                return;
            }
            final Object decoratedRequest = getDecoratedRequest(logger, request, transactionHeader);
            if (decoratedRequest == null) {
                logger.debug("Unable to decorate request");
                return;
            }
            // The rebuilt request has to be written back into the wrapper field, because otherwise
            // the wrapper keeps its undecorated original.
            ReflectionUtility.setField(requestWrapper, requestFieldName, decoratedRequest, true);
            logger.debugParams("Added correlation header {} in request", transactionHeader);
        } catch (ReflectionException e) {
            // ReflectionExceptions whose isCached is true are dropped silently; all others are
            // logged together with the exception.
            if (!e.isCached()) {
                logger.debug("Unable to add correlation header ", e);
            }
        }
    }

    /**
     * Walks requestGetterChain from callObject and accepts either a java.net.URL or any object
     * whose toString is an absolute URL string, which is parsed into a URL before HttpHostUtil
     * builds the host.
     */
    protected HTTPHost getHostAndPortInfo(IADLogger logger, Object callObject, String requestGetterChain) {
        Object urlObject = null;
        try {
            urlObject = ReflectionUtility.invokeSimpleGetterRecursiveWithString(callObject, requestGetterChain);
            if (urlObject == null) {
                logger.debug("Unable to find URL");
                return null;
            }
            if (urlObject instanceof URL) {
                return HttpHostUtil.httpHostConstructor((URL) urlObject);
            }
            return HttpHostUtil.httpHostConstructor(new URL(urlObject.toString()));
        } catch (MalformedURLException e) {
            // urlObject is already set when parsing its string form fails, so the log shows the
            // value that could not be parsed.
            logger.debugParams("Unable to form URL : {}", urlObject);
            return null;
        }
    }
}
