/*
 * Static helpers that read values from a spray HTTP request purely by reflection, since no spray
 * types are compiled in, and that add tracing headers to it. Most getters call `uri` on the
 * request and then a member of that object, such as `path`, `query` or `authority`. Header lookups
 * read the `headers` field and scan it with an `HttpHeaderMatcher`. Each decorate method first
 * checks whether its header is already present and, if not, builds a `RawHeader` with
 * `newRawHeader` and passes it to `ImmutableLists.append`. `createHTTPHost` uses an absolute
 * request URI as is, or else rebuilds one from the connection slot's host, port and SSL fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.util.ImmutableListValueMapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.util.ImmutableListValueSearchMatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.util.ImmutableLists;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.util.ImmutableMaps;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Http helper methods to obtain the correct values using the classes from spray.http package
 * If updating the version please make sure the correct field and method names are used here!
 *
 */
public class HttpRequests {

    /**
     * Used by the two mapper fields, whose `apply` has no logger parameter; every other helper
     * logs through the logger its caller passes in.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala.HttpRequests");

    /**
     * Looked up by name at runtime, both to construct headers in `newRawHeader` and to type-check
     * list elements in `RAW_HEADER_TO_NAME`.
     */
    private static final String RAW_HEADER = "spray.http.HttpHeaders$RawHeader";
    private static final String HTTP_COOKIE = "spray.http.HttpCookie";

    private static final String CONTENT_LENGTH = "Content-Length";

    private static final String HEADERS = "headers";

    /**
     * Skips the append when a `singularityheader` is already present, so a request passing through
     * twice gets only one. It catches `Throwable`, so any failure, including a runtime one, is
     * logged here and never reaches the caller.
     */
    protected static void decorateCorrelationHeader(IADLogger logger, Object httpRequest, String header) {
        try {
            Object headers = ReflectionUtility.call(logger, httpRequest, HEADERS);
            String correlationHeader = getCorrelationHeader(logger, httpRequest);
            if (correlationHeader != null) {
                logger.debug("Correlation header already exists!");
                return;
            }
            Object newRawHeader = newRawHeader("singularityheader", header);
            ImmutableLists.append(logger, headers, newRawHeader);
        } catch (Throwable t) {
            logger.error("Error occurred while attempting to decorate correlation header", t);
        }
    }

    /**
     * Same check-then-append flow as the correlation header, but only `ReflectionException` and
     * `ClassNotFoundException` are caught; any other exception propagates to the caller.
     */
    protected static void decorateTraceparentHeader(IADLogger logger, Object httpRequest, String header) {
        try {
            Object headers = ReflectionUtility.call(logger, httpRequest, HEADERS);
            String traceparentHeader = getTraceparentHeader(logger, httpRequest);
            if (traceparentHeader != null) {
                logger.debug("Traceparent header already exists.");
                return;
            }
            Object newRawHeader = newRawHeader("traceparent", header);
            ImmutableLists.append(logger, headers, newRawHeader);
        } catch (ReflectionException e) {
            logger.error("Error occurred while attempting to decorate traceparent header", e);
        } catch (ClassNotFoundException e) {
            logger.error("Error occurred while attempting to decorate traceparent header due to class not found", e);
        }
    }

    /**
     * Mirrors `decorateTraceparentHeader` for the `tracestate` header, with the same two caught
     * exceptions.
     */
    protected static void decorateTracestateHeader(IADLogger logger, Object httpRequest, String header) {
        try {
            Object headers = ReflectionUtility.call(logger, httpRequest, HEADERS);
            String traceparentHeader = getTracestateHeader(logger, httpRequest);
            if (traceparentHeader != null) {
                logger.debug("Tracestate header already exists.");
                return;
            }
            Object newRawHeader = newRawHeader("tracestate", header);
            ImmutableLists.append(logger, headers, newRawHeader);
        } catch (ReflectionException e) {
            logger.error("Error occurred while attempting to decorate tracestate header", e);
        } catch (ClassNotFoundException e) {
            logger.error("Error occurred while attempting to decorate tracestate header due to class not found", e);
        }
    }

    /*HTTP headers are added as RawHeader instances created through the context class loader*/
    protected static Object newRawHeader(String key, String value) throws ClassNotFoundException, ReflectionException {
        // With `false`, `forName` loads the class without running its static initializer; that
        // runs later, when `newInstance` creates the first object.
        boolean initialize = false;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class<?> rawHeaderClass = Class.forName(RAW_HEADER, initialize, loader);
        Class[] types = Types.STRING_STRING_CLASS_ARRAY;
        Object[] values = new Object[]{key, value};
        // Calls the two-`String` constructor, with the key as the header name and the value as its
        // content.
        return ReflectionUtility.newInstance(rawHeaderClass, types, values);
    }

