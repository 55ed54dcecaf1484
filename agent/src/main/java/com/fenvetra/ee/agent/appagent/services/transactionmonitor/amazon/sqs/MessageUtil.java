/*
 * Reads propagation headers from a received SQS message through reflection, so the agent needs no
 * compile-time link to the AWS SDK message class. Each public getter names one message attribute
 * and delegates to getHeader, which returns that attribute's string value or null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class MessageUtil {
    /**
     * The type is checked by class name, so a message of another type yields null instead of a
     * cast error.
     */
    private static final String MESSAGE = "com.amazonaws.services.sqs.model.Message";

    public String getCorrelationHeader(IADLogger logger, Object message) {
        return getHeader(logger, message, "singularityheader");
    }

    public String getTraceparentHeader(IADLogger logger, Object message) {
        return getHeader(logger, message, "traceparent");
    }

    public String getTracestateHeader(IADLogger logger, Object message) {
        return getHeader(logger, message, "tracestate");
    }

    private String getHeader(IADLogger logger, Object message, String headerName) {
        if (message == null) {
            logger.debug("Message cannot be null");
            return null;
        }
        try {
            if (!ReflectionUtility.isAssignableFrom(MESSAGE,
                    message)) {
                logger.debugParams("Message object not of expected type {} found: {}",
                        new Object[]{MESSAGE, message.getClass().getName()});
                return null;
            }
            // The getter path calls getMessageAttributes() and then get(headerName) on the
            // returned map; an absent attribute gives null.
            Object attributeValue = ReflectionUtility.invokeSimpleGetterRecursiveWithString(message,
                    "getMessageAttributes.get(" + headerName + ")");
            if (attributeValue == null) {
                logger.debug("Attribute value is null");
                return null;
            }
            String correlationHeaderValue = (String) ReflectionUtility.invokeMethod(attributeValue, "getStringValue");
            return correlationHeaderValue;

        } catch (Throwable t) {
            logger.error("Error occurred in fetching the header", t);
            return null;
        }
    }
}
