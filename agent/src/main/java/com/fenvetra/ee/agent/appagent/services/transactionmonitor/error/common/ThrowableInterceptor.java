/*
 * Instrumentation hook that reports exceptions escaping tracked methods to the transaction
 * monitor's error monitor. Nothing happens at method entry. At method end, if controller
 * communication is active and an exception was thrown, ErrorObjectFactory turns the exception into
 * an error object and it is passed to reportError.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

public class ThrowableInterceptor extends AFastTrackedMethodInterceptor
{

    /**
     * The id is this entry's position in the FastInterceptorClassRegistry.Id enum, so reordering
     * that enum changes the id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ThrowableInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.ThrowableInterceptor";
    private static final String DATA = "data.Throwable";

    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // This must stay true, because all the reporting happens in onMethodEndTracked.
        return true;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        return null;
    }

    public void onMethodEndTracked(  Object state,
                             Object invokedObject,
                             String className,
                             String methodName,
                             Object[] paramValues,
                             Throwable thrownException,
                             Object returnValue, int transformationId) {

        // Returns early while controller communication is inactive, so this interceptor does not
        // report exceptions seen during that time.
        if (!TransactionMonitoringService.getTransactionMonitor().getConfigChannel().isControllerCommunicationActive()) {
            return;
        }
        
        final String errorCode = null;
        if (thrownException != null) {
            TransactionMonitoringService.getTransactionMonitor().getErrorMonitor().reportError(ErrorObjectFactory.getErrorObject(thrownException, errorCode));
        }
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription() {
        return null;
    }
    
}
