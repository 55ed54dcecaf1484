package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.URI;

/**
 * Interceptor for methods annotated with {@code @OnOpen} in WebSocket endpoints. Extracts the Session parameter to get
 * the request URI, which is saved for the endpoint instance and for the session's basic remote so that later
 * message handling can be associated with the correct endpoint.
 */
public class WebSocketOnOpenInterceptor extends AFastTrackedMethodInterceptor
{
    private static final int ID = FastInterceptorClassRegistry.Id.WebSocketOnOpenInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.tm.WebSocketOnOpenInterceptor";
    private static final String DESC = "entry.websocket.OnOpen";
    private static final IADLogger logger = ADLoggerFactory.getLogger(NAME);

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
     * Returning true makes the engine pass the intercepted call's arguments, which is how the
     * Session reaches onMethodBeginTracked.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        if (!WebSocketConfiguration.isEnabled())
        {
            return null;
        }

        try
        {
            // Only runs when at least one parameter is passed, and the first one is taken as the
            // Session; with no parameters nothing is recorded.
            if (paramValues != null && paramValues.length > 0)
            {
                Object session = paramValues[0];

                // The Session is reached by reflection, by method name, so no container Session
                // type has to be visible to this class.
                URI uri = (URI)ReflectionUtility.invokeMethod(session, "getRequestURI");
                String requestUri = uri.getPath();

                // Only the path part of the URI becomes the endpoint name, so query strings do not
                // split one endpoint into many names.
                if (requestUri != null)
                {
                    // The key is the endpoint instance that received @OnOpen; the receive side
                    // later looks up the endpoint by the instance whose onMessage runs.
                    WebSocketSessions.associateMessageListenerToEndpoint(invokedObject, requestUri);
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Adding WebSocket mapping for " + invokedObject + " listener to " + requestUri);
                    }

                    // The basic remote is mapped to the same path, so calls made through it can
                    // also be tied to this endpoint.
                    Object basicRemote = ReflectionUtility.invokeMethod(session, "getBasicRemote");
                    WebSocketSessions.associateRemoteToEndpoint(basicRemote, requestUri);
                }
            }
        }
        catch (ReflectionException e)
        {
            // Cached reflection failures were already reported once, so only the first failure for
            // a lookup is logged.
            if (!e.isCached())
            {
                logger.warn("Failed to save mappings for WebSocket session", e);
            }
        }

        // No state is needed at method end, which is why the end callback does nothing.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId)
    {
        // no-op
    }

}
