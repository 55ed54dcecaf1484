/*
 * Lets OpenTelemetry trace propagation read and write headers on a Netty request object without a
 * compile-time Netty type. Both `set` and `get` call `headers()` on the given carrier by
 * reflection. They then call `add` or `get` on the returned headers object. A
 * `ReflectionException` is caught and may be logged; it is not passed to the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import javax.annotation.Nullable;

public class NettyDefaultFullHttpRequestPropagator implements OtelPropagator<Object> {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.NettyDefaultFullHttpRequestPropagator");
    /**
     * Returned by `getCarrier`; `set` and `get` act on whatever carrier argument they are given
     * instead.
     */
    private final Object nettyDefaultFullHttpRequest;

    public NettyDefaultFullHttpRequestPropagator(Object nettyDefaultFullHttpRequest) {
        this.nettyDefaultFullHttpRequest = nettyDefaultFullHttpRequest;
    }

    @Override
    public Object getCarrier() {
        return nettyDefaultFullHttpRequest;
    }

    @Override
    public void set(Object nettyDefaultFullHttpRequest, String key, String value) {
        if (nettyDefaultFullHttpRequest != null) {
            try {
                // The parameter types select the two-argument `add` overload; the key goes first
                // and the value second.
                Class[] paramClz = Types.STRING_OBJECT_CLASS_ARRAY;

                // The order of these values must match the order in `paramClz`.
                Object[] params = new Object[]{key, value};
                // When a reflective call fails, nothing is added and the exception is handled in
                // the catch below.
                Object httpHeader = ReflectionUtility.invokeMethod(nettyDefaultFullHttpRequest, "headers");
                // we don't care about return value
                ReflectionUtility.invokeMethod(httpHeader, "add", paramClz, params);
            } catch (ReflectionException e) {
                // Log output is skipped for exceptions that report themselves as cached.
                if (!e.isCached()) {
                    logger.debug("Unable to add header due to " + e);
                }
            }
        } else {
            logger.debug("Request object null, check if providing correct request object to the propagator");
        }
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        // Returns null, not an iterable, so callers of `keys` must check for null.
        return null;
    }

    @Override
    @Nullable
    public String get(@Nullable Object nettyDefaultFullHttpRequest, String key) {
        Object result = null;
        if (nettyDefaultFullHttpRequest != null) {
            try {
                Class[] paramClz = Types.STRING_CLASS_ARRAY;
                Object[] params = new Object[]{key};
                // `result` first holds the headers object, then is replaced by the header value.
                result = ReflectionUtility.invokeMethod(nettyDefaultFullHttpRequest, "headers");
                result = ReflectionUtility.invokeMethod(result, "get", paramClz, params);
            } catch (ReflectionException e) {
                if (!e.isCached()) {
                    logger.debug("Unable to get header due to " + e);
                }
            }
        }
        // A null result covers three cases: a null carrier, a reflection failure, and a header
        // that is absent.
        if (result == null) return null;
        // A non-string header value is turned into text with `String.valueOf`.
        return String.valueOf(result);
    }
}
