/*
 * Exit interceptor around BrokerTransport.publish, whose first argument is an array of dispatcher
 * messages and whose invoked object is the transport. At method begin it builds a BrokerExitCall
 * from the first message and the transport, resolves the backend at once with a fresh
 * BrokerBackendResolver, and writes correlation and trace headers into that first message, so that
 * a reader of those headers, such as BrokerEntry, can continue the transaction. Correlation
 * headers are only written while BrokerConfig reports correlation enabled. The exit is reported as
 * a custom exit type with metrics, response time and errors.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class BrokerExit extends AFastTransactionExitPointInterceptor
{

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.webmethods.BrokerExit");
    private static final String NAME = "com.fenvetra.BrokerExit";
    private static final String DESC = "exit." + BrokerExit.class.getSimpleName();
    private final static int ID = FastInterceptorClassRegistry.Id.WebMethodsBrokerExit.ordinal();

    /**
     * Used here only to build the correlation header string from the current transaction context.
     */
    private final TransactionCorrelatorInstance txCorrelator = new TransactionCorrelatorInstance();

    /**
     * Cached at construction; since BrokerConfig is a single shared instance, property changes
     * still reach this interceptor.
     */
    private final BrokerConfig brokerConfig = BrokerConfig.getInstance();

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // The message is null when the array is null or empty, or when its first element is null;
        // the BrokerExitCall then holds a null message.
        Object message = getMessageFromParamValues(paramValues);
        return new BrokerExitCall(this, message, invokedObject);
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
    protected boolean isMetricsReporter()
    {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall)
    {
        return true;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className,
            String methodName, Object[] paramValues,
            Throwable thrownException, Object returnValue,
            IRequestDataStore context, CurrentExitCall exitCall)
    {
        // A new resolver is created for each lookup; BrokerBackendResolver has no instance fields,
        // so nothing is shared between calls.
        return new BrokerBackendResolver();
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // Correlation is done on begin only, since the header must be in the message before
        // publish sends it; nothing is added after the call.
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className,
            String methodName, Object[] paramValues, Throwable thrownException,
            Object returnValue, ICurrentTransactionContext ctc, int transformationId) {

        if( !brokerConfig.isBrokerCorrelationEnabled()) {
            return;
        }

        // The flag named doNotResolveBackend is passed as true; backend resolution for this exit
        // already happens at method begin through isHostResolverOnMethodBegin.
        boolean doNotResolveBackend = true;
        String correlationHeader =  txCorrelator.getCorrelationHeader(ctc, doNotResolveBackend);

        Object message = getMessageFromParamValues(paramValues);
        // Only the first message of the published array receives the header; any further messages
        // are left unchanged.
        DispatcherMessageUtils.addCorrelationHeader(logger, message, correlationHeader);
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {

        Object message = getMessageFromParamValues(paramValues);
        if( message == null ) {
            return;
        }

        // Headers are written in order: no traceparent means nothing is written, and tracestate is
        // added only after a traceparent has been.
        String traceparentHeader = traceContext.getTraceparent();
        if( traceparentHeader == null ) {
            return;
        }
        DispatcherMessageUtils.addTraceparentHeader(logger , message , traceparentHeader);

        String tracestateHeader = traceContext.getTracestate();
        if( tracestateHeader == null ) {
            return;
        }
        DispatcherMessageUtils.addTracestateHeader(logger , message , tracestateHeader);
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, Throwable thrownException, Object returnValue,
                                                    SnapshotExitCall exitCallDetail) {
    }


    private Object getMessageFromParamValues(Object[] paramValues) {


        // The cast below assumes paramValues[0] is an Object[], as matched by the
        // publish(DispatcherMessage[]) rule; for example, an array of two messages yields its
        // element 0, and a null or empty array yields null.
        Object messageArray = paramValues[0];
        if( messageArray == null ) {
            if ( logger.isDebugEnabled() ) {
                logger.debug("Message array is null");
            }
            return null;
        }

        Object[] messages = (Object[])messageArray;

        if( messages.length == 0 ) {
            if ( logger.isDebugEnabled() ) {
                logger.debug("Message array is empty");
            }
            return null;
        }
        Object message = messages[0];
        if( message == null ) {
            if ( logger.isDebugEnabled() ) {
                logger.debug("0th message is null");
            }
            return null;
        }
        return message;
    }


    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }
}
