/*
 * Writes and reads headers on an HTTP client request held as a plain Object, using reflection. set
 * calls addHeader(key, value) on the carrier. get calls getLastHeader(key) and then getValue on
 * the returned header object. Both methods act on the carrier argument, not the stored field, and
 * do nothing or return null when that argument is null. Reflection failures are logged at debug
 * level and are not rethrown.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.annotation.Nullable;

public class HttpUriRequestPropagator implements OtelPropagator<Object> {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.HttpUriRequestPropagator");
    /**
     * Reference passed to the constructor; getCarrier returns it unchanged.
     */
    private Object httpUriRequest;

    public HttpUriRequestPropagator(Object httpUriRequest) {
        this.httpUriRequest = httpUriRequest;
    }

    @Override
    public Object getCarrier() {
        return this.httpUriRequest;
    }

    @Override
    public void set(Object httpUriRequest, String key, String value) {
        if (httpUriRequest != null) {
            try {
                Class[] paramClz = {String.class, String.class};
                Object[] params = {key, value};
                ReflectionUtility.invokeMethod(httpUriRequest, "addHeader", paramClz, params);
            } catch (Exception e) {
                logger.debug("Unable to add header");
            }
        }
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        return null;
    }

    @Nullable
    @Override
    public String get(@Nullable Object httpUriRequest, String key) {
        Object result = null;

        if (httpUriRequest != null) {
            try {
                Class[] paramClz = {String.class};
                Object[] params = {key};
                // getLastHeader returns the header object, not its value; getValue is then called
                // on that object to read the value alone.
                result = ReflectionUtility.invokeMethod(httpUriRequest, "getLastHeader", paramClz, params);
                if (result != null) {
                    result = ReflectionUtility.invokeMethod(result, "getValue", new Class[0], new Object[0]);
                }
            } catch (ReflectionException e) {
                logger.debug("Unable to get header");
            }
        }

        if (result == null) {
            return null;
        }

        return String.valueOf(result);
    }
}
