/*
 * Correlates outgoing HTTP calls made through a transport driver by reaching, through reflection,
 * into the first intercepted argument. getServletContext calls getTransportContext on that
 * argument. The context it returns supplies the request message, which is read into an HTTPHost
 * (protocol, host, port, URI, query). It also supplies a field map, into which the correlation
 * header and the trace headers are put. Every reflective step catches its failures and logs them,
 * so a failure yields a null host or a skipped header instead of an exception in the intercepted
 * code.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TibcoBWServletTransportDriverTransactionDecorator extends AHTTPCorrelationInterceptor {

    /**
     * Position of this interceptor's entry in the registry enum, returned by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.TibcoBWServletTransportDriverTransactionDecorator.ordinal();
    private static final String NAME = "com.fenvetra.TibcoBWServletTransportDriverTransactionDecorator";
    private static final String DESC = "exit.http.TibcoBWTransportDriverHTTP";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.TibcoBWServletTransportDriverTransactionDecorator");
    /**
     * Map.put erases to (Object, Object), so this signature finds put on whatever Map
     * implementation the field map is.
     */
    private final static Class[] PUT_SIGNATURE = {Object.class, Object.class};
    private static final String GET_FIELD_MAP = "getFieldMap";
    private static final String PUT = "put";
    private static final String GET_REQUEST_MESSAGE = "getRequestMessage";
    private static final String GET_REQUEST_URI = "getRequestURI";
    private static final String GET_QUERY_STRING = "getQueryString";
    private static final String GET_SERVER_HOST = "getServerName";
    private static final String GET_SERVER_PORT = "getServerPort";
    private static final String GET_PROTOCOL = "getProtocol";
    
    @Inject
    public TibcoBWServletTransportDriverTransactionDecorator(
            SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className,
            String methodName, Object[] paramValues) {
        HTTPHost result = null;
        // A null context leaves result null, and the caller receives that as no host information.
        Object servletContext = getServletContext(paramValues[0]);
        if (servletContext != null) {
            try {
                Object requestObject = ReflectionUtility.invokeMethod(servletContext, GET_REQUEST_MESSAGE);
                String host = (String) ReflectionUtility.invokeMethod(requestObject, GET_SERVER_HOST);
                // The cast unboxes, so a null port from getServerPort throws NullPointerException,
                // which the generic catch below logs, leaving result null.
                int port = (Integer) ReflectionUtility.invokeMethod(requestObject, GET_SERVER_PORT);
                String uri = (String) ReflectionUtility.invokeMethod(requestObject, GET_REQUEST_URI);
                String query = (String) ReflectionUtility.invokeMethod(requestObject, GET_QUERY_STRING);
                String protocol = (String) ReflectionUtility.invokeMethod(requestObject, GET_PROTOCOL);
                // Reached only when all six reflective calls succeed; any failure before this
                // leaves result null.
                result = new HTTPHost(protocol, host, port, uri, query);
            } catch (ReflectionException re) {
                // A ReflectionException is logged only when isCached() is false; a cached one is
                // dropped silently.
                if (!re.isCached()) {
                    logger.error("Error getting host and port info.", re);
                }
            } catch (Exception e) {
                logger.error("Error getting host and port info.", e);
            }

        }
        return result;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className,
            String methodName, Object[] paramValues, Throwable thrownException, Object invocation,
            ICurrentTransactionContext context, int transformationId) {
        Object servletContext = getServletContext(paramValues[0]);
        if (servletContext == null) {
            logger.debug("Can't correlate, unable to get servlet context object");
            return;
        }
        try {
            // A null field map means there is nowhere to write the header, so the call is left
            // uncorrelated without logging.
            Map fieldMap = (Map) ReflectionUtility.invokeMethod(servletContext, GET_FIELD_MAP);
            if (fieldMap != null) {
                // With no transaction context the disabling header is sent instead, so whenever
                // the map exists some value goes out under "singularityheader".
                String transactionHeader = context != null ? TransactionCorrelator.getCorrelationHeader(context, context
                        .getCurrentExitCall()) : TransactionCorrelator.getDisablingCorrelationHeader();
                ReflectionUtility.invokeMethod(fieldMap, PUT, PUT_SIGNATURE, new Object[] { "singularityheader",
                        transactionHeader });
                logger.debugParams("Added transaction header {}", new Object[] { transactionHeader });
            }
        } catch (ReflectionException re) {
            if (!re.isCached()) {
                logger.error("Error adding correlation header.", re);
            }
        } catch (Exception e) {
            logger.error("Error adding correlation header.", e);
        }
    }

    
    @Override
	protected void propagateTraceContext(Object invokedObject,
			Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
		// Guards the paramValues[0] access below; a missing argument simply skips trace
		// propagation.
		if (paramValues == null || paramValues.length < 1) {
			return;
		}

		Object servletContext = getServletContext(paramValues[0]);

		if (servletContext == null) {
			return;
		}

		try {
            Map fieldMap = (Map) ReflectionUtility.invokeMethod(servletContext, GET_FIELD_MAP);
            if (fieldMap == null) {
            	return;
            }
            
            String traceparentHeader = traceContext.getTraceparent();
            // traceparent is required: when it is absent, neither header is written.
            if (traceparentHeader == null) {
                return;
            }
            
            ReflectionUtility.invokeMethod(fieldMap, PUT, PUT_SIGNATURE, new Object[] { "traceparent",
                    traceparentHeader });
            
            // tracestate is written only after traceparent has been put, so tracestate never goes
            // out alone.
            String tracestateHeader = traceContext.getTracestate();
            if (tracestateHeader == null) {
                return;
            }

            ReflectionUtility.invokeMethod(fieldMap, PUT, PUT_SIGNATURE, new Object[] { "tracestate",
                    tracestateHeader });

		} catch (ReflectionException e) {
			if (!e.isCached()) {
				logger.error("Error adding trace context header", e);
			}
		}
	}


    /**
     * Returns null when the reflective call fails, and every caller treats null as "cannot
     * correlate" and returns early.
     */
    private Object getServletContext(Object transportDriver) {
        String getTransportContext = "getTransportContext";
        Object result = null;
        try {
            result = ReflectionUtility.invokeMethod(transportDriver,  getTransportContext);
        } catch (ReflectionException re) {
            if (!re.isCached()) {
                logger.error("Error invoking method " + getTransportContext, re);
            }
        }
        return result;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

}
