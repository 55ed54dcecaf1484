/*
 * Handles completion of an Akka HTTP stream request, enabled only when AkkaHttpStreamConfiguration
 * is on. The shared completion logic lives in the base class; this class supplies the two values
 * it needs by reflection. The payload key is the stage's "_interpreter" field, which is the same
 * field the start interceptor returns from getAsyncPayload. The response is the "response" field
 * of the first call argument. Any reflection failure yields null instead of an exception.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCustomHttpCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpResponseReflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AkkaHttpStreamEntryCompletionInterceptor extends AAsyncContextCustomHttpCompletionInterceptor
{
    private static final String INTERCEPTOR = "AkkaHttpStreamEntryCompletionInterceptor";
    private static final String NAME = "com.fenvetra.scala." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaHttpStreamEntryCompletionInterceptor.ordinal();
    private static final String DESC = "entry.scala.akka.http." + INTERCEPTOR;

    /**
     * This class keeps its own static logger, whose name uses the same "com.fenvetra.tm.scala."
     * prefix as the start interceptor's logger name.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + INTERCEPTOR);

    private final AkkaHttpStreamConfiguration akkaHttpStreamConfiguration;

    @Inject
    public AkkaHttpStreamEntryCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap,
                                              AsyncTransactionUtil transactionUtil,
                                              AkkaHttpResponseReflector akkaHttpResponseReflector,
                                              ThreadLocalManager threadLocalManager,
                                              AkkaHttpStreamConfiguration akkaHttpStreamConfiguration)
    {
        super(asyncPayloadContextMap, transactionUtil, akkaHttpResponseReflector, threadLocalManager);
        this.akkaHttpStreamConfiguration = akkaHttpStreamConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // Returning null when disabled skips all base-class completion work for this call.
        if (!akkaHttpStreamConfiguration.isEnabled())
        {
            logger.trace("Akka Http Stream Entry is disabled");
            return null;
        }

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues)
    {
        try
        {
            if (invokedObject != null)
            {
                // The true flag is passed in the same way as the start interceptor's read of
                // "_interpreter", so both sides fetch the field in the same manner.
                return ReflectionUtility.getField(invokedObject, "_interpreter", true);
            }
            logger.debug("Invoked object is null, can't get payload");
        } catch (ReflectionException e)
        {
            // Logs only uncached failures, so a field lookup that fails repeatedly does not flood
            // the debug log.
            if (!e.isCached())
            {
                logger.debug("Unable to get payload", e);
            }
        }
        return null;
    }

    @Override
    protected Object getHttpResponseObject(Object invokedObject, Object[] paramValues)
    {
        try
        {
            // The response is read from the first argument only; a null or empty argument array,
            // or a null first element, gives null.
            if (paramValues != null && paramValues.length>0 && paramValues[0]!=null)
            {
                // The first argument is expected to have a "response" field; if it does not,
                // ReflectionException is caught below and null is returned.
                return ReflectionUtility.getField(paramValues[0], "response", true);
            }
            logger.debug("Invalid params");
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
            {
                logger.debug("Unable to get response", e);
            }
        }
        return null;
    }

    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESC;
    }
}
