/*
 * Copies the current transaction's correlation header onto a Synapse message context as a property
 * when an intercepted method returns, and also its traceparent and tracestate when trace
 * propagation is enabled. The begin hook only captures the current transaction as state. The end
 * hook returns early unless that state and a current transaction are both present, then reads the
 * invoked object's msgContext field and writes properties through MessageContext2Reflector.
 * Properties go in the order correlation, traceparent, tracestate, and a null traceparent stops
 * before tracestate. Reflection failures are logged and not rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request.MessageContext2Reflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance holds the transaction monitor, fetched once at construction, and the
 * injected propagation settings.
 */
@Singleton
public class SynapseHttpInterceptor extends AFastTrackedMethodInterceptor
{
    /**
     * Position of this interceptor's entry in the registry enum, returned as its interceptor id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SynpaseHttpInterceptor.ordinal();
    private static final String DESC = "entry.synapsehttp.Correlation";
    private static final String NAME = "com.fenvetra.tm.SynapseHttpInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger(NAME);
    /**
     * Resolved once when the instance is built; both hooks read the current transaction through
     * it.
     */
    private final ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();

    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public SynapseHttpInterceptor(TraceContextConfiguration traceContextConfiguration) {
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

    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    /**
     * Required because all header writing happens in onMethodEndTracked.
     */
    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // The returned transaction becomes the state argument of onMethodEndTracked; null there
        // means no transaction was active at entry, and the end hook then does nothing.
        return txMonitor.getCurrentTransaction();
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        if (state == null) {
            return;
        }
        // The transaction is read again here, and state serves only as a flag that one was active
        // at entry.
        ICurrentTransactionContext context = txMonitor.getCurrentTransaction();
        if(context == null)
        {
            return;
        }

        try
        {
            // A ReflectionException from this or any later reflective call is logged in the catch
            // below.
            Object msgContext = ReflectionUtility.getField(invokedObject, "msgContext");
            if(msgContext == null) {
                return;
            }

            // Correlation
            String header = context.getCorrelationHeader();
            // Written even when the header is null, unlike traceparent and tracestate, which are
            // skipped when null.
            MessageContext2Reflector.setProperty(msgContext, "singularityheader", header);
            logger.debugParams("Set correlation header on Synapse message context: {}", new Object[]{header});

            // With propagation disabled, only the correlation property is set.
            if (!traceContextConfiguration.isPropagationEnabled()) {
                return;
            }
            TraceContext traceContext = context.getTraceContext();
            if (traceContext == null) {
                return;
            }
            // Traceparent
            final String traceparentHeader = traceContext.getTraceparent();
            // A missing traceparent also means tracestate is never written.
            if (traceparentHeader == null) {
                return;
            }
            MessageContext2Reflector.setProperty(msgContext, "traceparent", traceparentHeader);
            logger.debugParams("Set traceparent header on Synapse message context: {}", new Object[]{traceparentHeader});
            // Tracestate
            final String tracestateHeader = traceContext.getTracestate();
            if (tracestateHeader == null) {
                return;
            }
            MessageContext2Reflector.setProperty(msgContext, "tracestate", tracestateHeader);
            logger.debugParams("Set tracestate header on Synapse message context: {}", new Object[]{tracestateHeader});
        }
        catch (ReflectionException e)
        {
            logger.error("Failed to set headers on MessageContext", e);
        }
    }
}
