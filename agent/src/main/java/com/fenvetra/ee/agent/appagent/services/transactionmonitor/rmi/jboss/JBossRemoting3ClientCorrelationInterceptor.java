/*
 * Client-side correlation interceptor for JBoss Remoting 3 calls. It takes the second argument of
 * the intercepted method as a holder whose getContextData() returns a map. Into that map it puts
 * the transaction correlation header and the trace headers, through put(Object, Object) reached by
 * reflection. It reports no metrics and throws on backend resolution and snapshot details, while
 * JBossRemoting3ExitPointInterceptor names the bean and server and refuses to propagate headers
 * itself.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;

public class JBossRemoting3ClientCorrelationInterceptor extends ATransactionExitPointInterceptor
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JBossRemoting3ClientCorrelationInterceptor");

    private static final String NAME = "com.fenvetra.JBossRemoting3ClientCorrelationInterceptor";
    private static final String DESCRIPTION = "exit.jboss.remoting3.client.correlation";

    private static final String GET_CONTEXT_DATA = "getContextData";
    private static final String PUT_METHOD = "put";
    /**
     * These parameter types let invokeMethod find put(Object, Object), matching Map.put, on
     * whatever concrete class the map has.
     */
    private static final Class<?>[] PUT_PARAM_TYPE_ARRAY = new Class[] { Object.class, Object.class };

    public void onMethodBeginTracked(MethodExecutionEnvironment env)
    {
        // When downstream transaction detection is disabled, the superclass begin handling is
        // skipped, but a disabling header is still sent by passing a null context to
        // propagateTransactionContext.
        if (TransactionMonitoringService.getTransactionMonitor().isDownstreamTransactionDetectionDisabled())
        {
            propagateTransactionContext(env, null);
        }
        else
        {
            super.onMethodBeginTracked(env);
        }
    }

    protected boolean isMetricsReporter()
    {
        return false;
    }

    protected boolean isHostResolverOnMethodBegin()
    {
        return false;
    }

    /**
     * Throws if called, as does addBackendCallDetailsForSnapshot; this class only adds headers.
     */
    protected IBackendResolver getBackendResolver(MethodExecutionEnvironment env, IRequestDataStore context)
    {
        throw new UnsupportedOperationException("Not supported");
    }

    protected boolean isTransactionCorrelator()
    {
        return true;
    }

    protected void propagateTransactionContext(MethodExecutionEnvironment env, ICurrentTransactionContext context)
    {
        // Declared outside the try so the ReflectionException handler can name the holder's class
        // in its message.
        Class<?> payloadHolderClass = null;
        try
        {
            Object payloadHolder = env.getParamValues()[1];
            payloadHolderClass = payloadHolder.getClass();
            Map payload = (Map) ReflectionUtility.invokeSimpleGetter(payloadHolder, GET_CONTEXT_DATA);

            final String transactionHeader;
            if (context != null)
            {
                transactionHeader = TransactionCorrelator.getCorrelationHeader(context, context.getCurrentExitCall());
            }
            else
            {
                transactionHeader = TransactionCorrelator.getDisablingCorrelationHeader();
            }

            // The header key "singularityheader" is the same one the JRMP interceptors use.
            ReflectionUtility.invokeMethod(payload, PUT_METHOD, PUT_PARAM_TYPE_ARRAY, new Object[] { "singularityheader", transactionHeader });
            logger.debugParams("Added JBoss remoting3 RMI Corelation header [{}]", new Object[] { transactionHeader });
        }
        catch(ReflectionException re)
        {
            // Reflection failures are logged at info only when isCached() is false, with the stack
            // trace added at debug level; other exceptions are logged as errors.
            if (!re.isCached())
            {
                logger.info("Error in accessing '" + PUT_METHOD + "' method on " + payloadHolderClass.getName() + ": " + re);
            }
            if (logger.isDebugEnabled())
            {
                logger.debug("Error in accessing 'getRequestPayload' method on " + payloadHolderClass.getName(), re);
            }
        }
        catch (Exception e)
        {
            logger.error("Error in adding header to jboss remoting3 request, env : " + env, e);
        }
    }

    @Override
    protected void propagateTraceContext(MethodExecutionEnvironment env,
        TraceContext traceContext)
    {
        Object[] paramValues = env.getParamValues();
        // At least two arguments are needed because the holder is the second one; each guard
        // returns quietly, leaving the call without trace headers.
        if (paramValues == null || paramValues.length < 2)
        {
            return;
        }

        Object payloadHolder = paramValues[1];
        if (payloadHolder == null)
        {
            return;
        }

        try
        {
            String traceparentHeader = traceContext.getTraceparent();
            if (traceparentHeader == null)
            {
                return;
            }

            Map payload = (Map) ReflectionUtility.invokeSimpleGetter(payloadHolder, GET_CONTEXT_DATA);
            if (payload == null)
            {
                return;
            }

            ReflectionUtility.invokeMethod(payload, PUT_METHOD, PUT_PARAM_TYPE_ARRAY,
                new Object[] { "traceparent", traceparentHeader });

            // traceparent is already written at this point, so a missing tracestate still leaves
            // traceparent in place.
            String tracestateHeader = traceContext.getTracestate();
            if (tracestateHeader == null)
            {
                return;
            }

            ReflectionUtility.invokeMethod(payload, PUT_METHOD, PUT_PARAM_TYPE_ARRAY,
                new Object[] { "tracestate", tracestateHeader });
        }
        catch (ReflectionException e)
        {
            // Trace failures are logged only at debug level and only when isCached() is false, so
            // normal logging stays quiet.
            if (!e.isCached())
            {
                logger.debug("Error in adding header to jboss remoting3 request, env : " + env, e);
            }
        }
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(MethodExecutionEnvironment env, SnapshotExitCall exitCallDetail)
    {
        throw new UnsupportedOperationException("Not supported");
    }

    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.RMI;
    }

    public String getName()
    {
        return JBossRemoting3ClientCorrelationInterceptor.NAME;
    }

    public String getDescription()
    {
        return JBossRemoting3ClientCorrelationInterceptor.DESCRIPTION;
    }
}
