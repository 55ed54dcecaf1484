/*
 * Hooks the return of a socket's getOutputStream call so the concrete stream class it hands back
 * can be instrumented. Nothing happens on method entry; on exit, the returned object's runtime
 * class goes to the shared JavaSocketRuleApplier, which does the instrumenting. The two
 * should-methods that return true ask the engine to call the exit hook and to pass it the return
 * value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

import java.io.OutputStream;

public class SocketGetOutputStreamInterceptor extends AFastTrackedMethodInterceptor {
    private static final int id = FastInterceptorClassRegistry.Id.SocketGetOutputStreamInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SocketGetOutputStreamInterceptor";
    private static final String DESCRIPTION = "socket.interceptor getOutputStream";

    /**
     * Set by the constructor and used only in onMethodEndTracked; the interceptor keeps no other
     * state between calls.
     */
    private final JavaSocketRuleApplier socketRuleApplier;

    public SocketGetOutputStreamInterceptor(JavaSocketRuleApplier socketRuleApplier) {
        this.socketRuleApplier = socketRuleApplier;
    }

    /**
     * Returns null because no state has to be carried from entry to exit.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        return null;
    }

    /**
     * Skips a null return and any return that is not an OutputStream; thrownException is not
     * examined. The runtime class is passed, not the declared type, so a subclass returned by the
     * socket is the class that gets instrumented.
     */
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        if(returnValue != null && returnValue instanceof OutputStream) {
            OutputStream outputStream = (OutputStream) returnValue;
            Class outputStreamClass = outputStream.getClass();
            socketRuleApplier.instrumentSocketOutputStreamClass(outputStreamClass);
        }
    }


    public int getInterceptorId() {
        return id;
    }

    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    /**
     * onMethodEndTracked relies on returnValue, which this flag asks the engine to supply.
     */
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