    protected static String getUri(IADLogger logger, Object httpRequest) {
        Object uri = ReflectionUtility.call(logger, httpRequest, "uri");
        Object path = ReflectionUtility.call(logger, uri, "path");
        // `String.valueOf` turns a null path into the text "null" rather than returning null.
        return String.valueOf(path);
    }

    protected static String getUrl(IADLogger logger, Object httpRequest) {
        Object uri = ReflectionUtility.call(logger, httpRequest, "uri");
        return String.valueOf(uri);
    }

    /**
     * Returns null when the request has no URI or when the rebuilt URI cannot be parsed.
     */
    public static HTTPHost createHTTPHost(IADLogger logger, Object invokedObject, Object httpRequest) {

        Object uriObject = ReflectionUtility.call(logger, httpRequest, "uri");
        if (uriObject == null) {
            logger.debug("Error fetching URI: URI obtained from request object is null");
            return null;
        }

        // An absolute URI already carries the host; a relative one (e.g. /hello-world) is resolved
        // against the host, port and SSL flag of the 'spray.can.client.HttpHostConnectionSlot'

        try {
            URI uri = new URI(uriObject.toString());
            if (uri.isAbsolute()) {
                return HttpHostUtil.httpHostConstructor(uri);
            }
        } catch (URISyntaxException e) {
            // A parse failure is only logged; control falls through to the relative-URI branch
            // below.
            logger.error("Error fetching Absolute URI from requestObject", e);
        }

        //The URI obtained is not absolute. Ex: /user for relative URI
        boolean ssl = (boolean) ReflectionUtility.getField(logger, invokedObject, SPRAY_CONNECTION_SSL);
        String scheme = ssl ? "https" : "http";
        String host = (String) ReflectionUtility.getField(logger, invokedObject, SPRAY_CONNECTION_HOST);
        int port = (int) ReflectionUtility.getField(logger, invokedObject, SPRAY_CONNECTION_PORT);

        String relativeUri = uriObject.toString();
        String stringURI = scheme + "://" + host + ":" + port + relativeUri;

        try {
            URI uri = new URI(stringURI);
            return HttpHostUtil.httpHostConstructor(uri);
        } catch (URISyntaxException e) {
            logger.error("Error fetching URI", e);
            return null;
        }
    }

    protected static String getHost(IADLogger logger, Object httpRequest) {
        Object uri = ReflectionUtility.call(logger, httpRequest, "uri");
        Object authority = ReflectionUtility.call(logger, uri, "authority");
        if (authority == null) {
            logger.debug("Authority is null!");
        }
        // Runs even when `authority` is null; the debug line above only records that case.
        return getHostFromAuthority(logger, authority);
    }

    protected static int getPort(IADLogger logger, Object httpRequest) {
        Object uri = ReflectionUtility.call(logger, httpRequest, "uri");
        Object authority = ReflectionUtility.call(logger, uri, "authority");
        if (authority == null) {
            logger.debug("Authority is null!");
        }
        return getPortFromAuthority(logger, authority);
    }

    protected static int getContentLength(IADLogger logger, Object httpRequest) {
        // Parses the `Content-Length` header value with 0 as the fallback. For example, a header
        // of "42" gives 42.
        return StringOperations.safeParseInteger(getHeaderValue(logger, httpRequest, CONTENT_LENGTH), 0);
    }

    protected static String getQuery(IADLogger logger, Object httpRequest) {
        Object uri = ReflectionUtility.call(logger, httpRequest, "uri");
        Object query = ReflectionUtility.call(logger, uri, "query");
        return String.valueOf(query);
    }

    protected static String[] getParameterValues(IADLogger logger, Object httpRequest, String value) {
        Object uri = ReflectionUtility.call(logger, httpRequest, "uri");
        Object query = ReflectionUtility.call(logger, uri, "query");

        Class[] types = Types.STRING_CLASS_ARRAY;
        Object[] values = new Object[]{value};
        Object vals = null;
        try {
            // Calls `getAll(String)` on the query object, passing the parameter name.
            vals = ReflectionUtility.invokeMethod(query, "getAll", types, values);
        } catch (ReflectionException e) {
            // Only an uncached failure is logged and returns null; a cached one falls through with
            // `vals` still null.
            if (!e.isCached()) {
                logger.error("Error in fetching parameter values", e);
                return null;
            }
        }
        return ImmutableLists.scalaListToArray(logger, vals, String.class);
    }

