package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Stateless, so a single instance serves every interceptor. All access to Jetty objects goes
 * through reflection.
 */
@Singleton
public class JettyReflector
{
    /**
     * The scheme is read with getScheme() and the result is then turned into a string with
     * toString(), because the returned object need not be a String.
     */
    private static final List<String> SCHEME_GETTER = Collections.unmodifiableList(Arrays.asList("getScheme", "toString"));
    private static final String NULL_REQUEST_MESSAGE = "Request was null";


    @Inject
    public JettyReflector(){

    }

    /**
     * Decorate the request with a correlation header for Jetty V9, if possible.
     * @param logger
     * @param paramValues
     */
    public void addCorrelationHeaderForV9(IADLogger logger, Object[] paramValues, String correlationHeaderStr) {

        addHeaderForV9(logger, paramValues, "singularityheader", correlationHeaderStr);

    }

    /**
     * Decorate the request with a traceparent header for Jetty V9, if possible.
     * @param logger
     * @param paramValues
     */
    public void addTraceparentHeaderForV9(IADLogger logger, Object[] paramValues, String tracespanHeaderStr) {

        addHeaderForV9(logger, paramValues, "traceparent", tracespanHeaderStr);

    }

    public void addTracestateHeaderForV9(IADLogger logger, Object[] paramValues, String tracestateHeaderStr) {

        addHeaderForV9(logger, paramValues, "tracestate", tracestateHeaderStr);

    }


    /**
     * paramValues[0] must be the V9 request. Its header collection receives add(name, value), so
     * existing values for the same name are kept, not replaced.
     */
    private void addHeaderForV9(IADLogger logger, Object[] paramValues, String headerName, String headerStr) {
        try {
            Object httpRequest = paramValues[0];
            if (httpRequest == null) {
                logger.debug(NULL_REQUEST_MESSAGE);
                return;
            }

            //setup the header
            Object headerMap = ReflectionUtility.invokeMethod(httpRequest, "getHeaders");

            if (headerMap == null) {
                logger.debug("Request map was null");
                return;
            }

            Class[] argTypes = Types.STRING_STRING_CLASS_ARRAY;
            Object[] argValues = new Object[] {headerName, headerStr};

            ReflectionUtility.invokeMethod(headerMap, "add", argTypes, argValues);

        } catch (ReflectionException re) {
            // Cached reflection failures have been reported already, so only the first one is
            // logged at error level.
            if (!re.isCached()) {
                logger.error("Error occurred in decorating request object", re);
            }
        }
    }

    /**
     * Return the host, port and path info for the Jetty V9 request.
     * @param logger
     * @param paramValues
     * @return HTTPHost object if host and port information can be extracted.
     */
    public HTTPHost createHTTPHostforV9(IADLogger logger, Object[] paramValues) {
        try {
            Object httpRequest = paramValues[0];
            if (httpRequest == null) {
                logger.debug(NULL_REQUEST_MESSAGE);
                return null;
            }

            //pull the host and port from the httpRequest object
            String host = (String) ReflectionUtility.invokeSimpleGetter(httpRequest, "getHost");
            // Goes through String.valueOf so a boxed number of any type parses to an int. A null
            // result becomes "null" and throws NumberFormatException, which this catch does not
            // handle.
            int port = Integer.parseInt(String.valueOf(ReflectionUtility.invokeSimpleGetter(httpRequest, "getPort")));
            // Path and query are read separately, so the path carries no query string.
            String url = (String) ReflectionUtility.invokeSimpleGetter(httpRequest, "getPath");
            String query = (String) ReflectionUtility.invokeSimpleGetter(httpRequest, "getQuery");
            String protocol = (String) ReflectionUtility.invokeSimpleGetter(httpRequest, "getScheme");

            //create the httpHost object
            return new HTTPHost(protocol, host, port, url, query);

        } catch (ReflectionException e) {
            logger.error("Error in extracting host and port info for Jetty V9 http client", e);
        }

        return null;

    }

    /**
     * Decorate the request with a correlation header for Jetty V8, if possible.
     * @param logger
     * @param paramValues
     */
    public void addCorrelationHeaderForV8(IADLogger logger, Object[] paramValues, String correlationHeaderStr) {
        addHeaderForV8(logger, paramValues, "singularityheader", correlationHeaderStr);
    }

    /**
     * Decorate the request with a traceparent header for Jetty V8, if possible.
     * @param logger
     * @param paramValues
     */
    public void addTraceparentHeaderForV8(IADLogger logger, Object[] paramValues, String tracespanHeaderStr) {
        addHeaderForV8(logger, paramValues, "traceparent", tracespanHeaderStr);
    }

    public void addTracestateHeaderForV8(IADLogger logger, Object[] paramValues, String tracestateHeaderStr) {
        addHeaderForV8(logger, paramValues, "tracestate", tracestateHeaderStr);
    }


    /**
     * paramValues[0] must be the V8 exchange. setRequestHeader replaces any earlier value for the
     * same name.
     */
    private void addHeaderForV8(IADLogger logger, Object[] paramValues, String headerName, String headerStr) {
        try {
            Object exchangeObject = paramValues[0];

            if (exchangeObject == null) {
                logger.debug("Exchange object was null");
                return;
            }

            Class[] argTypes = Types.STRING_STRING_CLASS_ARRAY;
            Object[] argValues = new Object[] {headerName, headerStr};
            ReflectionUtility.invokeMethod(exchangeObject, "setRequestHeader", argTypes, argValues);

        } catch (ReflectionException re) {
            if (!re.isCached()) {
                logger.error("Error occurred in decorating header", re);
            }
        }
    }


    /**
     * Return the host, port and path info for the Jetty V8 request.
     * @param logger
     * @param paramValues
     * @return HTTPHost object if host and port information can be extracted.
     */
    public HTTPHost createHTTPHostforV8(IADLogger logger, Object[] paramValues) {
        try {
            Object exchangeObject = paramValues[0];

            if (exchangeObject == null) {
                logger.debug("Exchange object was null");
                return null;
            }

            //pull the host and port from the exchangeObject object
            Object address = ReflectionUtility.invokeSimpleGetter(exchangeObject, "getAddress");
            String host = (String) ReflectionUtility.invokeSimpleGetter(address, "getHost");
            // Unboxing throws NullPointerException if getPort returns null. That exception is not
            // caught here.
            int port = (Integer) ReflectionUtility.invokeSimpleGetter(address, "getPort");

            String url = (String) ReflectionUtility.invokeSimpleGetter(exchangeObject, "getRequestURI");
            String path = null, query = null;

            // The request URI is split into path and query. Example: "/a?x=1" gives path "/a" and
            // query "x=1". With no URI both stay null.
            if (url != null) {
                URI uri = new URI(url);
                path = uri.getPath();
                query = uri.getQuery();
            }

            String protocol = (String) ReflectionUtility.invokeSimpleGetterRecursive(exchangeObject, SCHEME_GETTER);

            //create the httpHost object
            return new HTTPHost(protocol, host, port, path, query);

        } catch (ReflectionException e) {
            logger.error("Error in extracting host and port info for Jetty V8 http client", e);
        } catch (URISyntaxException uriex) {
            logger.error("Error in extracting URI for Jetty V8 http client", uriex);
        }

        return null;

    }

}
