/*
 * Intercepts accept calls on server sockets and channels, feeding each accept into the resolver's
 * deferred port detection. It works only together with the bind interceptor. A socket whose bind
 * port was never recorded is ignored by detectedAccept, so bind must be intercepted first for that
 * same object.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * This interceptor is used to detect server sockets accepting connections
 * @see SelfServiceNameResolver#detectedAccept(Object)
 *
 */
public class SelfServiceSocketAcceptInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.kernel.selfservice.SelfServiceSocketListenerInterceptor");
    private static final int ID = FastInterceptorClassRegistry.Id.SelfServiceSocketListenerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SelfServiceSocketListenerInterceptor";
    private static final String DESCRIPTION = "entry.SelfServiceSocketListenerInterceptor";

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    /**
     * Only runs before the accept call, since shouldCallOnMethodEnd is false. No state is kept
     * between begin and end, so it returns null.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {

        SelfServiceNameResolver selfServiceNameResolver =
            (SelfServiceNameResolver) JavaAgent.getInstance().getSelfServiceNameResolver();
        // Skipped when no resolver exists or registration is not deferred. In those cases no port
        // is needed for the node name.
        if (selfServiceNameResolver != null && selfServiceNameResolver.shouldRegistrationBeDeferred()) {
            //Record that this server socket is accepting connections
            selfServiceNameResolver.detectedAccept(invokedObject);

        }
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    }
}
