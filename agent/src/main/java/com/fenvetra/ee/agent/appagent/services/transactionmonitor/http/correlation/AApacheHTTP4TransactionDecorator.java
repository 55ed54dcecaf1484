/*
 * Shared base for Apache HTTP Client 4.x exit-call interceptors. It turns an HttpHost plus a
 * request, or an HttpUriRequest alone, into an HTTPHost. After the call it reads the tier
 * component ID header from the response to rename the backend, and it builds the outgoing
 * correlation header from the current transaction. Every access to client objects goes through
 * ReflectionUtility with method names as strings, so the code holds no compile-time reference to
 * the Apache types.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.util.UriOperations;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.util.string.StringOperations;

import java.net.URI;

/**
 * Common logic for Apache HTTP Client 4.x intercepts
 */
abstract class AApacheHTTP4TransactionDecorator extends AApacheHTTPTransactionDecorator {

    /**
     * Fully qualified Apache type names kept as strings and protected, so subclasses can refer to
     * these types by name.
     */
    protected static final String APACHE_HTTPHOST_CLASS = "org.apache.http.HttpHost";
    protected static final String APACHE_HTTP_REQUEST = "org.apache.http.HttpRequest";
    protected static final String APACHE_HTTP_GET = "org.apache.http.client.methods.HttpGet";
    protected static final String APACHE_HTTP_URI_REQUEST = "org.apache.http.client.methods.HttpUriRequest";
    /**
     * Default ports substituted when the HttpHost reports no usable port.
     */
    private static final int DEFAULT_HTTP_PORT = 80;
    private static final int DEFAULT_HTTPS_PORT = 443;
    /**
     * Response header whose value, if present and non-empty, replaces the exit call's component ID
     * in reidentifyBackend.
     */
    private static final String TIER_COMPONENT_ID_RESPONSE_HEADER = "appd.tier.component.id";
    private static final String GET_FIRST_HEADER_METHOD = "getFirstHeader";
    /**
     * Parameter type list for the reflective getFirstHeader(String) lookup on the response object.
     */
    private static final String[] GET_FIRST_HEADER_ARG_TYPES = new String[]{String.class.getName()};
    private static final String GET_VALUE_METHOD = "getValue";

    protected AApacheHTTP4TransactionDecorator(IApacheHTTPReflector httpReflector,
                                               ITransactionCorrelator txCorrelator,
                                               SensitiveDataScrubber sensitiveDataScrubber) {
        super(httpReflector, txCorrelator, sensitiveDataScrubber);
    }


