/*
 * Records IBM MQ put calls as outgoing exit calls. createCurrentExitCall captures the destination
 * name, the vendor and whether the target is a topic or a queue; the backend is resolved through
 * MQHostResolver when the put begins, and snapshots get the destination name as their detail.
 * Unlike the get interceptor it needs no marker flag and starts or stops no business transaction.
 * Correlation is switched off at both ends, and the propagation hooks write nothing into the
 * message.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.wmq.MQHostResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.MQReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageDestinationType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WMQPutExitPointInterceptor extends AFastTransactionExitPointInterceptor implements WMQConstants {
    private static final Class<?>[] STRING_SETTER_CLASS_PARAM = {String.class, String.class};
    private static final String NAME = "com.fenvetra.WMQPutExitPointInterceptor";
    private static final String DESCRIPTION = "exit.mq.Put";
    private static final int ID = FastInterceptorClassRegistry.Id.WMQPutExitPointInterceptor.ordinal();

    private final MQHostResolver hostResolver;
    private final MQReflector reflector;

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.WMQPutExitPointInterceptor");

    @Inject
    public WMQPutExitPointInterceptor(AFTEPConstructorArgs args, MQHostResolver hostResolver, MQReflector reflector) {
        // Only the shared exit-point arguments go to the base class; no config channel or
        // transaction service is passed, unlike the get interceptor.
        super(args);
        this.hostResolver = hostResolver;
        this.reflector = reflector;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject,
                                               String className, String methodName, Object[] paramValues,
                                               Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {
        // Any call reaching this method ends in an UnsupportedOperationException; the message is
        // logged first, only at debug level.
        String message = "Native MQ API transaction propagation not supported";
        if (logger.isDebugEnabled()) {
            logger.debug(message);
        }

        throw new UnsupportedOperationException(message);
    }

    @Override
    protected void propagateTraceContext(Object invokedObject,
                                         Object[] paramValues,
                                         Throwable thrownException,
                                         Object returnValue,
                                         TraceContext traceContext) {
        // Unlike propagateTransactionContext, this only logs and returns, so trace propagation for
        // a put never throws.
        logger.debug("Native MQ API transaction propagation not supported");
    }

    protected boolean isBackendCallMarker() {
        return true;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject,
                                                    String className, String methodName,
                                                    Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {

        // A null target leaves the snapshot detail unset.
        if (invokedObject == null) {
            return;
        }

        Object messageDestinationObj = invokedObject;

        // The detail is the bare destination name read from the target, whereas the get
        // interceptor copies the exit call's own detail string.
        String destinationName = reflector.getMQDestinationName(messageDestinationObj);
        exitCallDetail.setDetailString(destinationName);

        // The debug check keeps the string concatenation off the normal path.
        if (logger.isDebugEnabled()) {
            logger.debug("addBackendCallDetailsForSnapshot - setting destination :" + destinationName);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, int transformationId) {
        JMSCurrentExitCall jmsCurrentExitCall = new JMSCurrentExitCall(this);
        if (jmsCurrentExitCall == null) {
            return null;
        }

        // Read by reflection from the target object; the same lookup runs again for snapshots.
        String destinationName = reflector.getMQDestinationName(invokedObject);
        jmsCurrentExitCall.setDestinationName(destinationName);
        jmsCurrentExitCall.setVendorName("Websphere MQ");

        // Exact class-name match: com.ibm.mq.MQTopic is TOPIC, com.ibm.mq.MQQueue is QUEUE, and
        // anything else, such as a subclass of either, is UNKNOWN.
        if ("com.ibm.mq.MQTopic".equals(ReflectionUtility.getClassName(invokedObject))) {
            jmsCurrentExitCall.setType(MessageDestinationType.TOPIC);
        } else if ("com.ibm.mq.MQQueue".equals(ReflectionUtility.getClassName(invokedObject))) {
            jmsCurrentExitCall.setType(MessageDestinationType.QUEUE);
        } else {
            jmsCurrentExitCall.setType(MessageDestinationType.UNKNOWN);
        }

        return jmsCurrentExitCall;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject,
                                                      String className, String methodName, Object[] paramValues,
                                                      Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        // Each put resolves its backend through the single injected MQHostResolver, whatever the
        // arguments.
        return hostResolver;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // exitPointType comes from WMQConstants.
        return exitPointType;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // Host resolution happens at the start of the put, before the put call itself runs.
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // Correlation is off at both begin and end, consistent with the propagation hooks writing
        // nothing into the message.
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected String getExitPointName() {
        // Matches the vendor name set on each exit call.
        return "Websphere MQ";
    }

}
