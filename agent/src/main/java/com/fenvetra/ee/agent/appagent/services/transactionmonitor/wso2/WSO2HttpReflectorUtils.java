/*
 * Reaches into request messages and invoked objects by reflection to pull out the Netty request
 * and its channel, which the WSO2 interceptors turn into host info and headers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WSO2HttpReflectorUtils {

    @Inject
    public WSO2HttpReflectorUtils() {
    }

    /**
     * Calls getNettyHttpRequest on the message. On a ReflectionException it returns null and logs
     * only when the exception is not marked cached.
     */
    protected Object getRequestObject(Object requestMessage, IADLogger logger){
        Object request = null;
        try {
            request = ReflectionUtility.invokeMethod(requestMessage, "getNettyHttpRequest");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debugParams("Could not retrieve request object from : {} due to [{}]", new Object[]{requestMessage, e});
            }
        }
        return request;
    }

    /**
     * Follows the dotted path targetChannel.getChannel from the invoked object, and callers treat
     * a null result as having no channel.
     */
    protected Object getChannelObject(Object invokedObject){
        return ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, "targetChannel.getChannel");
    }
}
