/*
 * Reads correlation and trace headers from an incoming Synapse HTTP request when a server worker's
 * run method starts, and sets up the agent's correlation and trace context from them.
 * onMethodBeginTracked takes the worker's request field, picks the object the getter chains start
 * from, and resolves each header with a reflective chain of the form
 * request.getFirstHeader(name).getValue(). A traceparent string sets up the trace context when
 * propagation is enabled. A correlation header string sets up correlation when SOAP header
 * correlation is enabled. The begin hook returns a non-null marker only when setUpCorrelation
 * returns true, and the end hook then removes the request context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SynapseServerWorkerCorrelationInterceptor extends AFastTrackedMethodInterceptor
{
    private static final int ID = FastInterceptorClassRegistry.Id.SynapseServerWorkerCorrelationInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SynapseServerWorkerCorrelationInterceptor";
    private static final String DESC = "entry.custom.SynapseServerWorkerCorrelationInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.synapse.SynapseServerWorkerCorrelationInterceptor");

    /**
     * Filled in with a header name; for traceparent the chain becomes
     * request.getFirstHeader(traceparent).getValue(), walked step by step from the start object.
     */
    private static final String GETTER_CHAIN_FORMAT = "request.getFirstHeader(%s).getValue()";

    private static final String CORRELATION_HEADER_GETTER_CHAIN = String.format(GETTER_CHAIN_FORMAT, "singularityheader");
    private static final String TRACEPARENT_HEADER_GETTER_CHAIN = String.format(GETTER_CHAIN_FORMAT, "traceparent");
    private static final String TRACESTATE_HEADER_GETTER_CHAIN = String.format(GETTER_CHAIN_FORMAT, "tracestate");

    /**
     * Fetched once per instance; both hooks use it to set up and remove context.
     */
    private final ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();

    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public SynapseServerWorkerCorrelationInterceptor(TraceContextConfiguration traceContextConfiguration) {
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESC;
    }

    /**
     * Required so a request context set up at begin can be removed at end.
     */
    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // Becomes the marker returned to the end hook; it stays false on any reflection failure,
        // missing request or unusable header.
        boolean ownsCrc = false;
        if (invokedObject != null)
        {
            try
            {
                // A null request field skips all header handling, and the hook returns null.
                Object request = ReflectionUtility.getField(invokedObject, "request");
                if (request != null)
                {
                    // For the passthru transport the getter chain is resolved from the worker's request object.
                    if (ReflectionUtility.getClassName(request).contains("passthru"))
                    {
                        // Otherwise the chain starts at the worker, and its leading request step
                        // reads the worker's request field.
                        invokedObject = request;
                    }
                    // Trace headers are handled first, so setUpTraceContext runs before
                    // setUpCorrelation.
                    if(traceContextConfiguration.isPropagationEnabled()) {
                        // Traceparent
                        Object traceparent = ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, TRACEPARENT_HEADER_GETTER_CHAIN);
                        logger.debugParams("Retrieved traceparent header {}", new Object[]{traceparent});
                        // Tracestate
                        Object tracestate = ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, TRACESTATE_HEADER_GETTER_CHAIN);
                        logger.debugParams("Retrieved tracestate header {}", new Object[]{tracestate});

                        // The trace context is set up whenever a traceparent is present as a
                        // string; a missing tracestate is passed as null, so no tracestate is sent on.
                        if (traceparent instanceof String) {
                            txMonitor.setUpTraceContext((String) traceparent, tracestate instanceof String ? (String) tracestate : null);
                        }
                    }
                    Object correlationHeader = ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, CORRELATION_HEADER_GETTER_CHAIN);
                    logger.debugParams("Retrieved correlation header {}", new Object[]{correlationHeader});
                    // Correlation needs a String header and SOAP header correlation enabled in the
                    // monitor; any other header value, null included, is ignored.
                    if (correlationHeader != null && correlationHeader instanceof String && txMonitor.isEnableSoapHeaderCorrelation())
                    {
                        // True means this call set up the correlation, so the end hook must remove
                        // the request context.
                        ownsCrc = txMonitor.setUpCorrelation((String) correlationHeader);
                    }
                }
            }
            catch (ReflectionException e)
            {
                // Reflection failures are logged only at debug level and not rethrown; correlation
                // is then left unset.
                if(logger.isDebugEnabled())
                {
                    logger.debug("Could not retrieve header", e);
                }
            }
        }
        // Byte 1 serves only as a non-null marker; onMethodEndTracked checks for null and never
        // reads the value.
        return ownsCrc ? Byte.valueOf((byte)1) : null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        if(state != null)
        {
            // Cleans up only when this call set up correlation at begin; a trace context set up
            // without correlation is not removed here.
            txMonitor.removeRequestContext();
        }
    }
}
