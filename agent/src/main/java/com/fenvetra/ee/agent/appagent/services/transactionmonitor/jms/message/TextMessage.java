/*
 * Wraps a JMS text message and reads its body lazily. The first getText call fetches the text
 * through JMSMessageReflector, and the result is cached until reset.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageType;

/**
 * JMS text message implementation.
 */
public class TextMessage extends JavaJMSMessage {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.TextMessage");

    /**
     * The text.
     */
    private String text;

    /**
     * Default constructs a new JMS Text message.
     */
    public TextMessage() {
        messageType = MessageType.TEXT;
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JavaJMSMessage#reset()
     */
    @Override
    public void reset() {
        // The cache is cleared before the base reset, so the next getText reads from whichever
        // message object is set afterward.
        text = null;
        super.reset();
    }

    public String getText() {
        // A null result is not cached, so every call retries the reflector until text is found.
        if (text == null) {
            text = JMSMessageReflector.getTextMessageText(messageObject);
        }
        return text;
    }

    @Override
    public String toString() {
        boolean isTrace = logger.isTraceEnabled();

        StringBuilder sb = new StringBuilder();

        sb.append("TextMessage");
        if (isTrace) {
            // The cached field is used directly, not getText, so text prints as null if getText
            // was never called. It appears only at trace level.
            sb.append("[ text = '").append(text).append('\'');
            sb.append(super.toString());
        } else {
            sb.append("[").append(super.toString());
        }
        sb.append(']');

        return sb.toString();
    }
}
