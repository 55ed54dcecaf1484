/*
 * Captures the bucket name and object key of an S3 request when the exit call is created, reading
 * them by reflection from the first intercepted argument. Empty results are replaced by
 * placeholder names, and S3BackendResolver reads both values to build identity, display name and
 * cache key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.s3;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.string.StringOperations;

public class S3CurrentExitCall extends CurrentExitCall
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.S3ExitCall");

    private String bucketName;
    private String objectKey;

    /**
     * paramValues must hold at least one element; an empty array throws
     * ArrayIndexOutOfBoundsException here.
     */
    public S3CurrentExitCall(final Object[] paramValues, final S3ExitInterceptor s3ExitInterceptor)
    {
        super(s3ExitInterceptor);
        /*
        The first parameter is the S3 request object; its bucket name and key
        are read by reflection.
         */
        Object requestObject = paramValues[0];
        try
        {
            // Invoking the getters by name avoids a compile-time dependency on the request types.
            // If the first call fails, the key lookup is skipped and objectKey falls back to its
            // placeholder.
            Object bucket = ReflectionUtility.invokeMethod(requestObject, "getBucketName");
            this.bucketName = bucket != null ? String.valueOf(bucket) : null;
            Object key = ReflectionUtility.invokeMethod(requestObject, "getKey");
            this.objectKey = key != null ? String.valueOf(key) : null;
        }
        catch(ReflectionException e)
        {
            // The failure is logged only when the exception reports it is not cached.
            if(!e.isCached())
            {
                logger.error("Error occurred while introspecting 'getBucketName()' and/or 'getKey()'", e);
            }
        }

        // Placeholders keep the display name and cache key readable when the request gives no
        // value.
        if(StringOperations.isEmpty(bucketName))
        {
            bucketName = "UnknownBucketName";
        }
        if(StringOperations.isEmpty(objectKey))
        {
            objectKey = "UnknownObjectKey";
        }
    }

    @Override
    public String getDetailString()
    {
        // Only the bucket goes into the snapshot detail; the object key is left out.
        return bucketName;
    }

    public String getBucketName()
    {
        return bucketName;
    }

    public String getObjectKey()
    {
        return objectKey;
    }
}
