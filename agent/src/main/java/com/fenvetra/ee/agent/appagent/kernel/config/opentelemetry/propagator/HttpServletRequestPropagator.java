/*
 * Reads trace headers from a servlet-style request held as a plain Object, calling its
 * getHeader(String) method through reflection. Any object with such a method can serve as the
 * carrier. get works on the carrier passed to it, not on the stored field; callers normally pass
 * getCarrier's result. Failures are logged at debug level and read as a missing header.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.propagator;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.annotation.Nullable;

public class HttpServletRequestPropagator implements OtelPropagator<Object> {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OpenTelemetry.HttpServletRequestPropagator");
    /**
     * Reference passed to the constructor; getCarrier returns it unchanged.
     */
    private Object httpServletRequest;

    public HttpServletRequestPropagator(Object httpServletRequest) {
        this.httpServletRequest = httpServletRequest;
    }

    @Override
    public Object getCarrier() {
        return this.httpServletRequest;
    }

    @Override
    public Iterable<String> keys(Object carrier) {
        return null;
    }

    @Nullable
    @Override
    public String get(@Nullable Object httpServletRequest, String key) {
        Object result = null;

        if (httpServletRequest != null) {
            try {
                Class[] paramClz = {String.class};
                Object[] params = {key};
                result = ReflectionUtility.invokeMethod(httpServletRequest, "getHeader", paramClz, params);
            } catch (Exception e) {
                logger.debug("Unable to fetch header");
            }
        }

        if (result == null) {
            return null;
        }

        return String.valueOf(result);
    }

    @Override
    public void set(@Nullable Object carrier, String key, String value) {
    }
}
