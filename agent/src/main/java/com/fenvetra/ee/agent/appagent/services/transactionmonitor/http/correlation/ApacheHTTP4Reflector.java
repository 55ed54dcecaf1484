/*
 * Writes the correlation, traceparent and tracestate headers onto an Apache HTTP request object by
 * reflectively calling its setHeader(String, String). The three public setters only fix the header
 * name and pass through one private helper. The helper skips a null request and contains any
 * ReflectionException, so header writing never throws to the caller. In Apache HttpCore, setHeader
 * replaces an existing header of the same name instead of adding a second one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class ApacheHTTP4Reflector implements IApacheHTTPReflector {

    public static final String SET_HEADER_METHOD_NAME = "setHeader";
    private static final Class[] SET_HEADER_METHOD_PARAMS = new Class[]{String.class, String.class};

    /**
     * Supplied by the owning decorator, so messages appear under that decorator's category.
     */
    private final IADLogger logger;

    public ApacheHTTP4Reflector(IADLogger logger) {
        this.logger = logger;
    }

    @Override
    public void setCorrelationHeader(Object httpObjectToDecorate, String correlationHeader) {
        setHeader(httpObjectToDecorate, "singularityheader", correlationHeader);
    }

    @Override
    public void setTraceparentHeader(Object httpObjectToDecorate, String traceparentHeader) {
        setHeader(httpObjectToDecorate, "traceparent", traceparentHeader);
    }

    @Override
    public void setTracestateHeader(Object httpObjectToDecorate, String tracestateHeader) {
        setHeader(httpObjectToDecorate, "tracestate", tracestateHeader);
    }

    private void setHeader(Object httpObjectToDecorate, String headerName, String header) {
        // A null request is only noted at debug level and no header is written.
        if (httpObjectToDecorate == null) {
            logger.debug("HttpRequest is null!");
            return;
        }

        try {
            ReflectionUtility.invokeMethod(httpObjectToDecorate,
                    SET_HEADER_METHOD_NAME,
                    SET_HEADER_METHOD_PARAMS,
                    new Object[]{headerName, header});
        } catch (ReflectionException re) {
            // Only exceptions whose isCached() is false are logged; a cached one is dropped
            // without a message.
            if (!re.isCached()) {
                logger.warn("Error setting HTTP header with name [" + headerName + "]" + re.getMessage(), re.getCause());
            }
        }
    }
}
