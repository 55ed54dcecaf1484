/*
 * Records the SOAP operation name on the current transaction when a Glue JavaToSOAP invoke begins,
 * so the HTTP correlation interceptor can later add it to the exit call's host. Only the begin
 * hook does work: it reads the operation reflectively from the first argument. The end hook is
 * disabled, and no state is carried between the two hooks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class GlueJavaToSOAPCallInterceptor extends      AFastTrackedMethodInterceptor
{
    private static final String NAME = "com.fenvetra.entry.GlueJavaToSOAPCallInterceptor";
    private static final String DESCRIPTION = "exit.GlueJavaToSOAPCall";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.GlueJavaToSOAPCallInterceptor");

    private static final int ID = FastInterceptorClassRegistry.Id.GlueJavaToSOAPCallInterceptor.ordinal();


    /**
     * Does nothing without an active transaction. Each invoke overwrites the stored name, so the
     * last invoke in a transaction sets it, and an unreadable operation stores an empty string.
     * Returns null because no end hook uses state.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {

        // capture the operation name if a transaction is active
        ICurrentTransactionContext ctx =
                TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
        if(ctx != null){
            String operationName = inferOperationName(paramValues[0]);
            ctx.setGlueOperationName(operationName);
            if(logger.isDebugEnabled()){
                logger.debug("Captured WS operation name " + operationName);
            }
        }
        return null;

    }

    /**
     * Reads the argument's operation field, then that object's name field, and returns its
     * toString. An absent operation or a ReflectionException yields an empty string, and the
     * warning is skipped for exceptions flagged as cached.
     */
    String inferOperationName(Object soapOperation){
        try {

            Object operation = ReflectionUtility.getField(soapOperation, "operation");

            if(operation == null){
                return "";
            }

            Object operationName = ReflectionUtility.getField(operation, "name");
            return operationName.toString();

        } catch (ReflectionException e) {
            if (!e.isCached()){
            logger.warn("Error reading operation name for web-service invoked with" +
                    " Glue client",e);
            }
        }
        return "";
    }


    public void onMethodEndTracked(Object state,Object invokedObject,String className,String methodName,Object[] paramValues,Throwable thrownException,Object returnValue, int transformationId){

    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    /**
     * Parameters are required because the begin hook reads paramValues[0].
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin(){
        return true;
    }

    /**
     *  onMethodBegin doesn't return a state which can be passed to onMethodEnd
     **/
     @Override
    public boolean shouldCallOnMethodEnd(){
         return false;
     }

    /**
     * No return value is needed because onMethodEndTracked is not called.
     */
    @Override
    public boolean shouldPassReturnValueToOnMethodEnd(){
        return false;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }


}
