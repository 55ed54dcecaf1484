/*
 * Hands the intercepted object of each tracked call to
 * NetVizExitNotificationHandler.registerSocket when the method begins, unless the calling thread
 * is an AgentThread; method end does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.thread.AgentThread;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetVizSocketChannelMethodInterceptor extends AFastTrackedMethodInterceptor {

    private static final String NAME = "com.fenvetra.NetVizSocketChannelMethodInterceptor";
    private static final String DESCRIPTION = "socket.interceptorNetVizSocketChannelMethodInterceptor";
    /**
     * Ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, so reordering that
     * enum changes this ID.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NetVizSocketChannelMethodInterceptor.ordinal();

    private final NetVizExitNotificationHandler netVizExitNotificationHandler;

    @Inject
    public NetVizSocketChannelMethodInterceptor(NetVizExitNotificationHandler netVizExitNotificationHandler) {
        this.netVizExitNotificationHandler = netVizExitNotificationHandler;
    }
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        // Calls made on the agent's own threads are not recorded as application socket writes.
        if (inAgentThread())
            return null;

        netVizExitNotificationHandler.registerSocket(invokedObject);
        // Returns null as the per-call state; onMethodEndTracked receives it but does not use it.
        return null;
    }

    /**
     * @return true if current thread is an AgentThread
     */
    public boolean inAgentThread() {
        return Thread.currentThread() instanceof AgentThread;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }

    public int getInterceptorId() {
        return ID;
    }

}
