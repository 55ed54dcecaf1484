/*
 * Holds the JMS conditions of a match rule as plain settable fields, all null until set. The
 * shared rule settings live in AMatchPointRule and are folded into equality and hashing through
 * sameRuleSettings and ruleSettingsHash. equals and hashCode then cover the four JMS fields,
 * comparing the property array element by element, so two rules built separately with the same
 * conditions compare equal and hash alike.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Selects received JMS messages: every condition set must hold (correlation id, properties, destination, content).
 */
public class MessageMatchRule extends AMatchPointRule {

    private static final long serialVersionUID = 1L;

    private StringMatch jmsCorrelationID;
    /**
     * Order matters for equality: Arrays.equals and Arrays.hashCode go position by position, so
     * the same conditions in another order make an unequal rule, and a null array equals only
     * another null array.
     */
    private MessagePropertyMatchData[] messageProperties;
    private DestinationMatchData destination;
    private MessageContentMatchData messageContent;

    public MessageMatchRule() {
    }

    public StringMatch getJmsCorrelationID() {
        return jmsCorrelationID;
    }

    public void setJmsCorrelationID(StringMatch jmsCorrelationID) {
        this.jmsCorrelationID = jmsCorrelationID;
    }

    public MessagePropertyMatchData[] getMessageProperties() {
        return messageProperties;
    }

    public void setMessageProperties(MessagePropertyMatchData[] messageProperties) {
        this.messageProperties = messageProperties;
    }

    public DestinationMatchData getDestination() {
        return destination;
    }

    public void setDestination(DestinationMatchData destination) {
        this.destination = destination;
    }

    public MessageContentMatchData getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(MessageContentMatchData messageContent) {
        this.messageContent = messageContent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes rather than using instanceof keeps a subclass instance from
        // equaling a MessageMatchRule, which keeps equals symmetric.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        MessageMatchRule that = (MessageMatchRule) o;
        // The inherited settings are compared first, and any difference there short-circuits
        // before the JMS fields are looked at.
        return sameRuleSettings(that)
                && java.util.Objects.equals(jmsCorrelationID, that.jmsCorrelationID)
                && java.util.Arrays.equals(messageProperties, that.messageProperties)
                && java.util.Objects.equals(destination, that.destination)
                && java.util.Objects.equals(messageContent, that.messageContent);
    }

    @Override
    public int hashCode() {
        // Seeding from the inherited settings hash keeps hashCode consistent with equals, which
        // also checks those settings; each field then folds in as result = 31 * result + h.
        int result = ruleSettingsHash();
        result = 31 * result + java.util.Objects.hashCode(jmsCorrelationID);
        result = 31 * result + java.util.Arrays.hashCode(messageProperties);
        result = 31 * result + java.util.Objects.hashCode(destination);
        result = 31 * result + java.util.Objects.hashCode(messageContent);
        return result;
    }

    @Override
    public String toString() {
        // The inherited rule settings are not printed, so two rules whose output is identical may
        // still be unequal.
        return "MessageMatchRule{" + "jmsCorrelationID=" + jmsCorrelationID + ", messageProperties=" + java.util.Arrays.toString(messageProperties) + ", destination=" + destination + ", messageContent=" + messageContent + "}";
    }
}
