package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.util.ImmutableLists;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.ref.WeakReference;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Http4sRequestReflector provides methods to decorate the outbound http4s request with correlation header
 * using reflection and internal logic.
 */
@Singleton
public class Http4sRequestReflector {

    /**
     * The header classes are held weakly so this singleton does not pin the application's class
     * loader; a cleared reference is simply looked up again on the next call.
     */
    private WeakReference<Class<?>> rawHeaderReferenceClass;
    private WeakReference<Class<?>> caseInsensitiveStringReferenceClass;

    @Inject
    public Http4sRequestReflector() {
        // Both references start empty so the first decorateHeader call resolves the classes from
        // the request's own class loader.
        this.rawHeaderReferenceClass = new WeakReference<Class<?>>(null);
        this.caseInsensitiveStringReferenceClass = new WeakReference<Class<?>>(null);
    }

    /**
     * Decorates an outbound http4s request with correlation header.
     *
     * @param logger Instance of IADLogger
     * @param request Instance of outgoing http4s request
     * @param correlationHeader The correlation header value
     */
    protected void decorateCorrelationHeader(IADLogger logger, Object request, String correlationHeader) {
        // Each decorate method differs only in the header name it passes to decorateHeader.
        decorateHeader(logger, request, "singularityheader", correlationHeader);
    }

    protected void decorateTraceparentHeader(IADLogger logger, Object request, String parentHeader) {
        decorateHeader(logger, request, "traceparent", parentHeader);
    }

    protected void decorateTracestateHeader(IADLogger logger, Object request, String stateHeader) {
        decorateHeader(logger, request, "tracestate", stateHeader);
    }

    /**
     * Util method to decorate the named header with a given value.
     * @param logger Instance of IADLogger
     * @param request Instance of outgoing http4s request
     * @param headerName The header name
     * @param headerValue The header value
     */
    protected void decorateHeader(IADLogger logger, Object request, String headerName, String headerValue) {

        // A missing http4s class or a failed reflective call only logs and leaves the request
        // undecorated; nothing is thrown to the caller.
        try {
            // The check is not synchronized, so two threads may both run the lookup; each only
            // stores an equal Class, so a repeat costs a lookup and nothing more.
            if (rawHeaderReferenceClass.get() == null) {
                initializeHeaderReferenceClass(request);
            }

            if (caseInsensitiveStringReferenceClass.get() == null) {
                initializeCaseInsensitiveStringReferenceClass(request);
            }

            // Create case insensitive java string CaseInsensitiveString from headerName
            Object headerKey = ReflectionUtility.newInstance(caseInsensitiveStringReferenceClass.get(),
                    Types.STRING_CLASS_ARRAY, new Object[]{headerName});

            // Constructor signature of the raw header: (CaseInsensitiveString, String), in that
            // order.
            Class[] classTypes = {caseInsensitiveStringReferenceClass.get(), String.class};

            // Create raw header instance
            Object headerObj = ReflectionUtility.newInstance(rawHeaderReferenceClass.get(), classTypes,
                    new Object[]{headerKey, headerValue});

            // Append custom raw header to the list of existing headers
            Object reqHeaders = ReflectionUtility.invokeSimpleGetter(request, "headers");

            // ImmutableLists.append is only reached when the request exposes a non-null headers
            // value.
            if (reqHeaders != null) {
                ImmutableLists.append(logger, reqHeaders, headerObj);
            } else {
                logger.debugParams("Could not add header with name {} to the request as header map is null.", new Object[]{headerName});
            }
        } catch (ClassNotFoundException e) {
            logger.debug("Either RawHeader or CaseInsensitiveString class not found.", e);
        } catch (ReflectionException e) {
            // Cached reflection failures were already reported once, so only a first occurrence is
            // logged at error level.
            if (!e.isCached()) {
                logger.error("Unable to add headers to request.", e);
            }
        }
    }

    /**
     * Constructs a HTTPHost instance from Uri and Request.
     *
     * @param logger Instance of <code>IADLogger</code>
     * @param request Instance of outgoing http4s request
     *
     * @return <code>HTTPHost</code> instance.
     */
    protected HTTPHost createHttpHost(IADLogger logger, Object request) {

        // Without a uri no host can be built, so null is returned instead of a partly filled
        // HTTPHost.
        Object uri = getUri(logger, request);
        if (uri == null) {
            logger.debugParams("Returning as uri object is null in request: {}", new Object[]{request});
            return null;
        }

        String scheme = getScheme(logger, uri);
        String hostAddr = getHostAddr(logger, uri);
        int port = getPort(logger, uri);

        // A missing port (-1 from getPort) or 0 gets the scheme's default, e.g. "https" with no
        // port gives 443; other schemes keep the port as found.
        if (StringOperations.isNotEmpty(scheme) && (port == -1 || port == 0)) {
            if (scheme.equals("http")) {
                port = 80;
            } else if (scheme.equals("https")) {
                port = 443;
            }
        }
        String path = getPath(logger, uri);
        String query = getQueryString(logger, request);

        return new HTTPHost(scheme, hostAddr, port, path, query);
    }

