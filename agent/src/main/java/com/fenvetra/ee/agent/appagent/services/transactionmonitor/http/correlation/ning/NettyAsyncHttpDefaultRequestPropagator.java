/*
 * Adapts an HTTP request object, held only as Object, to the OtelPropagator interface so that
 * trace headers can be written to it and read from it by reflection. set routes the keys
 * traceparent, tracestate and baggage to the matching NingReflector calls and logs any other key.
 * get calls getHeaders() on the carrier and then get(String) on the result, and returns that value
 * as text or null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import javax.annotation.Nullable;

public class NettyAsyncHttpDefaultRequestPropagator implements OtelPropagator<Object> {

    private static final IADLogger logger = ADLoggerFactory.getLogger(
            "com.fenvetra.OpenTelemetry.NettyAsyncHttpDefaultRequestPropagator");

    /**
     * Kept exactly as given and may be null; set and get act on the object passed to them, not on
     * this field.
     */
    private final Object nettyAsyncHttpDefaultRequest;

    public NettyAsyncHttpDefaultRequestPropagator(Object nettyAsyncHttpDefaultRequest) {
        this.nettyAsyncHttpDefaultRequest = nettyAsyncHttpDefaultRequest;
    }

    @Override
    public Object getCarrier() {
        return nettyAsyncHttpDefaultRequest;
    }

    @Override
    public void set(Object nettyAsyncHttpDefaultRequest, String key, String value) {
        // A null request is logged at debug level and nothing is written.
        if (nettyAsyncHttpDefaultRequest != null) {
            if ("traceparent".equals(key)) {
                NingReflector.addTraceparentHeader(logger, nettyAsyncHttpDefaultRequest, value);
            } else if ("tracestate".equals(key)) {
                NingReflector.addTracestateHeader(logger, nettyAsyncHttpDefaultRequest, value);
            } else if ("baggage".equals(key)) {
                // Of the three header calls, only the baggage call passes the header name
                // explicitly.
                NingReflector.addBaggageHeader(logger, nettyAsyncHttpDefaultRequest, value, "baggage");
            } else {
                logger.debug("Header not found");
            }
        } else {
            logger.debug("Request object null, check if providing correct request object to the propagator");
        }
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        return null;
    }

    @Nullable
    @Override
    public String get(@Nullable Object nettyDefaultFullHttpRequest, String key) {
        Object result = null;
        if (nettyDefaultFullHttpRequest != null) {
            try {
                // This one-String parameter list selects a get(String) method on the headers
                // object, with key as its sole argument.
                Class[] paramClz = Types.STRING_CLASS_ARRAY;
                Object[] params = new Object[1];
                params[0] = key;

                result = ReflectionUtility.invokeMethod(nettyDefaultFullHttpRequest, "getHeaders");
                result = ReflectionUtility.invokeMethod(result, "get", paramClz, params);
            } catch (ReflectionException e) {
                // Only exceptions whose isCached() is false are logged; in both cases the lookup
                // ends with a null result.
                if(!e.isCached()) {
                    logger.debug("Unable to get header due to " + e);
                }
                result = null;
            }
        }

        if (result == null) {
            return null;
        }

        // String.valueOf turns a header value that is not a String into its toString form.
        return String.valueOf(result);
    }
}
