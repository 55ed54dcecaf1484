/*
 * Resolves the backend for an SQS send from the queue name held by SQSCurrentExitCall. A single
 * eager instance is created with the default SQS discovery config and shared by every send
 * interceptor; SQSExitPointDelegate later replaces that config. The cache key and the display name
 * are the same string, and identity values come from getRuntimeValue for the Destination,
 * DestinationType and Vendor options.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

public class SQSBackendResolver extends AFastBackendResolver {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private final static SQSBackendResolver instance = new SQSBackendResolver();

    private SQSBackendResolver() {
        super(AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_AMAZON_SQS_CONFIG());
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        // The cast relies on the exit call having been created by ASQSSendMessageExitInterceptor,
        // which builds an SQSCurrentExitCall.
        return getDefaultCacheKey((SQSCurrentExitCall) exitCall);
    }

    @Override
    protected String generateDisplayName(Object invokedObject,
            String className, String methodName, Object[] paramValues,
            Throwable thrownException, Object returnValue,
            CurrentExitCall exitCall, Map<String, String> identifyingProperties, Map<String, String> metaData) {
        return getDefaultCacheKey((SQSCurrentExitCall) exitCall);

    }

    private String getDefaultCacheKey(SQSCurrentExitCall exitCall) {
        // For example, a queue named orders gives Amazon-SQS-orders, and an unnamed queue gives
        // Amazon-SQS-AmazonSQS-UnknownQueueName.
        return "Amazon-SQS-" + exitCall.getQueueName();
    }


    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointSubtype() {
        return "Amazon SQS";
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(
                                                                Object invokedObject,
                                                                String className,
                                                                String methodName,
                                                                Object[] paramValues,
                                                                Throwable thrownException,
                                                                Object returnValue,
                                                                CurrentExitCall exitCall) throws Exception {
        // override default behavior
        return constructIdentifyingPropertiesMap(getInputArray(), exitCall.getMatchedConfig(), exitCall, invokedObject);
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
            Object invokedObject) {
        SQSCurrentExitCall jmsExitCall = (SQSCurrentExitCall) exitCall;

        if (bio.getName().equals("Destination")) {
            String destination = jmsExitCall.getQueueName();
            // An empty queue name is reported as APP_NULL; SQSCurrentExitCall normally replaces an
            // empty name with its fallback before this point.
            return !StringOperations.isEmpty(destination) ? destination : "APP_NULL";
        }

        if (bio.getName().equals("DestinationType")) {
            return "QUEUE";
        }

        if (bio.getName().equals("Vendor")) {
            return "Amazon";
        }
        // Any option name other than these three is rejected with an exception.
        throw new IllegalStateException("Trying to get value of a property " + bio.getName()
                + " which is not supported for JMS" + " backend.");
    }

    public static SQSBackendResolver getInstance() {
        return instance;
    }

}
