/*
 * Resolves the backend identity of Amazon S3 exit calls through one shared instance built with the
 * default S3 discovery config, which S3ExitPointDelegate later replaces through
 * setDiscoveryConfig. Values for the identity options come from the bucket name and object key
 * held by S3CurrentExitCall, and the display name joins whichever of those properties are present.
 * The cache key uses the bucket alone, so calls to different keys in one bucket share a key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.s3;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

public class S3BackendResolver extends AFastBackendResolver
{
    /**
     * Created eagerly when the class loads; the constructor is private, so getInstance is the only
     * way to reach it.
     */
    private static final S3BackendResolver INSTANCE = new S3BackendResolver();

    private S3BackendResolver()
    {
        super(AgentBackendDiscoveryConfigDefaults.getDEFAULT_JAVA_AMAZON_S3_CONFIG());
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        // The cast assumes every exit call routed here is an S3CurrentExitCall; any other type
        // throws ClassCastException.
        return getDefaultCacheKey((S3CurrentExitCall) exitCall);
    }

    @Override
    protected String generateDisplayName(final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final Throwable thrownException, final Object returnValue, final CurrentExitCall exitCall, final Map<String, String> identifyingProperties, final Map<String, String> metaData)
    {
        // Example: with "Bucket Name" = "logs" and "Object Key" = "a.txt" the result is
        // "Amazon-S3-logs-a.txt"; a missing entry is skipped, so an empty map gives just
        // "Amazon-S3". The map keys must match the option names checked in getRuntimeValue.
        StringBuilder output = new StringBuilder();
        output.append("Amazon-S3");
        String bucketName = identifyingProperties.get("Bucket Name");
        if(bucketName != null) {
            output.append("-" + bucketName);
        }
        String objectkey = identifyingProperties.get("Object Key");
        if(objectkey != null) {
            output.append("-" + objectkey);
        }

        return output.toString();
    }

    /**
     * The default cache key, built from the bucket name.
     */
    private String getDefaultCacheKey(final S3CurrentExitCall exitCall)
    {
        // Example: bucket "logs" gives "Amazon-S3-logs", whatever the object key.
        return "Amazon-S3-" + exitCall.getBucketName();
    }

    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    protected String getExitPointSubtype()
    {
        return "Amazon S3";
    }

    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, CurrentExitCall exitCall) throws Exception {
        // The properties come from the discovery config matched for this exit call, together with
        // the exit call and invoked object.
        return constructIdentifyingPropertiesMap(getInputArray(), exitCall.getMatchedConfig(),
                exitCall, invokedObject);
    }

    public String getRuntimeValue(final BackendIdentityHelper.AgentBackendIdentityOption bio, final CurrentExitCall exitCall, final Object invokedObject) {
        S3CurrentExitCall s3ExitCall = (S3CurrentExitCall)exitCall;

        // Option names are compared exactly, so a differently cased name falls through to the
        // exception below. An empty bucket name is reported as "APP_NULL".
        if(bio.getName().equals("Bucket Name")) {
           final String bucketName =  s3ExitCall.getBucketName();
            return !StringOperations.isEmpty(bucketName) ? bucketName : "APP_NULL";
        }

        //If not bucket name check for object key.
        if(bio.getName().equals("Object Key")) {
            final String objectKey =  s3ExitCall.getObjectKey();
            return !StringOperations.isEmpty(objectKey) ? objectKey : "APP_NULL";
        }

        // Vendor is fixed and does not depend on the request.
        if(bio.getName().equals("Vendor")) {
            return "Amazon";
        }

        //we are here because the property is not applicable for this backend
        throw new IllegalStateException("Trying to get value of a property " + bio.getName() + " which is not supported for Amazon S3 backend.");
    }

    public static S3BackendResolver getInstance()
    {
        return INSTANCE;
    }
}
