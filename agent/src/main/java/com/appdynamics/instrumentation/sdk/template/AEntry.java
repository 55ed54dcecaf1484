package com.appdynamics.instrumentation.sdk.template;

import com.appdynamics.instrumentation.sdk.AOutOfProcessCorrelator;
import com.appdynamics.instrumentation.sdk.contexts.ISDKUserContext;
import com.appdynamics.instrumentation.sdk.toolbox.reflection.ReflectorException;

/**
 * A plugin for an entry point the agent does not know: the instrumented method starts a business
 * transaction, named by getBusinessTransactionName, that continues the upstream transaction whose
 * correlation header unmarshalTransactionContext reads from the incoming request.
 */
public abstract class AEntry extends AOutOfProcessCorrelator {

    /**
     * The correlation header carried by the incoming request, or null when there is none.
     */
    public abstract String unmarshalTransactionContext(Object invokedObject, String className, String methodName,
                                                       Object[] paramValues, ISDKUserContext context)
            throws ReflectorException;

    /**
     * The name of the business transaction this call starts.
     */
    public abstract String getBusinessTransactionName(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, ISDKUserContext context)
            throws ReflectorException;
}