    protected static Set<String> getParameterNames(IADLogger logger, Object httpRequest) {
        Object uri = ReflectionUtility.call(logger, httpRequest, "uri");
        Object query = ReflectionUtility.call(logger, uri, "query");

        Object nameVsValue = ReflectionUtility.call(logger, query, "toMap");
        String[] paramValues = ImmutableMaps.getKeys(logger, nameVsValue, String.class);
        List<String> paramValuesList = Arrays.asList(paramValues);
        // Uses the keys of the query's `toMap` result; the `HashSet` drops key order.
        return new HashSet<>(paramValuesList);
    }

    private static String getHostFromAuthority(IADLogger logger, Object authority) {

        /*
            'authority' may be null; then a predefined value is returned as host name.

            When 'authority' is non-null its host could be NamedHost, IPv4 or IPv6.
            Its 'address' is the host value, else the predefined name is returned.
        */
        Object namedHost = ReflectionUtility.call(logger, authority, "host");
        // A missing host object, or a missing `address` on it, both yield the fixed name
        // "unresolved_server" instead of null.
        if (namedHost == null) {
            logger.debug("namedHost is null");
            return "unresolved_server";
        }
        String host = (String) ReflectionUtility.call(logger, namedHost, "address");
        if (host == null) {
            logger.debug("host is null");
            return "unresolved_server";
        }
        return host;
    }

    private static int getPortFromAuthority(IADLogger logger, Object authority) {
        Object port = ReflectionUtility.call(logger, authority, "port");
        if (port == null) {
            logger.debug("port is null");
            // A null port yields -1. A non-null value must be an `Integer`, or the cast throws
            // `ClassCastException`.
            return -1;
        }
        return (int) port;
    }

    public static String getScheme(IADLogger logger, Object httpRequest){
        Object uri = ReflectionUtility.call(logger, httpRequest, "uri");
        return getStringField(logger, uri, "scheme");
    }

    /**
     * The param values from the entry point, needs to match the signature of the entry point method
     * The current pointcuts:
     * <p>
     * [ContextClass, RouteRequestContextObject] for ContextClass.runSealedRoute
     * <p>
     * Hence params[1] needs to be the RouteRequestContextObject
     */
    protected static Object getHttpRequestForEntryPoint(IADLogger logger, Object[] params) {

        // Precondition: `params` is non-null with at least two elements; otherwise this throws,
        // unlike `getHttpRequestForExit`, which returns null.
        Object requestContext = params[1];
        return ReflectionUtility.call(logger, requestContext, "request");
    }

    /**
     * The param values here, needs to match the signature of the exit point
     * The params should be an object array of at least length 2, with the request context at index 1
     */
    protected static Object getHttpRequestForExit(IADLogger logger, Object[] params) {
        /* Based on the params list the RoutingContext should be at index 1*/
        if (params == null || params.length < 2) {
            // Guards index 1, so arrays of length 0 or 1 return null instead of throwing.
            logger.debug("Param values must be non-null and greater than length of 1");
            return null;
        }

        Object requestContext = params[1];
        return ReflectionUtility.call(logger, requestContext, "request");
    }

    protected static String getCorrelationHeader(IADLogger logger, Object httpRequest) {
        return getHeaderValue(logger, httpRequest, CORRELATION_HEADER_MATCHER);
    }

    protected static String getTraceparentHeader(IADLogger logger, Object httpRequest) {
        return getHeaderValue(logger, httpRequest, TRACEPARENT_HEADER_MATCHER);
    }

    protected static String getTracestateHeader(IADLogger logger, Object httpRequest) {
        return getHeaderValue(logger, httpRequest, TRACESTATE_HEADER_MATCHER);
    }

    /**
     * Shared across calls; each matcher holds only a final name, so one instance can serve every
     * request.
     */
    private static final HttpHeaderMatcher CORRELATION_HEADER_MATCHER
        = new HttpHeaderMatcher("singularityheader");

    private static final HttpHeaderMatcher TRACEPARENT_HEADER_MATCHER
        = new HttpHeaderMatcher("traceparent");

    private static final HttpHeaderMatcher TRACESTATE_HEADER_MATCHER
        = new HttpHeaderMatcher("tracestate");

    protected static String getHeaderValue(IADLogger logger, Object httpRequest, String headerKey) {
        // Builds a new matcher on every call, for names that have no shared constant.
        return getHeaderValue(logger, httpRequest, new HttpHeaderMatcher(headerKey));
    }

    protected static List<String> getHeaderNames(IADLogger logger, Object httpRequest) {
        // This is required to transform => Seq[RawHeader] (scala/Seq)
        Object headers = ReflectionUtility.getField(logger, httpRequest, HEADERS);
        // Reads the `headers` field directly, whereas the decorate methods obtain headers through
        // `ReflectionUtility.call`.
        return ImmutableLists.map(logger, headers, RAW_HEADER_TO_NAME);
    }

