/*
 * Adapts a Netty upstream message event, held as a plain Object, to OtelPropagator so trace
 * context can be read from the event's message headers. getCarrier hands back the event given to
 * the constructor. get walks to the headers object and looks one key up, all by reflection. Only
 * reading is done here: keys returns null and set leaves the carrier unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

public class NettyOrderedUpstreamMessageEventPropagator implements OtelPropagator<Object> {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.NettyOrderedUpstreamMessageEventPropagator");
    /**
     * Returned unchanged by getCarrier; get reads from whatever carrier it is passed, since its
     * parameter of the same name hides this field.
     */
    private final Object nettyOrderedUpstreamMessageEventRequest;

    public NettyOrderedUpstreamMessageEventPropagator(Object nettyOrderedUpstreamMessageEventRequest) {
        this.nettyOrderedUpstreamMessageEventRequest = nettyOrderedUpstreamMessageEventRequest;
    }


    @Override
    public Object getCarrier() {
        return nettyOrderedUpstreamMessageEventRequest;
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        return null;
    }

    @Override
    public String get(Object nettyOrderedUpstreamMessageEventRequest, String key) {
        Object result = null;

        if (nettyOrderedUpstreamMessageEventRequest != null) {
            try {
                Class[] paramClz = Types.STRING_CLASS_ARRAY;
                Object[] params = new Object[]{key};
                result = ReflectionUtility.invokeSimpleGetterRecursive(nettyOrderedUpstreamMessageEventRequest,
                        new String[]{"getMessage", "headers"});
                result = ReflectionUtility.invokeMethod(result, "get", paramClz, params);

            } catch (ReflectionException e) {
                // Only exceptions that do not report isCached() are logged, and then only at debug
                // level; the lookup still returns null.
                if (!e.isCached()) {
                    logger.debugParams("Unable to get header due to " + e, new Object[0]);

                }
            }
        }
        if (result == null) {
            return null;
        }
        // Any non-null header value is turned into text with String.valueOf, so a non-String value
        // comes back as its toString form.
        return String.valueOf(result);

    }

    @Override
    public void set(Object nettyOrderedUpstreamMessageEventRequest, String key, String value) {

    }
}
