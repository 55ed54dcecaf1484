package com.appdynamics.instrumentation.sdk.template.async;

import com.appdynamics.instrumentation.sdk.AOutOfProcessCorrelator;
import com.appdynamics.instrumentation.sdk.contexts.ISDKDataContext;
import com.appdynamics.instrumentation.sdk.contexts.ISDKUserContext;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.util.Map;

/**
 * The start of an asynchronous exit call (the request is sent, the answer arrives on another
 * thread). The async object (for example a request id or future) ties this start to the
 * AAsyncExitEnd that sees the answer; it is taken at method begin, or at method end when
 * getAsyncObjectOnEnd is true. Like an exit, it names its backend and carries the correlation
 * header.
 */
public abstract class AAsyncExitStart extends AOutOfProcessCorrelator {

    /**
     * Must equal the object the matching AAsyncExitEnd returns, so both halves of one request
     * meet.
     */
    public abstract Object getAsyncObject(Object invokedObject, Object[] paramValues, Object returnValue);

    /**
     * Names the called backend, as identifyBackend does for a synchronous exit.
     */
    public abstract Map<String, String> identifyBackend(Object invokedObject, String className, String methodName,
                                                        Object[] paramValues, Throwable thrownException,
                                                        Object returnValue, ISDKUserContext context)
            throws ReflectorException;

    /**
     * Writes the correlation header into the outgoing request before it is sent on.
     */
    public abstract void marshalTransactionContext(String transactionContext, Object invokedObject, String className,
                                                   String methodName, Object[] paramValues, Throwable thrownException,
                                                   Object returnValue, ISDKUserContext context)
            throws ReflectorException;

    /**
     * False: the async object is taken at method begin; override to true when it exists only as
     * the return value, such as a future.
     */
    public boolean getAsyncObjectOnEnd() {
        return false;
    }

    /**
     * With getAsyncObjectOnEnd true: whether the async object is also taken when the method threw.
     */
    public boolean getAsyncObjectOnExeption() {
        return false;
    }

    /**
     * False: the backend is identified at method begin, before a return value exists.
     */
    public boolean identifyOnEnd() {
        return false;
    }

    /**
     * Returning false keeps the call shown as a backend.
     */
    public boolean resolveToNode() {
        return true;
    }

    public void addSnapshotData(Object invokedObject, String className, String methodName, Object[] paramValues,
                                Throwable thrownException, Object returnValue, ISDKUserContext context,
                                ISDKDataContext dataContext) throws ReflectorException {
    }
}
