/*
 * Resolves the backend identity of intercepted Amazon SNS publish calls from the topic ARN,
 * through one shared instance. SNSExitInterceptor hands every exit call to getInstance. The exit
 * call must be an SNSCurrentExitCall, because the cache key and the runtime values read its topic
 * ARN. SNSExitPointDelegate replaces the discovery configuration that the constructor seeds with
 * the SNS defaults.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sns;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

public class SNSBackendResolver extends AFastBackendResolver {
    /**
     * The single instance shared by the interceptor and the delegate, so configuration set by the
     * delegate is used in every resolution.
     */
    private static final SNSBackendResolver INSTANCE = new SNSBackendResolver();

    private SNSBackendResolver() {
        super(AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_AMAZON_SNS_CONFIG());
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        // Casts without checking, so any other CurrentExitCall subtype throws ClassCastException
        // here.
        return getDefaultCacheKey((SNSCurrentExitCall) exitCall);
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName,
                                         Object[] paramValues, Throwable thrownException, Object returnValue,
                                         CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties,
                                         Map<String, String> metaData) {
        // Example: with the identifying property Topic ARN =
        // "arn:aws:sns:us-east-1:123456789012:orders", the name is
        // "Amazon-SNS-arn:aws:sns:us-east-1:123456789012:orders". With no Topic ARN entry it is
        // just "Amazon-SNS".
        StringBuilder output = new StringBuilder();

        output.append("Amazon-SNS");

        String bucketName = identifyingProperties.get("Topic ARN");
        if (bucketName != null) {
            output.append("-" + bucketName);
        }

        return output.toString();
    }

    private String getDefaultCacheKey(SNSCurrentExitCall exitCall) {
        // Same shape as the display name, but reads the ARN straight from the exit call instead of
        // from the identifying properties.
        return "Amazon-SNS-" + exitCall.getTopicArn();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointSubtype() {
        return "Amazon SNS";
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className,
                                                                String methodName, Object[] paramValues,
                                                                Throwable thrownException, Object returnValue,
                                                                CurrentExitCall exitCall) throws Exception {
        // Builds the map from this resolver's input option array and the config matched for this
        // exit call.
        return constructIdentifyingPropertiesMap(getInputArray(), exitCall.getMatchedConfig(), exitCall, invokedObject);
    }


    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject) {
        // Only the options named "Topic ARN" and "Vendor" are supported, and any other option name
        // throws IllegalStateException. A discovery config for SNS must therefore use only these
        // two. An empty ARN is reported as "APP_NULL".
        SNSCurrentExitCall snsExitCall = (SNSCurrentExitCall)exitCall;
        if(bio.getName().equals("Topic ARN")) {
            String bucketName = snsExitCall.getTopicArn();
            return (StringOperations.isEmpty(bucketName)) ? "APP_NULL" :
                                                              bucketName;
        } else if(bio.getName().equals("Vendor")){
            return "Amazon";
        } else {
            throw new IllegalStateException("Trying to get value of a property " + bio.getName() +
                                            " which is not supported for Amazon SNS backend.");
        }
    }

    public static SNSBackendResolver getInstance() {
        return INSTANCE;
    }
}
