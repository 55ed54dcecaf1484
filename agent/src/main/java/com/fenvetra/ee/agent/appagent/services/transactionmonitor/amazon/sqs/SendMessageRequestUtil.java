/*
 * Adds a header to an SQS SendMessageRequest as a message attribute, entirely through reflection.
 * It creates a MessageAttributeValue, sets its data type to "String" and its string value to the
 * header, then calls addMessageAttributesEntry(headerName, value) on the request. A null request,
 * or a value object that cannot be created, ends the call after a debug line without changing
 * anything.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SendMessageRequestUtil {
    private static final String MESSAGE_REQUEST = "com.amazonaws.services.sqs.model.SendMessageRequest";
    private static final String ADD_MESSAGE_ATTRIBUTES_ENTRY = "addMessageAttributesEntry";
    private static final String MESSAGE_ATTRIBUTE_VALUE = "com.amazonaws.services.sqs.model.MessageAttributeValue";
    private static final String SET_DATA_TYPE = "setDataType";
    private static final String SET_STRING_VALUE = "setStringValue";
    /**
     * One argument array shared by every setDataType call; it sets the attribute's data type to
     * "String".
     */
    private static final Object[] STRING_PARAM = new Object[] { "String" };

    @Inject
    public SendMessageRequestUtil(){
    }

    public void setHeader(IADLogger logger, Object sendMessageRequest, String headerName, String header) throws ReflectionException {

        Object newAttributeValue;

        if (sendMessageRequest == null)
        {
            logger.debug("sendMessageRequest is null");
            return;
        }

        // A class-name mismatch is only logged, and the code carries on, so any object with the
        // required methods gets decorated.
        if (!MESSAGE_REQUEST.equals(sendMessageRequest.getClass().getName()))
        {
            logger.debugParams("sendMessageRequest is not of type {}, class = {}",
                    new Object[] { MESSAGE_REQUEST, sendMessageRequest.getClass().getName() });
        }

        // Loading through the request's own class loader takes MessageAttributeValue from the same
        // class loader as the request, so the argument type matches when addMessageAttributesEntry
        // is invoked. This helper returns null instead of throwing.
        newAttributeValue =    ReflectionUtility.newInstanceNullOnException(
                MESSAGE_ATTRIBUTE_VALUE,
                sendMessageRequest.getClass().getClassLoader());

        if (newAttributeValue == null)
        {
            logger.debug("newAttributeValue is null");
            return;
        }

        ReflectionUtility.invokeMethod(newAttributeValue,SET_DATA_TYPE,Types.STRING_CLASS_ARRAY,STRING_PARAM);

        ReflectionUtility.invokeMethod(newAttributeValue,SET_STRING_VALUE,Types.STRING_CLASS_ARRAY,new Object[] { header });

        // The parameter types are String and the new value's runtime class. For example,
        // headerName "h" with header "v" adds an attribute h whose DataType is String and whose
        // StringValue is v.
        ReflectionUtility.invokeMethod(sendMessageRequest,
                ADD_MESSAGE_ATTRIBUTES_ENTRY,
                new Class[] {String.class,newAttributeValue.getClass()},
                new Object[] { headerName,newAttributeValue });

    }
}
