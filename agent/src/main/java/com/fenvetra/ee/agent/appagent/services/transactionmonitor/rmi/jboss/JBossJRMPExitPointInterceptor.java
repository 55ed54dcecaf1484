/*
 * Client-side interceptor for outgoing JBoss JRMP calls that takes the first argument of the
 * intercepted method as the invocation object and reaches into it by reflection. The transaction
 * correlation header and the trace headers are put into the invocation's payload map so they
 * travel with the call. The invocation's target Method gives the "Class.method" label, and the
 * invoked object's server host name gives the server description. Failures in these reflective
 * steps are logged, and the intercepted call goes on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.ARMIExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIServerInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.reflect.Method;
import java.util.Map;

public class JBossJRMPExitPointInterceptor extends ARMIExitPointInterceptor
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JBossJRMPExitPointInterceptor");

    private static final String NAME = "com.fenvetra.JBossJRMPExitPointInterceptor";

    private static final String DESCRIPTION = "exit.jboss.JRMP";

    public JBossJRMPExitPointInterceptor()
    {
    }

    public JBossJRMPExitPointInterceptor(AFTEPConstructorArgs constructorArgs)
    {
        super(constructorArgs);
    }

    /**
     * Marks this interceptor as one that carries transaction correlation, which
     * propagateTransactionContext below supplies.
     */
    @Override
    protected boolean isTransactionCorrelator()
    {
        return true;
    }

    @Override
    protected void propagateTransactionContext(MethodExecutionEnvironment env, ICurrentTransactionContext context)
    {
        // This path does no checks on the argument array or the payload; any failure, including a
        // missing payload, lands in the broad catch below and is only logged.
        Object invocation = env.getParamValues()[0];
        try
        {
            Map payload = (Map) ReflectionUtility.invokeSimpleGetter(invocation, "getPayload");
            String transactionHeader = txMonitor.getTxCorrelator().getCorrelationHeader(context);
            // The header travels under the key "singularityheader", the same key
            // JBossJRMPServerCorrelationInterceptor reads on the receiving side.
            payload.put("singularityheader", transactionHeader);
            logger.debugParams("Added JBoss JRMP Corelation header [{}]", new Object[] { transactionHeader });
        }
        catch (Exception e)
        {
            logger.error("Error in adding header to jboss JRMP request, env : " + env, e);
        }
    }

    @Override
    protected void propagateTraceContext(MethodExecutionEnvironment env, TraceContext traceContext)
    {
        // Each guard returns quietly, so a call with no arguments, a null invocation, no
        // traceparent or no payload map goes ahead without trace headers.
        Object[] paramValues = env.getParamValues();
        if (paramValues == null || paramValues.length < 1)
        {
            return;
        }

        Object invocation = paramValues[0];
        if (invocation == null)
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

            Map payload = (Map)ReflectionUtility.invokeSimpleGetter(invocation,
                "getPayload");
            if (payload == null)
            {
                return;
            }

            // traceparent is written before tracestate is checked, so a context with only a
            // traceparent still sends it, and tracestate is never sent without traceparent.
            payload.put("traceparent", traceparentHeader);

            String tracestateHeader = traceContext.getTracestate();
            if (tracestateHeader == null)
            {
                return;
            }

            payload.put("tracestate", tracestateHeader);
        }
        catch (ReflectionException e)
        {
            logger.error("Error in adding header to jboss JRMP request, env: " + env, e);
        }
    }

    @Override
    protected String getInvokedBeanAndMethod(MethodExecutionEnvironment env)
    {
        try
        {
            Object invocation = env.getParamValues()[0];
            Method m = (Method) ReflectionUtility.invokeSimpleGetter(invocation, "getMethod");

            // Example: a Method place declared on OrderService yields "OrderService.place"; the
            // simple name drops the package.
            return m.getDeclaringClass().getSimpleName() + "." + m.getName();
        }
        catch (ReflectionException e)
        {
            // The error is logged only when isCached() is false; either way the label falls back
            // to "Unresolved".
            if (!e.isCached())
            {
                logger.error("Error in getting bean and method name info for JBoss server", e);
            }
            return "Unresolved";
        }
    }

    @Override
    protected RMIServerInfo resolveServer(MethodExecutionEnvironment env)
    {
        try
        {
            // String.valueOf turns a null host into the text "null" rather than failing, and the
            // port is passed as null.
            String host = String.valueOf(ReflectionUtility.invokeSimpleGetter(env.getInvokedObject(), "getServerHostName"));
            return new RMIServerInfo(host, null, "jnp");
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
            {
                logger.error("Error in getting rmi server info for JBoss server", e);
            }
            // On failure this returns null, not RMIServerInfo.DEFAULT as the Remoting3 interceptor
            // does.
            return null;
        }
    }

    public String getName()
    {
        return JBossJRMPExitPointInterceptor.NAME;
    }

    public String getDescription()
    {
        return JBossJRMPExitPointInterceptor.DESCRIPTION;
    }
}