    /**
     * Maps each header element to its `name`. An element that is not a `RawHeader` maps to null.
     */
    private static final ImmutableListValueMapper<Object, String> RAW_HEADER_TO_NAME
        = new ImmutableListValueMapper<Object, String>() {
        @Override
        public String apply(Object o) {
            String headerName = null;
            try {
                if (!ReflectionUtility.isAssignableFrom(RAW_HEADER, o)) {
                    logger.debugParams("List element is not of expected type {}. Received {}",
                            new Object[]{RAW_HEADER, o.getClass()});
                    return null;
                }
            } catch (ClassNotFoundException e) {
                // If the `RawHeader` class cannot be loaded, the type check is skipped and `name`
                // is still read from the element.
                logger.error("Error occurred while transforming http headers", e);
            }
            headerName = (String) ReflectionUtility.call(HttpRequests.logger, o, "name");
            return headerName;
        }
    };

    /**
     * Search predicate for `ImmutableLists.valueSearch` that selects a header by its `name`
     * member.
     */
    private static class HttpHeaderMatcher implements ImmutableListValueSearchMatch {

        private final String headerName;

        public HttpHeaderMatcher(String headerName) {
            this.headerName = headerName;
        }

        @Override
        public boolean match(IADLogger logger, Object header) {
            String headerName = getStringField(logger, header, "name");
            // Exact, case-sensitive comparison; a header whose name is null never matches.
            return this.headerName.equals(headerName);
        }

        @Override
        public boolean returnOnFirstMatch() {
            // Ends the search at the first header with the name, so the first of several duplicate
            // headers wins.
            return true;
        }
    }

    protected static List<RequestCookie> getCookies(IADLogger logger, Object httpRequest) {
        // This is required to transform => Seq[HttpCookie] (scala/Seq)
        Object cookies = ReflectionUtility.call(logger, httpRequest, "cookies");
        // Converts spray cookies into `RequestCookie` objects through the mapper below.
        return ImmutableLists.map(logger, cookies, SPRAY_COOKIE_TO_AD_COOKIE);
    }

    private static final ImmutableListValueMapper<Object, RequestCookie> SPRAY_COOKIE_TO_AD_COOKIE
        = new ImmutableListValueMapper<Object, RequestCookie>() {
        @Override
        public RequestCookie apply(Object o) {
            try {
                // Elements that are not spray cookies map to null rather than to an empty cookie.
                if (!ReflectionUtility.isAssignableFrom(HTTP_COOKIE, o)) {
                    logger.debugParams("List element is not of expected type {}. Received {}",
                            new Object[]{HTTP_COOKIE, o.getClass()});
                    return null;
                }
            } catch (ClassNotFoundException e) {
                logger.error("Class is not found", e);
            }
            String name = (String) ReflectionUtility.call(logger, o, "name");
            String value = (String) ReflectionUtility.call(logger, o, "value");
            return new RequestCookie(name, value);
        }
    };

    private static String getHeaderValue(IADLogger logger, Object httpRequest, HttpHeaderMatcher headerMatcher) {

        // This is required to transform => Seq[RawHeader] (scala/Seq)

        Object headers = ReflectionUtility.getField(logger, httpRequest, HEADERS);
        // A null result means no header matched; the method then returns null instead of an empty
        // string.
        Object header = ImmutableLists.valueSearch(logger, headers, headerMatcher);
        if (header == null) {
            logger.debugParams("Failed to find a match for {}", new Object[]{headerMatcher});
            return null;
        }
        return getStringField(logger, header, "value");
    }

    protected static String getMethod(IADLogger logger, Object httpRequest) {
        Object method = ReflectionUtility.call(logger, httpRequest, "method");
        return String.valueOf(method);
    }

    private static String getStringField(IADLogger logger, Object toIntrospect, String fieldName) {
        // The value comes from calling the named member; a non-`String` result makes the cast
        // throw `ClassCastException`.
        return (String) ReflectionUtility.call(logger, toIntrospect, fieldName);
    }

    /*Field names of spray.can.client.HttpHostConnectionSlot*/
    private static final String SPRAY_CLIENT_CONNECTION = "spray$can$client$HttpHostConnectionSlot$$";
    /**
     * `createHTTPHost` reads these three fields, by their full prefixed names, from the invoked
     * connection slot.
     */
    private static final String SPRAY_CONNECTION_HOST = SPRAY_CLIENT_CONNECTION + "host";
    private static final String SPRAY_CONNECTION_PORT = SPRAY_CLIENT_CONNECTION + "port";
    private static final String SPRAY_CONNECTION_SSL = SPRAY_CLIENT_CONNECTION + "sslEncryption";

}
