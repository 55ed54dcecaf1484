/*
 * Handles IBM MQ get calls as both an exit point and a business-transaction boundary, but only
 * while WMQEntryMarkerInterceptor has flagged the thread. At the start of a flagged get it hands
 * off to the inherited stopBTAndSendExitMetrics; at the end it reads the destination name by
 * reflection and starts a new business transaction named after it. In a consumer loop of gets,
 * each get therefore ends the transaction left by the previous one, and the marker's exit closes
 * the last. The remaining overrides configure the inherited exit-call handling: destination
 * details, host resolution at call start, and no correlation at either end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.wmq.MQHostResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.MQReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.AEntryExitInterceptor;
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
public class WMQGetEntryExitInterceptor extends AEntryExitInterceptor implements WMQConstants {
    private static final String NAME = "com.fenvetra.WMQGetEntryExitInterceptor";
    private static final String DESCRIPTION = "exit.mq.Get";
    private static final int ID = FastInterceptorClassRegistry.Id.WMQGetEntryExitInterceptor.ordinal();

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.WMQGetEntryExitInterceptor");
    private final WMQMarkerConfiguration configuration;
    private final MQHostResolver hostResolver;
    private final MQReflector reflector;

    @Inject
    public WMQGetEntryExitInterceptor(AFTEPConstructorArgs args, WMQMarkerConfiguration configuration, TransactionMonitoringService tms,
                                      IConfigManager configManager, MQHostResolver hostResolver, MQReflector reflector) {
        // Only the config channel is taken from the config manager; the manager itself is not
        // kept.
        super(args, tms, configManager.getIConfigChannel());
        this.configuration = configuration;
        this.hostResolver = hostResolver;
        this.reflector = reflector;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Outside the marker scope the get is left untouched, neither ending nor starting a
        // transaction.
        if (!configuration.isMQMarkerEnabled()) {
            return null;
        }

        stopBTAndSendExitMetrics(invokedObject, className, methodName, paramValues, transformationId);

        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject,
                                   String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

        // Outside the marker scope no transaction is started, matching the skipped stop in
        // onMethodBeginTracked.
        if (!configuration.isMQMarkerEnabled()) {
            return;
        }

        String name = reflector.getMQDestinationName(invokedObject);
        // The null second argument is passed unchanged to the inherited starter; the transaction
        // name is just the destination, so every get on the same queue produces a transaction of
        // the same name.
        startBTWithTransactionName(name, null);
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {

        // Only a JMSCurrentExitCall carries the detail copied here; any other exit call leaves the
        // snapshot detail as it was.
        if (currentExitCall instanceof JMSCurrentExitCall) {
            exitCallDetail.setDetailString(currentExitCall.getDetailString());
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
    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
                                                    Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        JMSCurrentExitCall jmsCurrentExitCall = new JMSCurrentExitCall(this);
        if (jmsCurrentExitCall == null) {
            return null;
        }

        // The same destination name is resolved again here, independently of the one used to name
        // the transaction in onMethodEndTracked.
        String destinationName = reflector.getMQDestinationName(invokedObject);
        jmsCurrentExitCall.setDestinationName(destinationName);
        jmsCurrentExitCall.setVendorName("Websphere MQ");

        // Type is chosen by exact class-name match: com.ibm.mq.MQTopic gives TOPIC,
        // com.ibm.mq.MQQueue gives QUEUE, and any other class, including a subclass of either,
        // gives UNKNOWN.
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
        // Every call, whatever its arguments, resolves its backend through the one injected
        // MQHostResolver.
        return hostResolver;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // exitPointType comes from WMQConstants.
        return exitPointType;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // The backend host is resolved when the get starts rather than when it returns.
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // Both correlation hooks return false, so no correlation is done at either end of the get;
        // the propagation overrides below are empty to match.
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
        // Same name as the vendor name set on each exit call.
        return "Websphere MQ";
    }

    @Override
    protected void setSocketEventInCTC(Object socketEventCorrelationObject) {

    }

    @Override
    protected void propagateTransactionContext(Object invokedObject,
                                               String className, String methodName, Object[] paramValues,
                                               Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {
        return;
    }

    @Override
    protected void propagateTraceContext(Object invokedObject,
                                         Object[] paramValues,
                                         Throwable thrownException,
                                         Object returnValue,
                                         TraceContext traceContext) {
        return;
    }

    @Override
    protected RequestDataStoreMetadataType getDatastoreMetadataType() {
        // Metadata type from WMQConstants, the same constant the marker interceptor hands to its
        // BTHelperForQueueReceive.
        return requestDatastoreMetadataType;
    }

}
