/*
 * Reads request and response details from Reactor Netty objects using reflection only. Request
 * data goes from the object's "nettyRequest" field to its headers() map, and getHeader does the
 * lookup; host, port, cookies and the correlation and trace headers all go through getHeader.
 * Socket addresses and ports come from the request's channel() instead. Most failures are logged
 * and then turned into a fallback value: null, "", "unknown" or -1. The class holds no state, so
 * one singleton can serve every caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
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
public class ReactorNettyReflectorUtils {

    @Inject
    public ReactorNettyReflectorUtils() {
    }

    /**
     * Each call runs the whole reflective chain again (request, nettyRequest, headers(),
     * get(CharSequence)). The result is null if any step fails; otherwise it is whatever the map's
     * get returns.
     */
    String getHeader(IADLogger logger, Object request, String headerName) {
        String header = null;
        Object headerMap = this.getHeaderMap(logger, request);
        if (headerMap != null) {
            try {
                header = (String)ReflectionUtility.invokeMethod(headerMap, "get", new Class[]{CharSequence.class}, new Object[]{headerName});
            } catch (ReflectionException e) {
                // Failures are logged only when the exception's isCached() is false. The same rule
                // applies in the other catch blocks of this class, except in getResponse.
                if (!e.isCached()) {
                    logger.error("Unable to retrieve header " + headerName + " value from request headers");
                }
            }
        }
        return header;
    }

    String getHost(IADLogger logger, Object request) {
        String hostPortHeader = this.getHeader(logger, request, "host");
        String host = "unknown";
        if (hostPortHeader != null) {
            // The part before the first colon is the host, so "example.com:8080" gives
            // "example.com". A value with no colon is kept whole.
            host = hostPortHeader.split(":")[0];
        }
        return host;
    }

    int getPort(IADLogger logger, Object request) {
        String hostPortHeader = this.getHeader(logger, request, "host");
        int port = -1;
        if (hostPortHeader != null) {
            String[] hostPort = hostPortHeader.split(":");
            // Only a "host:port" value yields a port. "example.com" gives -1, "example.com:8080"
            // gives 8080, and "example.com:abc" logs the error and keeps -1.
            if (hostPort.length >= 2) {
                try {
                    port = Integer.parseInt(hostPort[1]);
                } catch (NumberFormatException e) {
                    logger.debug("Unable to retrieve port from request");
                }
            }
        }
        return port;
    }

    Object getHeaderMap(IADLogger logger, Object request) {
        Object nettyRequest = this.getNettyRequest(logger, request);
        Object headerMap = null;
        if (nettyRequest != null) {
            try {
                headerMap = ReflectionUtility.invokeMethod(nettyRequest, "headers");
            } catch (ReflectionException e) {
                if (!e.isCached()) {
                    logger.error("Unable to retrieve header map from request");
                }
            }
        }
        return headerMap;
    }

    String getLocalAddr(IADLogger logger, Object request) {
        Object channel = this.getChannel(logger, request);
        String localAddr = "";
        if (channel != null) {
            // The path string walks localAddress(), then the holder field, then addr, then
            // getHostAddress().
            localAddr = (String)ReflectionUtility.invokeSimpleGetterRecursiveWithString(channel, "localAddress().holder.addr.getHostAddress()");
        }
        // Only a null from the reflective path is logged. A missing channel leaves "" in place and
        // returns without any message.
        if (localAddr == null) {
            logger.debug("Unable to retrieve Local Addr from request");
        }
        return localAddr != null ? localAddr : "";
    }

    String getRemoteAddr(IADLogger logger, Object request) {
        Object channel = this.getChannel(logger, request);
        String remoteAddr = "";
        if (channel != null) {
            remoteAddr = (String)ReflectionUtility.invokeSimpleGetterRecursiveWithString(channel, "remoteAddress().holder.addr.getHostAddress()");
        }
        if (remoteAddr == null) {
            logger.debug("Unable to retrieve Remote Addr from request");
        }
        return remoteAddr != null ? remoteAddr : "";
    }

    int getLocalPort(IADLogger logger, Object request) {
        Object channel = this.getChannel(logger, request);
        // The boxed value starts at -1, so a missing channel returns -1 without logging, the same
        // as the address methods.
        Integer localPort = -1;
        if (channel != null) {
            localPort = (Integer)ReflectionUtility.invokeSimpleGetterRecursiveWithString(channel, "localAddress().holder.getPort()");
        }
        if (localPort == null) {
            logger.debug("Unable to retrieve Local Port from request");
        }
        // Unboxing a null Integer would throw NullPointerException, so the null check must come
        // before the conversion to int.
        return localPort == null ? -1 : localPort;
    }

    int getRemotePort(IADLogger logger, Object request) {
        Object channel = this.getChannel(logger, request);
        Integer remotePort = -1;
        if (channel != null) {
            remotePort = (Integer)ReflectionUtility.invokeSimpleGetterRecursiveWithString(channel, "remoteAddress().holder.getPort()");
        }
        if (remotePort == null) {
            logger.debug("Unable to retrieve Remote Port from request");
        }
        return remotePort == null ? -1 : remotePort;
    }

    String getScheme(IADLogger logger, Object request) {
        // This path reads nettyRequest itself and does not call getNettyRequest. It returns the
        // protocol name of the HTTP version (for example "HTTP"), not "http" or "https".
        String scheme = (String)ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, "nettyRequest.getProtocolVersion().protocolName");
        if (scheme == null) {
            logger.debug("Unable to get Scheme");
        }
        return scheme != null ? scheme : "";
    }

    String getURI(IADLogger logger, Object request) {
        Object nettyRequest = this.getNettyRequest(logger, request);
        String uri = "";
        if (nettyRequest != null) {
            try {
                uri = (String)ReflectionUtility.invokeMethod(nettyRequest, "getUri");
            } catch (ReflectionException e) {
                if (!e.isCached()) {
                    logger.debug("Unable to get URI");
                }
            }
        }
        // If the call fails, uri keeps its "" default. If getUri returns null, this line maps it
        // to "".
        return uri != null ? uri : "";
    }

    String getHTTPMethod(IADLogger logger, Object request) {
        Object nettyRequest = this.getNettyRequest(logger, request);
        Object httpMethod = null;
        if (nettyRequest != null) {
            httpMethod = ReflectionUtility.invokeSimpleGetterRecursiveWithString(nettyRequest, "getMethod().name");
        }
        if (httpMethod == null) {
            logger.debug("Unable to retrieve http method from request");
        }
        // The name object found by the reflective path is turned into text with toString().
        return httpMethod != null ? httpMethod.toString() : "";
    }

    Object getChannel(IADLogger logger, Object request) {
        Object channel = null;
        try {
            channel = ReflectionUtility.invokeMethod(request, "channel");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debug("Unable to get channel from request");
            }
        }
        return channel;
    }

    Object getNettyRequest(IADLogger logger, Object request) {
        Object nettyRequest = null;
        if (request != null) {
            try {
                // The netty request is read directly from a field named nettyRequest; no getter
                // method is called.
                nettyRequest = ReflectionUtility.getField(request, "nettyRequest");
            } catch (ReflectionException e) {
                if (!e.isCached()) {
                    logger.error("Unable to retrieve netty request");
                }
            }
        }
        return nettyRequest;
    }

    Object getResponseHeader(IADLogger logger, Object response) {
        Object headers = null;
        if (response != null) {
            try {
                // Response headers are read from the "headers" field, not through a method call.
                headers = ReflectionUtility.getField(response, "headers", true);
            } catch (ReflectionException e) {
                if (!e.isCached()) {
                    logger.debug("Unable to retrieve headers from response");
                }
            }
        }
        return headers;
    }

    void addResponseHeader(IADLogger logger, Object headers, String key, String value) {
        try {
            // The parameter type array from Types selects which add overload is called, and key
            // and value are passed in that order.
            ReflectionUtility.invokeMethod(headers, "add", Types.STRING_OBJECT_CLASS_ARRAY, new Object[]{key, value});
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debugParams("Unable to add header to netty response with key={}, value={}", new Object[]{key, value});
            }
        }
    }

    Object getResponse(IADLogger logger, Object operations) {
        Object response = null;
        try {
            response = ReflectionUtility.getField(operations, "nettyResponse");
        } catch (ReflectionException e) {
            // Unlike the other methods, this catch logs every failure without checking isCached().
            logger.debug("Error in retrieving response object from exchange object");
        }
        return response;
    }

    List<RequestCookie> getRequestCookies(IADLogger logger, Object request) {
        String cookieString = this.getHeader(logger, request, "Cookie");
        Map<String, RequestCookie> cookieMap = null;
        // A missing or empty Cookie header skips decoding, so the method returns an empty list
        // rather than null.
        if (!StringOperations.isEmpty(cookieString)) {
            cookieMap = CookieUtility.decode(cookieString);
        }
        // The list always holds the values of the decoded map, so its order and any handling of
        // repeated cookie names follow CookieUtility.decode.
        return (List)(cookieMap != null ? new ArrayList(cookieMap.values()) : new ArrayList());
    }

    String getCorrelationHeader(IADLogger logger, Object request) {
        return this.getHeader(logger, request, "singularityheader");
    }

    String getTraceparentHeader(IADLogger logger, Object request) {
        return this.getHeader(logger, request, "traceparent");
    }

    String getTracestateHeader(IADLogger logger, Object request) {
        return this.getHeader(logger, request, "tracestate");
    }
}
