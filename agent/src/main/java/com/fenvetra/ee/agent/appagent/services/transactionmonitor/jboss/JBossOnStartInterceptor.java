/*
 * Intercepts a JBoss startup method so that, on entry, the agent's system properties are in place
 * during server startup. The begin hook hands all property work to JBossStartupHelper and then
 * logs the resulting module system-packages value at debug level. The end hook is empty and
 * receives no state, because the begin hook returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jboss;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class JBossOnStartInterceptor extends AFastTrackedMethodInterceptor
{
    /**
     * Position of this interceptor in the fast-interceptor registry's Id enum; getInterceptorId
     * returns this ordinal, so reordering that enum changes the value.
     */
    private static final int ID =
            FastInterceptorClassRegistry.Id.JBossOnStartInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.tm.JBossOnStartInterceptor";
    private static final String DESC = "jboss.JBossOnStartInterceptor";
    
    private static final IADLogger logger =
        ADLoggerFactory.getLogger(NAME);

    public JBossOnStartInterceptor()
    {
        super();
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
    
    @Override
    public Object onMethodBeginTracked(Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            int transformationId)
    {
        // Runs on every entry to the intercepted method. The helper only appends a missing package
        // or fills in empty values, so calls after the first leave the properties as they are.
        JBossStartupHelper.setStartupSystemProperties();
        if (logger.isDebugEnabled()) {
            logger.debug("After Intercepting JBoss Startup " + System.getProperty("jboss.modules.system.pkgs"));
        }

        // onMethodEndTracked does nothing, so no state is carried to it.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state,
            Object invokedObject,
            String className,
            String methodName,
            Object[] paramValues,
            Throwable thrownException,
            Object returnValue,
            int transformationId)
    {
    }
}
