package com.appdynamics.instrumentation.sdk.template;

import com.appdynamics.instrumentation.sdk.AOutOfProcessCorrelator;
import com.appdynamics.instrumentation.sdk.contexts.ISDKDataContext;
import com.appdynamics.instrumentation.sdk.contexts.ISDKUserContext;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

import java.util.Map;

/**
 * A plugin for an exit call the agent does not know: the instrumented method calls a backend
 * named by the properties identifyBackend returns, and marshalTransactionContext writes the
 * correlation header into the outgoing request so the called side continues the transaction.
 */
public abstract class AExit extends AOutOfProcessCorrelator {

    /**
     * Writes the correlation header into the outgoing call.
     */
    public abstract void marshalTransactionContext(String transactionContext, Object invokedObject, String className,
                                                   String methodName, Object[] paramValues, Throwable thrownException,
                                                   Object returnValue, ISDKUserContext context)
            throws ReflectorException;

    /**
     * The properties that identify the called backend (for example host and port).
     */
    public abstract Map<String, String> identifyBackend(Object invokedObject, String className, String methodName,
                                                        Object[] paramValues, Throwable thrownException,
                                                        Object returnValue, ISDKUserContext context)
            throws ReflectorException;

    /**
     * Whether the backend is resolved to the tier that answers the call (true) or stays a backend.
     */
    public boolean resolveToNode() {
        // Returning false keeps the call shown as a backend even when the called side continues
        // the transaction.
        return true;
    }

    /**
     * Whether identifyBackend is called when the method ends (it can read the return value) rather
     * than when it begins.
     */
    public boolean identifyOnEnd() {
        // False: identifyBackend runs at method begin, so it must work from the invoked object and
        // parameters alone; override to true when the backend is known only from the return value.
        return false;
    }

    /**
     * Adds details of the call to the exit call's snapshot data; nothing unless overridden.
     */
    public void addSnapshotData(Object invokedObject, String className, String methodName, Object[] paramValues,
                                Throwable thrownException, Object returnValue, ISDKUserContext context,
                                ISDKDataContext dataContext) throws ReflectorException {
    }
}
