/*
 * Intercepts bind calls on server sockets and channels and records the requested port against the
 * socket object in the resolver. Later accepts on that same object, seen by the accept
 * interceptor, turn the recorded port into a candidate for the smallest listening port in the node
 * name.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * This interceptor is used to record the port a server socket binds to
 * @see SelfServiceNameResolver#defineNewBindPort(Object, int)
 *
 */
public class SelfServiceSocketBindInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.kernel.selfservice.SelfServiceSocketBindInterceptor");
    private static final int ID = FastInterceptorClassRegistry.Id.SelfServiceSocketBindInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SelfServiceSocketBindInterceptor";
    private static final String DESCRIPTION = "entry.SelfServiceSocketBindInterceptor";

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
     * Returning true makes the engine fill paramValues. Without this, the socket address below
     * could not be read.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        SelfServiceNameResolver selfServiceNameResolver =
            (SelfServiceNameResolver) JavaAgent.getInstance().getSelfServiceNameResolver();
        // Ports are only collected while registration is deferred, because they matter only for
        // building the deferred name.
        if (selfServiceNameResolver != null && selfServiceNameResolver.shouldRegistrationBeDeferred()) {
            // For every intercepted bind signature the first parameter is a SocketAddress.
            SocketAddress socketAddress = (SocketAddress) paramValues[0];
            // A null address or any non-inet address fails this test and is silently ignored.
            if (socketAddress instanceof InetSocketAddress) {
                InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
                // Port 0 is passed through but dropped by defineNewBindPort, which keeps only
                // ports above zero. For example, binding to new InetSocketAddress(8080) stores
                // 8080 for this socket, while binding to port 0 stores nothing.
                selfServiceNameResolver.defineNewBindPort(invokedObject, inetSocketAddress.getPort());
            }

        }
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    }
}