    /** common code to convert object of type org.apache.http.HttpHost into our monitored version of HTTPHost */
    protected HTTPHost parseApacheHttpHost(Object http4host, Object request) throws ReflectionException {
        String host = (String) ReflectionUtility.invokeSimpleGetter(http4host, "getHostName");
        String schemeName = (String) ReflectionUtility.invokeSimpleGetter(http4host, "getSchemeName");
        // The getPort result is turned into a string and parsed, so any boxed number the getter
        // returns works, for example 8080 becomes the int 8080.
        int port = Integer.parseInt(String.valueOf(ReflectionUtility.invokeSimpleGetter(http4host, "getPort")));
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("Apache HTTP Client: got host [" + host + "] & port [" + port + "] from http4host object");
        }
        // A null request gives a null uri, and the HTTPHost is still built from scheme, host and
        // port.
        String uri = getUriFromHttpRequest(request);
        // HttpHost reports -1 (and 0 is treated the same) when no port was given. Only http and
        // https get a default: scheme "https" with port -1 becomes 443, while any other scheme
        // keeps -1 or 0. An empty or null scheme skips the substitution entirely.
        if (!StringOperations.isEmpty(schemeName) && (port == -1 || port == 0)) {
            if (schemeName.equals("http")) {
                port = DEFAULT_HTTP_PORT;
            } else if (schemeName.equals("https")) {
                port = DEFAULT_HTTPS_PORT;
            }
        }
        // No separate query is passed here; only the uri string from the request line is stored.
        return new HTTPHost(schemeName, host, port, uri, null);
    }

    /**
     * This method extracts the URI from the Apache HTTP client request line
     * @param obj HTTP request object
     * @return URI of the request, or null if there is no request or request line
     * @throws ReflectionException exception to throw to callers
     */
    protected String getUriFromHttpRequest(Object obj) throws ReflectionException {
        if (obj == null) {
            return null;
        }
        // getRequestLine returns an object whose getUri gives the request target. That text is
        // passed through UriOperations.parseHostnameFromUri, and its result is what callers
        // receive.
        Object reqLine = ReflectionUtility.invokeSimpleGetter(obj, "getRequestLine");
        if (reqLine != null) {
            return UriOperations.parseHostnameFromUri((String) ReflectionUtility.invokeSimpleGetter(reqLine, "getUri"));
        }
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("Apache HTTP Client: cannot find the request line for Apache commons http client");
        }
        return null;
    }

    /**
     * Builds an HTTPHost from the java.net.URI returned by the request's getURI. A null request or
     * a reflection failure yields null, and the failure is logged as a warning instead of being
     * thrown.
     */
    protected HTTPHost parseUriRequest(Object request) {
        HTTPHost httpHost = null;
        if (request != null) {
            try {
                URI uri = (URI) ReflectionUtility.invokeMethod(request, "getURI");
                httpHost = HttpHostUtil.httpHostConstructor(uri);
            } catch (ReflectionException e) {
                getLogger().warn("Unexpected ReflectionException when extracting URI from HttpUriRequest", e);
            }
        }
        return httpHost;
    }

    /**
     * Calls getFirstHeader on the response with the tier header name and returns that header's
     * getValue, or null when the response has no such header.
     */
    private String getTierIDFromResponseHeader(Object returnValue) throws ReflectionException {
        String tierName = null;
        Object respTierHeader = ReflectionUtility.invokeMethod(returnValue, GET_FIRST_HEADER_METHOD, GET_FIRST_HEADER_ARG_TYPES, new Object[]{TIER_COMPONENT_ID_RESPONSE_HEADER});
        if (respTierHeader != null) {
            tierName = (String) ReflectionUtility.invokeSimpleGetter(respTierHeader, GET_VALUE_METHOD);
        }
        return tierName;
    }


    // Updates the exit call's component ID from the tier header of the response.
    @Override
    protected void reidentifyBackend(CurrentExitCall currentExitCall, Object invokedObject,
                                     String className, String methodName,
                                     Object[] paramValues, Throwable thrownException,
                                     Object returnValue, IRequestDataStore exitCallTracker) {
        // A null return value leaves the exit call's component ID unchanged.
        if (returnValue != null) {
            try {
                String tierName = getTierIDFromResponseHeader(returnValue);
                // Only a non-empty header value replaces the component ID. The trace logging on
                // both branches looks up the request GUID only when trace is enabled, and prints
                // "null" when there is no current transaction.
                if (StringOperations.isNotEmpty(tierName)) {
                    if (getLogger().isTraceEnabled()) {
                        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
                        String requestGuid = ctc != null ? ctc.getRequestGUID() : "null";
                        getLogger().trace("Changing currentExitCall's componentID from " + currentExitCall.getComponentID() +
                                " to new value: " + tierName + " for request guid: " + requestGuid + " exit call: " + currentExitCall.toString());
                    }
                    currentExitCall.setComponentID(tierName);
                } else {
                    if (getLogger().isTraceEnabled()) {
                        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
                        String requestGuid = ctc != null ? ctc.getRequestGUID() : "null";
                        getLogger().trace("Response not decorated for request guid: " + requestGuid + " exit call: " + currentExitCall.toString());
                    }
                }
            } catch (ReflectionException re) {
                // Reflection failures are logged as warnings and swallowed, so no exception leaves
                // this method.
                getLogger().warn("Hit ReflectionException trying to extract response header", re);
            }
        }
    }

    /**
     * Builds the header from the transaction txMonitor reports as current, using the same
     * correlator as propagateTransactionContext.
     */
    @Override
    protected String provideCorrelationHeader() {
        return getCorrelationHeader(txMonitor.getCurrentTransaction());
    }
}
