package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

/**
 * Base of the per-framework descriptions of one web service call: it keeps the intercepted call
 * (invoked object, class, method and arguments) that subclasses read the service name, URL,
 * operation and action from. A framework without a SOAP action reports none (null).
 */
public abstract class AWebServiceInvokeInfo implements IWebServiceInvokeInfo {

    protected final Object invokedObject;
    protected final String className;
    protected final String methodName;
    /**
     * The array is stored as passed, not copied, so later changes to it by the caller show in the
     * getters.
     */
    protected final Object[] paramValues;

    protected AWebServiceInvokeInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        this.invokedObject = invokedObject;
        this.className = className;
        this.methodName = methodName;
        this.paramValues = paramValues;
    }

    @Override
    public String getActionName() {
        return null;
    }

    @Override
    public String toString() {
        // This calls the abstract getters, so anything they throw escapes toString as well.
        return getClass().getSimpleName() + "[service=" + getWebServiceName() + ", url=" + getServiceURL()
                + ", operation=" + getOperationName() + "]";
    }
}
