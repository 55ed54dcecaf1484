/*
 * Base interceptor for JMS send calls that records each send as a JMS exit call. At method begin
 * it builds a JMSCurrentExitCall from the message and destination. It does this through a payload
 * borrowed from the business-transaction context and then releases it. It writes the correlation
 * header and W3C trace headers into the outgoing message and resolves the backend through the
 * shared JMSHostResolver. Snapshots get the destination name. Subclasses decide where the message
 * and destination sit in the send method's argument array.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.JMSHostResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JMSMessageReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JavaJMSMessage;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringOperations;

public abstract class AJMSExitPointInterceptor extends AFastTransactionExitPointInterceptor {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.AJMSExitPointInterceptor");

    /**
     * Used only by propagateTransactionContext to build the correlation header that is written
     * into each outgoing message.
     */
    private final TxCorrelator txCorrelator;

    /**
     * Compared with the intercepted class name, not with the sender object's runtime class, to
     * choose the fallback destination lookup below.
     */
    private static final String QPID_MESSAGE_PRODUCER_CLASS = "org.apache.qpid.client.BasicMessageProducer";

    public AJMSExitPointInterceptor(AFTEPConstructorArgs fteConstructorArgs, TxCorrelator txCorrelator) {
        super(fteConstructorArgs);
        this.txCorrelator = txCorrelator;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject,
                                                    String className, String methodName, Object[] paramValues, int transformationId) {
        // The exit call is built before the null check. When there is no sender object, no exit
        // call is recorded and null is returned.
        JMSCurrentExitCall jmsExitCall = new JMSCurrentExitCall(this);
        Object messageSender = invokedObject;
        if (messageSender == null) {
            return null;
        }
        Object messageObj = getMessageObject(paramValues);
        // get Destination
        Object destinationObj = getDestination(paramValues);

        // The payload comes from the context's cache for the message's class. Every field needed
        // later is copied into the exit call before the payload is released, so nothing reads it
        // afterwards.
        JavaJMSMessage jmsMessage = (JavaJMSMessage) btContext.getCachedPayloadInstance(JMSMessageReflector.getMessageClass(messageObj));

        // With no destination argument, initOnSend works from the message and sender alone;
        // otherwise the explicit destination object is used.
        if (destinationObj == null) {
            jmsMessage.initOnSend(messageObj, messageSender, methodName, logger);
        } else {
            jmsMessage.initOnSend(messageObj, messageSender, destinationObj, methodName);
        }

        JMSDestination destination = jmsMessage.getDestination();
        String destName = destination.getDestinationName();
        // For qpid producers without a resolved destination name, use the message's destination name
        if (StringOperations.isEmpty(destName) && QPID_MESSAGE_PRODUCER_CLASS.equals(className)) {
            destName = jmsMessage.getDestinationNameForQPID();
        }
        jmsExitCall.setDestinationName(destName);
        jmsExitCall.setType(destination.getType());
        jmsExitCall.setVendorName(jmsMessage.getVendorName());

        // Must follow every read of jmsMessage and its destination, because the payload goes back
        // to the context here.
        btContext.releasePayload(jmsMessage);

        return jmsExitCall;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        // The same singleton is returned whatever the call arguments or outcome are.
        return JMSHostResolver.getInstance();
    }

    /**
     * May return null; propagateTraceContext checks for that before writing headers.
     */
    public abstract Object getMessageObject(Object[] paramValues);

    /**
     * @param paramValues
     * @return the destination object, or null if none is passed
     */
    public abstract Object getDestination(Object[] paramValues);

   
    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {
        logger.debug("Entering JMSExitPointInterceptor : propagateTransactionContext for method - ");

        // set the correlation header
        String transactionHeader = txCorrelator.getCorrelationHeader(context, false);
        // The header is set reflectively on the message through the sender object, so it travels
        // with the message to the consumer.
        JMSMessageReflector.setTransactionHeader(invokedObject, getMessageObject(paramValues), transactionHeader);
        logger.debugParams("Exiting JMSExitPointInterceptor : propagateTransactionContext - setting transactionHeader [{}]", transactionHeader);
    }

    /**
     * Headers are written in order: tracestate is set only when traceparent was set first.
     * Example: traceparent present and tracestate null gives only the traceparent header.
     */
    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        Object messageObject = getMessageObject(paramValues);
        if(messageObject == null) {
            return;
        }
        String traceparentHeader = traceContext.getTraceparent();
        if (traceparentHeader == null) {
            return;
        }
        JMSMessageReflector.setTraceparentHeader(invokedObject, messageObject, traceparentHeader);
        String tracestateHeader = traceContext.getTracestate();
        if (tracestateHeader == null) {
            return;
        }
        JMSMessageReflector.setTracestateHeader(invokedObject, messageObject, tracestateHeader);
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {
        if (logger.isDebugEnabled()) {
            logger.debug("In JMSExitPointInterceptorAdding :: addBackendCallDetailsForSnapshot - for JMS message sender ");
        }
        // destination name
        JMSCurrentExitCall jmsExitCall = (JMSCurrentExitCall) txMonitor.getCurrentExitCall();
        String destinationName = jmsExitCall.getDestinationName();
        // The guard skips the string concatenation when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(" JMSExitPointInterceptorAdding :: addBackendCallDetailsForSnapshot Setting destination name for snapshot call["
                         + destinationName + "]");
        }
        exitCallDetail.setDetailString(destinationName);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JMS;
    }

    /**
     * The destination is already known from the send arguments at method begin, so the host can be
     * resolved before the send runs.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    /**
     * The header must be in the message before it is sent, so correlation runs at begin and, per
     * the next method, not at end.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }
}
