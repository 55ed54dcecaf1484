/*
 * Runs at the beginning of an SQS receive call and asks the receive request to return the
 * singularityheader message attribute, so received messages carry the correlation header that
 * MessageUtil reads. It calls withMessageAttributeNames(String[]) by reflection on the first
 * parameter, logs reflection failures not flagged as cached, and does nothing at method end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SQSRequestMessageAttributeInterceptor extends AFastTrackedMethodInterceptor {
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.SQSRequestSingularityMessageAttributeInterceptor");

    private static final int ID = FastInterceptorClassRegistry.Id.SQSRequestSingularityMessageAttributeInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.AmazonSQSReceiveAppendMessageAttributesInterceptor";
    private static final String DESC = "data.amazon-sqs.RequestSingularityMessageAttribute";
    /**
     * Parameter type list used to find the withMessageAttributeNames overload that takes a String
     * array.
     */
    private static final Class[] STRING_ARRAY_CLASS_ARRAY = new Class[] { String[].class };
    private static final String WITH_MESSAGE_ATTRIBUTE_NAMES = "withMessageAttributeNames";

    @Inject
    public SQSRequestMessageAttributeInterceptor() {

    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        try {
            // Assumes the receive request is the first parameter; shouldPassParamsToOnMethodBegin
            // returns true so that paramValues is supplied.
            Object receiveMessageRequest = paramValues[0];
            ReflectionUtility.invokeMethod(receiveMessageRequest, WITH_MESSAGE_ATTRIBUTE_NAMES,
                    STRING_ARRAY_CLASS_ARRAY, new Object[] {new String[] { "singularityheader" }});
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Failed to decorate attribute name", e);
            }
        }

        // No state is returned because onMethodEndTracked does nothing and shouldCallOnMethodEnd
        // returns false.
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
                                      Throwable thrownException, Object returnValue, int transformationId) {
        return;
    }


    public int getInterceptorId() {
        return ID;
    }

    public boolean shouldPassParamsToOnMethodBegin() {
        // The receive request parameter is decorated on method begin
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return false;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }
}
