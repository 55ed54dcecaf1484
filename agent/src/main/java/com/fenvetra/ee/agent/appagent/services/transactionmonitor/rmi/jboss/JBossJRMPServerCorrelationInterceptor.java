/*
 * Server-side counterpart of JBossJRMPExitPointInterceptor that acts at the start of an incoming
 * JBoss JRMP invocation. It reads the correlation header from the invocation's payload map under
 * "singularityheader", unwraps it and stores it through RMICorelationHolder. All work happens at
 * method begin, and no per-call state is kept for method end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

public class JBossJRMPServerCorrelationInterceptor extends AFastTrackedMethodInterceptor
{
    /**
     * The id is the ordinal of this class's entry in FastInterceptorClassRegistry.Id, so
     * reordering that enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JBossJRMPServerCorrelationInterceptor.ordinal();
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JBossJRMPServerCorrelationInterceptor");

    private static final String NAME = "com.fenvetra.JBossJRMPServerCorrelationInterceptor";
    private static final String DESCRIPTION = "entry.jboss.jrmp.server.Correlation";

    public int getInterceptorId()
    {
        return ID;
    }

    /**
     * Must stay true, because onMethodBeginTracked relies on receiving the arguments to find the
     * invocation.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        final boolean isDebug = logger.isDebugEnabled();
        // The first argument is taken as the invocation; an empty array raises an index exception
        // that the catch below logs as a warning.
        Object invocation = paramValues[0];
        try
        {
            Map payload = (Map) ReflectionUtility.invokeSimpleGetter(invocation, "getPayload");
            if (payload != null)
            {
                // The value under this key is not the header string itself but a wrapper whose
                // get() returns it, so the string is unwrapped by reflection.
                Object marshalledHeader = payload.get("singularityheader");
                if (marshalledHeader != null)
                {
                    String header = (String) ReflectionUtility.invokeSimpleGetter(marshalledHeader, "get");
                    if (header != null)
                    {
                        // A null unwrapped header leaves the holder as it was.
                        RMICorelationHolder.getRMICorelationHolder().setHeader(header);
                        if (isDebug)
                        {
                            logger.debug("JBoss JRMP RMI server corelation header set to :" + header);
                        }
                    }
                }
                else if (isDebug)
                {
                    logger.debug("No corelation header found in JBoss JRMP server request, marshallHeader is null");
                }
            }
            else if (isDebug)
            {
                logger.debug("No corelation header found in JBoss JRMP server request, payload map is null");
            }
        }
        catch (Exception e)
        {
            logger.warn("Error in reading header to jboss remoting request, env : " + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues), e);
        }
        // Null is returned because there is no state to pass on to method end.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue, int transformationId)
    {
        // Any call fails fast with IllegalStateException, since this interceptor only does work at
        // method begin.
        throw new IllegalStateException("Should not be invoked ");
    }

    @Override
    public String getName()
    {
        return JBossJRMPServerCorrelationInterceptor.NAME;
    }

    @Override
    public String getDescription()
    {
        return JBossJRMPServerCorrelationInterceptor.DESCRIPTION;
    }
}
