/*
 * Writes correlation and trace context headers into the transport headers map held on a Synapse
 * message context, by overriding hooks of AHTTPCorrelationInterceptor. propagateTransactionContext
 * puts singularityheader. propagateTraceContext puts traceparent, and then tracestate when it is
 * present. getHostAndPortInfo parses an endpoint reference's address into an HTTPHost. Both header
 * methods find the map through getTransportHeaders, which reads the TRANSPORT_HEADERS local
 * property. If that property is missing, it creates a case-insensitive map and attaches it to the
 * context, so that the headers put afterwards stay on the context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request.MessageContext2Reflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.URI;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Puts the correlation and trace context headers into the transport headers
 * of the Synapse message context.
 */
@Deprecated
@Singleton
public class SynapseHttpCorrelationInterceptor extends AHTTPCorrelationInterceptor {


    private static final int ID = FastInterceptorClassRegistry.Id.SynapseHttpCorrelationInterceptor.ordinal();

    private static final String NAME = "com.fenvetra.SynapseHttpCorrelationInterceptor";
    private static final String DESC = "exit.http.Synapse";

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.synapse.SynapseHttpCorrelationInterceptor");

    // constants
    private static final String TRANSPORT_HEADERS_KEY = "TRANSPORT_HEADERS";
    
    /**
     * The argument array for getLocalProperty, built once and reused on every lookup.
     */
    private final static Object[] GET_LOCAL_HEADERS_PARAM = { TRANSPORT_HEADERS_KEY };

    @Inject
    public SynapseHttpCorrelationInterceptor(SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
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

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String method,
            Object[] paramValue, Throwable exception, Object returnValue, ICurrentTransactionContext currentTransaction, int indx) {
        // With no current transaction the disabling correlation header is used instead, so
        // whenever the map is found, a singularityheader is written in both cases.
        String singularityHeader = currentTransaction != null ? TransactionCorrelator.getCorrelationHeader(currentTransaction,
                currentTransaction.getCurrentExitCall()) : TransactionCorrelator.getDisablingCorrelationHeader();

        logger.debugParams("Synapse HTTP interceptor propagating transaction context with header: {}", new Object[] {singularityHeader});

        try {

            Map<String, String> transportHeaders = getTransportHeaders(paramValue);
            // A null map comes back only when paramValue itself is null; otherwise
            // getTransportHeaders returns the existing map or a newly attached one.
            if (transportHeaders == null) {
                return;
            } else {
                // put replaces any earlier singularityheader entry, and when the map was created
                // here the key is matched without regard to case.
                transportHeaders.put("singularityheader", singularityHeader);
            }

        } catch (ReflectionException e) {
            logger.warn("Failed to set correlation header", e);
        }
    }


    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValue, Throwable exception, Object returnValue,
            TraceContext traceContext) {
        try {
            Map<String, String> transportHeaders = getTransportHeaders(paramValue);
            if (transportHeaders == null) {
                return;
            } else {
                String traceparent = traceContext.getTraceparent();
                // Without a traceparent neither header is written, and tracestate is only looked
                // at after traceparent has been stored.
                if (traceparent == null) {
                    return;
                } else {
                    transportHeaders.put("traceparent", traceparent);
                    String tracestate = traceContext.getTracestate();
                    if (tracestate == null) {
                        return;
                    } else {
                        transportHeaders.put("tracestate", tracestate);
                    }
                }
            }
        } catch (ReflectionException e) {
            logger.warn("Failed to set trace context headers", e);
        }
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String method, Object[] paramValue) {
        HTTPHost hostInfo = null;
        // Here the first argument is treated as an endpoint reference that has getAddress, not as
        // the message context that getTransportHeaders takes from the same array.
        Object endpointReference = paramValue[0];
        try {
            if (endpointReference != null) {
                String address = (String) ReflectionUtility.invokeMethod(endpointReference, "getAddress");
                URI uri = new URI(address);
                hostInfo = HttpHostUtil.httpHostConstructor(uri);
            }
        } catch (Throwable e) {
            logger.warn("Failed to determine HTTP host and port", e);
        }

        return hostInfo;
    }

    private Map<String, String> getTransportHeaders(Object[] paramValue) throws ReflectionException {
        Object msgContext = null;
        if (paramValue == null) {
            logger.debug("Param values not available, returning");
            return null;
        } else if (paramValue.length == 1) {
            msgContext = paramValue[0];
        } else if (paramValue.length > 1) {
            msgContext = paramValue[1];
        }

        @SuppressWarnings("unchecked")
        Map<String, String> transportHeaders = (Map<String, String>) ReflectionUtility.invokeMethod(msgContext, "getLocalProperty", Types.STRING_CLASS_ARRAY,
                GET_LOCAL_HEADERS_PARAM);
        // The context has no headers map yet, so one is created and attached; without setProperty
        // the headers put by the callers would be lost.
        if (transportHeaders == null) {
            // header names are compared case-insensitively
            transportHeaders = new TreeMap<String, String>(new Comparator<String>() {

                public int compare(String o1, String o2) {
                    // Compares keys without regard to case, so "TraceParent" and "traceparent"
                    // compare as 0 and share one entry. If the comparison throws, for example on a
                    // null key, it is logged and -1 is returned.
                    int return_value = -1;
                    try {
                        return_value = o1.compareToIgnoreCase(o2);
                    } catch (Throwable t) {
                        logger.warn("Failed to compare two synapse transport headers", t);
                    }
                    return return_value;
                }

            });
            // Stored under the same TRANSPORT_HEADERS key that getLocalProperty reads, so a later
            // lookup finds this map.
            MessageContext2Reflector.setProperty(msgContext, TRANSPORT_HEADERS_KEY, transportHeaders);
        }
        return transportHeaders;
    }
}
