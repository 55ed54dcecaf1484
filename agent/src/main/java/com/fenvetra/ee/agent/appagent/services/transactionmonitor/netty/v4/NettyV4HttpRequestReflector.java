/*
 * Reads and writes Netty v4 HTTP request data through reflection rather than typed Netty calls.
 * Getters for method, URI, headers, cookies and content length go through NettyV4Utils, with the
 * getter names for HTTP method and URI chosen by NettyV4Version. The channel helpers pull socket
 * addresses that NettyV4HttpMessagePayload and createHttpHost turn into host and port. The scheme
 * is not read from the request but looked up in the transaction monitor's cross-thread correlation
 * info, keyed by the request object. Most failures end in a debug log and a fallback: "" for
 * strings, 0 for content length, -1 for ports.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.ANettyHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Obtains info from http requests.
 */
@Singleton
public class NettyV4HttpRequestReflector extends ANettyHttpRequestReflector {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4.NettyV4HttpRequestReflector");

    private static final String EMPTY_STRING = "";
    private final NettyV4Utils nettyV4Utils;
    private final TransactionMonitor transactionMonitor;
    private final NettyV4Version nettyV4Version;

    @Inject
    public NettyV4HttpRequestReflector(TransactionMonitoringService tms, NettyV4Utils nettyV4Utils, NettyV4Version nettyV4Version) {
        // The monitor is fetched once at construction and reused by every getScheme call.
        this.transactionMonitor = tms.getTransactionMonitorInstance();
        this.nettyV4Utils = nettyV4Utils;
        this.nettyV4Version = nettyV4Version;
    }

    @Override
    public int getContentLength(Object request) {
        if (request != null) {
            // Integer.parseInt also throws NumberFormatException on null, so a missing header,
            // "12a", " 42" or a value past Integer.MAX_VALUE all end in 0.
            String contentLength = getHeader(request, "Content-Length");
            try {
                return Integer.parseInt(contentLength);
            } catch (NumberFormatException nfex) {
                logger.debug("Unable to get Content-Length");
                return 0;
            }
        }
        logger.debug("Unable to get Content-Length as request is null.");
        return 0;
    }

    @Override
    public String getHTTPMethod(Object request) {
        if (request != null) {
            // The getter name comes from NettyV4Version; a non-null result is then turned into its
            // name text by getHttpMethodName.
            Object httpMethod = nettyV4Utils.invokeMethod(request, "HttpMethod", nettyV4Version.getHttpMethodName(), logger);
            if (httpMethod != null) {
                return getHttpMethodName(httpMethod);
            }
        }
        logger.debug("Unable to retrieve HttpMethod from request.");
        return EMPTY_STRING;
    }

    /**
     * The logger parameter shadows the class logger, so these debug messages go to the caller's
     * logger. A null message gives "" but a missing header gives null, so callers must handle
     * both.
     */
    @Override
    public String getCorrelationHeader(IADLogger logger, Object message) {
        if (message == null) {
            logger.debug("Returning as request is null.");
            return EMPTY_STRING;
        }
        String corHeader = getHeader(message, "singularityheader");
        if (corHeader == null) {
            logger.debug("Correlation header is null");
        }
        return corHeader;
    }

    /**
     * Unlike getCorrelationHeader, both a null message and a missing header give null here.
     */
    @Override
    public String getTraceparentHeader(IADLogger logger, Object message) {
        if (message == null) {
            logger.debug("Returning as request is null.");
            return null;
        }

        String traceparentHeader = getHeader(message, "traceparent");
        if (traceparentHeader == null) {
            logger.debug("Traceparent header is null");
        }
        return traceparentHeader;
    }

    @Override
    public String getTracestateHeader(IADLogger logger, Object message) {
        if (message == null) {
            logger.debug("Returning as request is null.");
            return null;
        }
        String tracestateHeader = getHeader(message, "tracestate");
        if (tracestateHeader == null) {
            logger.debug("Tracestate header is null");
        }
        return tracestateHeader;
    }

    @Override
    public Map<String, String> getHeaderMap(IADLogger logger, Object message) {
        // A new map is filled on every call, so each caller gets its own; when no header could be
        // read, an empty map is returned along with a warning.
        final Map<String, String> headerValuesMap = new HashMap<String, String>();
        populateHeaders(headerValuesMap, message);
        if (headerValuesMap.isEmpty()) {
            logger.warn("Could not retrieve headers from io.netty.handler.codec.http.HttpRequest of netty v4");
        }
        return headerValuesMap;
    }

    protected void populateHeaders(Map<String,String> headerValuesMap, Object messageEvent) {
        nettyV4Utils.populateHeaders(headerValuesMap, messageEvent, "headers().names()", "headers().getAll");
    }

    @Override
    public String getURI(Object request) {
        if (request != null) {
            Object uri = nettyV4Utils.invokeMethod(request, "uri", nettyV4Version.getUriMethodName(), logger);
            if (uri != null) {
                return uri.toString();
            }
        }
        logger.debug("Unable to retrieve URI from request.");
        return EMPTY_STRING;
    }

    @Override
    protected Map<String, RequestCookie> fetchCookies(IADLogger logger, Object request) {
        Map<String, RequestCookie> decodedCookies;
        // The map lookup is case-sensitive, so only a header key stored exactly as "Cookie" is
        // decoded.
        String str = getHeaderMap(logger, request).get("Cookie");
        decodedCookies = CookieUtility.decode(str);
        // The dump string, one "CookieKey=name;value###" entry per cookie, is built only when
        // debug logging is on, so normal runs skip the loop.
        if (decodedCookies.size() > 0 && logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            for (String name : decodedCookies.keySet()) {
                sb.append("CookieKey=").append(name).append(";").append(decodedCookies.get(name)).append("###");
            }
            logger.debug(sb.toString());
        }
        return decodedCookies;
    }

