/*
 * Treats an outgoing SOAP call as an ESB exit point and inserts the transaction correlation header
 * into the outgoing SOAP message. Each exit call is created as a CustomCurrentExitCall that keeps
 * the transformation id. At method begin, propagateTransactionContext uses that id to fetch the
 * extract configuration through SOAPMessageTransformationContext and pulls the message object out
 * of the invocation. It then adds the header built by TransactionCorrelator under the name
 * "singularityheader" via SOAPCorrelationUtil. Correlation and host resolution run only at method
 * begin, and each backend is resolved by a new ESBBlackBoxBackendResolver.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.CustomCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

public class SOAPOutgoingInterceptor extends AFastTransactionExitPointInterceptor
{
    private static final String NAME = "com.fenvetra.SOAPOutgoingInterceptor";
    private static final String DESC = "exit.soap.Outgoing";

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.correlation.SoapCorrelation.SoapOutgoingInterceptor");

    private static final int ID = FastInterceptorClassRegistry.Id.SOAPOutgoingInterceptor.ordinal();

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext currentTransactionContext, int transformationId){

            // The cast relies on createCurrentExitCall below, which makes every exit call of this
            // interceptor a CustomCurrentExitCall.
            CustomCurrentExitCall currentExitCall = (CustomCurrentExitCall) currentTransactionContext.getCurrentExitCall();
            // The id stored in the exit call selects the rule context; when no context is
            // registered for it, the configuration is null and no header is added.
            MethodInvocationDataGathererConfig soapMessageExtractConfig=  SOAPMessageTransformationContext.getSOAPMessageExtractConfig(currentExitCall.getTransformationId());
            if(logger.isDebugEnabled() && soapMessageExtractConfig != null){
                logger.debug("SOAP Outgoing Interceptor on method begin");
                logger.debug("soap message extract config gatherer type"+(soapMessageExtractConfig.getGathererType()));
                logger.debug("position >>>" + soapMessageExtractConfig.getPosition());
                logger.debug("soap message extract config gatherer type"+ soapMessageExtractConfig.getObjectDataTransformer().getTransformerType());
            }
            if(soapMessageExtractConfig!=null) {
                // The extract configuration is applied to the receiver, parameters and return
                // value to locate the SOAP message; a null result skips the header.
                Object soapMessage = InstrumentationPointUtil.extractObjectForMethod(invokedObject, className, methodName, paramValues, returnValue, soapMessageExtractConfig);
                if(logger.isDebugEnabled()){
                    logger.debug("soap message extracted " + soapMessage);
                }
                if(soapMessage !=null) {
                    try {
                        logger.debug("getting transaction header...");
                        // The header is built from the current transaction context and its exit
                        // call. Any failure here or while inserting it is caught, printed and
                        // logged as a warning, so the intercepted SOAP call itself still goes
                        // ahead.
                        String transactionHeader = TransactionCorrelator.getCorrelationHeader(currentTransactionContext, currentTransactionContext.getCurrentExitCall());
                        SOAPCorrelationUtil.addHeaderToSOAPMessage(soapMessage, "singularityheader", transactionHeader);
                    } catch (Throwable t) {

                        t.printStackTrace(Console.out());
                        logger.warn("Error adding correlation info to SOAP message", t);
                    }
                }
            }
    }

    /**
     * Left empty, so no trace context is written into the SOAP message.
     */
    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext){

    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor exitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // Only the interceptor and the transformation id are recorded; the two null arguments
        // leave the other constructor values unset.
        return new CustomCurrentExitCall(exitPointInterceptor, null,null, transformationId);
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESC;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    /**
     * Host resolution is requested at method begin rather than at method end.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall exitCall)
    {
        return true;
    }


    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] params, Throwable thrownException, Object returnVal, IRequestDataStore currentExitCallTracker, CurrentExitCall currentExitCall)
    {
        // A fresh resolver is made for every call, and none of the call arguments are passed to
        // it.
        return new ESBBlackBoxBackendResolver();
    }

    /**
     * Correlation runs at method begin, while the outgoing message can still be changed.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId)
    {
        return true;
    }
    /**
     * Method end is excluded, so the header is built only once per call.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId)
    {
        return false;
    }

    /**
     * Left empty, so snapshots record no extra backend details for this exit call.
     */
    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall exitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnVal, SnapshotExitCall snapshotExitCallDetail)
    {

    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.ESB;
    }
}
