/*
 * Pairs a JMS destination kind with an optional name pattern as a mutable value object, built
 * empty or from both parts. Equality and hashing cover both fields, so equal pairs behave the same
 * as keys in hash-based collections.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * A condition on a JMS destination: its kind and, when set, its name.
 */
public class DestinationMatchData implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private MessageDestinationType destinationType;
    /**
     * May be null, leaving only destinationType set; equals then requires the other side's name
     * pattern to be null too.
     */
    private StringMatch destinationNameData;

    public DestinationMatchData() {
    }

    /**
     * Stores both arguments directly with no validation; passing null is allowed.
     */
    public DestinationMatchData(MessageDestinationType destinationType, StringMatch destinationNameData) {
        this.destinationType = destinationType;
        this.destinationNameData = destinationNameData;
    }

    public MessageDestinationType getDestinationType() {
        return destinationType;
    }

    public void setDestinationType(MessageDestinationType destinationType) {
        this.destinationType = destinationType;
    }

    public StringMatch getDestinationNameData() {
        return destinationNameData;
    }

    public void setDestinationNameData(StringMatch destinationNameData) {
        this.destinationNameData = destinationNameData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        DestinationMatchData that = (DestinationMatchData) o;
        // Enum constants compare by identity, and the name pattern comparison is handed to
        // StringMatch's own equals.
        return java.util.Objects.equals(destinationType, that.destinationType)
                && java.util.Objects.equals(destinationNameData, that.destinationNameData);
    }

    @Override
    public int hashCode() {
        // With both fields null this yields 17, then 527, then 16337.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(destinationType);
        result = 31 * result + java.util.Objects.hashCode(destinationNameData);
        return result;
    }

    @Override
    public String toString() {
        return "DestinationMatchData{" + "destinationType=" + destinationType + ", destinationNameData=" + destinationNameData + "}";
    }
}