    @Override
    public String getScheme(Object request) {
        if (request != null) {
            // The scheme must have been stored earlier as a String under this request object. A
            // non-String value would throw ClassCastException, and a missing entry falls back to
            // "http".
            Object retVal = transactionMonitor.lookupObjectAcrossThreadsCorrelationInfo(request);
            if (retVal != null) {
                return (String) retVal;
            }
        }
        logger.debug("Unable to retrieve the scheme.");
        return "http";
    }

    protected Object getChannel(Object ctx) {
        if (ctx == null) {
            logger.debug("ChannelHandlerContext object is null.");
            return null;
        }
        return nettyV4Utils.getChannelFromCtx(logger, ctx);
    }

    protected Object getLocalAddressInfo(Object channel) {
        // Reflectively calls localAddress on the channel; the result is the socket address object
        // that getHostInfo and getPortInfo read.
        return nettyV4Utils.invokeMethod(channel, "localAddressInfo", "localAddress", logger);
    }

    protected Object getRemoteAddressInfo(Object channel) {
        return nettyV4Utils.invokeMethod(channel, "remoteAddressInfo", "remoteAddress", logger);
    }

    protected String getHostInfo(Object addrInfo, String getterChain) {
        Object hostInfo = null;
        if (addrInfo != null) {
            // Reads the host name, or with NettyV4Constants.GET_HOST_ADDRESS_GETTER_CHAIN the
            // numeric address, through the holder field of the socket address. If the reflection
            // fails, this gives "".
            hostInfo = ReflectionUtility.invokeSimpleGetterRecursiveWithString(addrInfo, getterChain);
            if (hostInfo == null) {
                logger.debug("Unable to retrieve host info.");
            }
        } else {
            logger.debug("Unable to retrieve host info as addrInfo is null.");
        }
        // Any failure, whether a null addrInfo or a failed getter chain, ends in "" rather than
        // null, so callers never get a null host from this method.
        return hostInfo != null ? (String) hostInfo : EMPTY_STRING;
    }

    protected int getPortInfo(Object addrInfo) {
        Object portInfo = null;
        if (addrInfo != null) {
            // The port is read through the socket address's holder field. A result that is not an
            // Integer would throw ClassCastException at the cast below, and any failure gives -1.
            portInfo = ReflectionUtility.invokeSimpleGetterRecursiveWithString(addrInfo, "holder.getPort()");
            if (portInfo == null) {
                logger.debug("Unable to retrieve port info.");
            }
        } else {
            logger.debug("Unable to retrieve port info as addrInfo is null.");
        }
        return portInfo != null ? (Integer) portInfo : -1;
    }

    public void addCorrelationHeader(Object request, String header) {
        addHeader(request, "singularityheader", header);
    }

    public void addTraceparentHeader(Object request, String header) {
        addHeader(request, "traceparent", header);
    }

    public void addTracestateHeader(Object request, String header) {
        addHeader(request, "tracestate", header);
    }

    private void addHeader(Object request, String headerName, String header) {
        Object headers = null;
        try {
            // There are two reflective steps that can each fail: fetching the headers object, then
            // calling set on it. Only exceptions not marked as cached are logged.
            headers = ReflectionUtility.invokeMethod(request, "headers");
        } catch (ReflectionException ex) {
            if (!ex.isCached()) {
                logger.debug("Unable to retrieve headers.", ex);
            }
        }
        if (headers == null) {
            logger.debug("Unable to add header as request headers object is null.");
            return;
        }
        try {
            // With Netty's HttpHeaders, set replaces any values already under that name, so a
            // header added twice keeps only the last value.
            ReflectionUtility.invokeMethod(headers, "set", Types.STRING_OBJECT_CLASS_ARRAY, new Object[]{headerName, header});
        } catch (ReflectionException ex) {
            if (!ex.isCached()) {
                logger.debug("Unable to add header with name " + headerName, ex);
            }
        }

    }

    /**
     * Builds the host of an exit call from the channel's remote address and the path and query of the given URI.
     */
    public HTTPHost createHttpHost(boolean isSsl, Object channel, String stringUri) {
        String scheme = isSsl ? "https" : "http";
        Object remoteAddrInfo = getRemoteAddressInfo(channel);
        // The backend keeps the host name the channel was connected to.
        String remoteAddr = getHostInfo(remoteAddrInfo, "holder.addr.getHostName()");
        int remotePort = getPortInfo(remoteAddrInfo);
        // Precondition: stringUri must not be null, since new URI(null) throws
        // NullPointerException, which is not caught here. Example: "/api/items?id=7" gives path
        // "/api/items" and query "id=7", while "/a b" fails to parse and leaves both null.
        URI uri = createURI(stringUri);
        String path = null;
        String query = null;
        if (uri != null) {
            path = uri.getPath();
            query = uri.getQuery();
        } else {
            logger.debug("Unable to retrieve path and query info from URI as URI is null.");
        }
        return new HTTPHost(scheme, remoteAddr, remotePort, path, query);
    }

    private URI createURI(String uri) {
        URI tempUri = null;
        try {
            tempUri = new URI(uri);
        } catch (URISyntaxException urex) {
            logger.debug("Error in creating URI.", urex);
        }
        return tempUri;
    }

    private String getHttpMethodName(Object httpMethod) {
        // Reads name from the method object through the same getter-chain helper; a null result
        // becomes "".
        Object httpMethodName = ReflectionUtility.invokeSimpleGetterRecursiveWithString(httpMethod, "name");
        return httpMethodName == null ? EMPTY_STRING : httpMethodName.toString();
    }
}
