/*
 * Variant of the Mule HTTP entry interceptor that takes the HTTP message from the intercepted
 * object's "request" field by reflection instead of from the first call argument. All header
 * reading, payload building and snapshot naming stay in the parent; this class changes only where
 * the message comes from and the id and names it reports.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Extension to {@link MuleHTTPServerCorrelationInterceptor} to handle Mule 3.4 APIs.
 */
@Singleton
public class Mule34HttpServerCorrelationInterceptor extends MuleHTTPServerCorrelationInterceptor
{

    /**
     * Uses the registry enum's ordinal for this class, which is separate from the parent's id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Mule34HTTPServerCorrelationInterceptor.ordinal();

    @Inject
    public Mule34HttpServerCorrelationInterceptor(final ATEPConstructorArgs args,
            final IConfigManager configManager)
    {
        super(args, configManager);
    }

    @Override
    protected Object getHttpMessage(Object invokedObject, Object[] paramValues)
    {
        try
        {
            // If this fails, null is returned, and the parent's method-begin logic then skips
            // trace and correlation header reading for the call.
            return ReflectionUtility.getField(invokedObject, "request", true);
        }
        catch (ReflectionException e)
        {
            // Only errors not flagged as cached are logged, so a field lookup that keeps failing
            // is logged once rather than on every request.
            if (!e.isCached())
            {
                logger.error("Could not get Mule HTTP message", e);
            }
        }
        return null;
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return "com.fenvetra.Mule34HTTPServerCorrelationInterceptor";
    }

    @Override
    public String getDescription()
    {
        return "entry.Mule 3.4 HTTP Correlation";
    }

    @Override
    public String getLoggerName()
    {
        return "com.fenvetra.tm.Mule34HTTPServerCorrelationInterceptor";
    }

}