    /**
     * Retrieves uri from request.
     *
     * @param logger Instance of <code>IADLogger</code>
     * @param request Instance of outgoing http4s request
     *
     * @return Instance of Uri
     */
    private Object getUri(IADLogger logger, Object request) {

        try {
            // Returns null both when the getter yields null and when reflection fails.
            return ReflectionUtility.invokeSimpleGetter(request, "uri");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Unable to retrieve uri from request.", e);
            }
        }
        return null;
    }

    /**
     * Retrieves scheme from uri.
     *
     * @param logger Instance of <code>IADLogger</code>
     * @param uri Instance of Uri
     *
     * @return scheme of a http4s request.
     */
    private String getScheme(IADLogger logger, Object uri) {

        try {
            // The scheme is an Option; an empty or unreadable Option yields "".
            Object schemeOptionObj = ReflectionUtility.invokeSimpleGetter(uri, "scheme");
            return getOptionValue(logger, schemeOptionObj);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Unable to retrieve scheme from uri.", e);
            }
        }
        return "";
    }

    /**
     * Retrieves host from uri which in turn contains the host address
     *
     * @param logger Instance of <code>IADLogger</code>
     * @param uri Instance of Uri
     *
     * @return host of a uri.
     */
    private String getHostAddr(IADLogger logger, Object uri) {

        try {
            Object hostOptionObj = ReflectionUtility.invokeSimpleGetter(uri, "host");
            return getOptionValue(logger, hostOptionObj);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Unable to retrieve host from uri.", e);
            }
        }
        return "";
    }

    /**
     * Retrieves port from uri.
     *
     * @param logger Instance of <code>IADLogger</code>
     * @param uri Instance of Uri
     *
     * @return port from uri
     */
    private int getPort(IADLogger logger, Object uri) {

        try {
            Object portOptionObj = ReflectionUtility.invokeSimpleGetter(uri, "port");
            // -1 marks "no port", which createHttpHost replaces with a scheme default.
            if (portOptionObj == null || isOptionEmpty(logger, portOptionObj)) {
                return -1;
            }

            // The Option's get is unboxed to an int, so the Option is expected to wrap an Integer.
            return (Integer) ReflectionUtility.invokeSimpleGetter(portOptionObj, "get");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Unable to retrieve port from uri.", e);
            }
        }
        return -1;
    }

    /**
     * Retrieves path from uri in request.
     *
     * @param logger Instance of <code>IADLogger</code>
     * @param uri Instance of Uri
     *
     * @return path from uri
     */
    private String getPath(IADLogger logger, Object uri) {

        try {
            return (String) ReflectionUtility.invokeSimpleGetter(uri, "path");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Unable to retrieve path from uri.", e);
            }
        }
        return "";
    }

    /**
     * Retrieves queryString from request.
     *
     * @param logger Instance of <code>IADLogger</code>
     * @param request Instance of outgoing http4s request
     *
     * @return query string from request
     */
    private String getQueryString(IADLogger logger, Object request) {

        try {
            // String.valueOf turns a null query string into the text "null", not "".
            return String.valueOf((Object) ReflectionUtility.invokeSimpleGetter(request, "queryString"));
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Unable to retrieve query string from request.", e);
            }
        }

        return "";
    }

    /**
     * Gets the value of Option.
     *
     * @param logger Instance of <code>IADLogger</code>
     * @param optionObj Option instance
     *
     * @return value of option
     */
    private String getOptionValue(IADLogger logger, Object optionObj) {

        // Option values are read through get().value(), so the wrapped object must expose value().
        if (optionObj == null || isOptionEmpty(logger, optionObj)) {
            logger.debug("Returning empty string as Option instance is empty.");
            return "";
        }

        return String.valueOf((Object) ReflectionUtility.
                invokeSimpleGetterRecursiveWithString(optionObj, "get().value()"));
    }

    /**
     * Checks if option is empty.
     *
     * @param logger Instance of <code>IADLogger</code>
     * @param object Option object
     *
     * @return true if Option instance in empty
     */
    private boolean isOptionEmpty(IADLogger logger, Object object) {

        try {
            // Any failure to call isEmpty counts as empty, so callers fall back to their defaults.
            return (Boolean) ReflectionUtility.invokeSimpleGetter(object, "isEmpty");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Unable to check whether Option: [" + object + "] is empty", e);
            }
        }

        // Treating an unreadable Option as empty keeps callers from calling get on it.
        return true;
    }

    /**
     * Tries to initialize <code>rawHeaderReferenceClass</code>
     *
     * @param request Instance of outgoing http4s request
     *
     * @throws ClassNotFoundException
     */
    private synchronized void initializeHeaderReferenceClass(Object request) throws ClassNotFoundException {

        // Loading through the request's class loader finds the http4s classes the application
        // itself uses; false skips static initialisation.
        ClassLoader classLoader = request.getClass().getClassLoader();
        rawHeaderReferenceClass = new WeakReference<Class<?>>(Class.forName("org.http4s.Header$Raw", false, classLoader));
    }

    /**
     * Tries to initialize <code>caseInsensitiveStringReferenceClass</code>
     *
     * @param request Instance of outgoing http4s request
     *
     * @throws ClassNotFoundException
     */
    private synchronized void initializeCaseInsensitiveStringReferenceClass(Object request) throws ClassNotFoundException {

        ClassLoader classLoader = request.getClass().getClassLoader();
        caseInsensitiveStringReferenceClass = new WeakReference<Class<?>>(Class.forName("org.http4s.util.CaseInsensitiveString",
                false, classLoader));
    }

}
