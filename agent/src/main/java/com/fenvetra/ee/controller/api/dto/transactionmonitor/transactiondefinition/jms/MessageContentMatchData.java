/*
 * Describes a condition on a JMS message body as a mutable bean: a message kind plus a text
 * pattern and an array of map entry conditions, each set independently through setters. Nothing in
 * the class ties which of the two pattern fields is filled to the chosen kind. equals and hashCode
 * cover all three fields, comparing the array by content.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * A condition on a JMS message body: the message kind, and for text messages the text, for map messages the entries.
 */
public class MessageContentMatchData implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private MessageType messageMatchType;
    private StringMatch textMessageMatchData;
    /**
     * Compared with Arrays.equals, so entry order counts and a null array differs from an empty
     * one.
     */
    private MessagePropertyMatchData[] mapMessageMatchData;

    /**
     * Only a no-argument constructor exists; all fields start null until set.
     */
    public MessageContentMatchData() {
    }

    public MessageType getMessageMatchType() {
        return messageMatchType;
    }

    public void setMessageMatchType(MessageType messageMatchType) {
        this.messageMatchType = messageMatchType;
    }

    public StringMatch getTextMessageMatchData() {
        return textMessageMatchData;
    }

    public void setTextMessageMatchData(StringMatch textMessageMatchData) {
        this.textMessageMatchData = textMessageMatchData;
    }

    /**
     * Returns the stored array, not a copy, so edits through it change this object's equals and
     * hash.
     */
    public MessagePropertyMatchData[] getMapMessageMatchData() {
        return mapMessageMatchData;
    }

    public void setMapMessageMatchData(MessagePropertyMatchData[] mapMessageMatchData) {
        this.mapMessageMatchData = mapMessageMatchData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        MessageContentMatchData that = (MessageContentMatchData) o;
        return java.util.Objects.equals(messageMatchType, that.messageMatchType)
                && java.util.Objects.equals(textMessageMatchData, that.textMessageMatchData)
                && java.util.Arrays.equals(mapMessageMatchData, that.mapMessageMatchData);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(messageMatchType);
        result = 31 * result + java.util.Objects.hashCode(textMessageMatchData);
        // Arrays.hashCode gives 0 for null and 1 for an empty array, so an object whose other
        // fields are null hashes to 506447 or 506448 (17, 527, 16337, then 16337 * 31 plus 0 or
        // 1).
        result = 31 * result + java.util.Arrays.hashCode(mapMessageMatchData);
        return result;
    }

    @Override
    public String toString() {
        return "MessageContentMatchData{" + "messageMatchType=" + messageMatchType + ", textMessageMatchData=" + textMessageMatchData + ", mapMessageMatchData=" + java.util.Arrays.toString(mapMessageMatchData) + "}";
    }
}
