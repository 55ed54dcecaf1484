/*
 * Describes one property condition as four settable fields: the property name, how to check it,
 * its JMS type and the value pattern. Equality and hashing cover all four fields. A value left set
 * under an existence check still makes two otherwise alike conditions differ. Instances are the
 * elements of MessageMatchRule's messageProperties array, whose equals and hashCode call into this
 * class for each element.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * A condition on one JMS message property (or map message entry) of a given type: it exists, it does not exist, or its value matches.
 */
public class MessagePropertyMatchData implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private PropertyMatchType matchType;
    private JMSPropertyType type;
    /**
     * Kept whatever matchType is; nothing here clears or checks it when the match type does not
     * compare values.
     */
    private StringMatch value;

    public MessagePropertyMatchData() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PropertyMatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(PropertyMatchType matchType) {
        this.matchType = matchType;
    }

    public JMSPropertyType getType() {
        return type;
    }

    public void setType(JMSPropertyType type) {
        this.type = type;
    }

    public StringMatch getValue() {
        return value;
    }

    public void setValue(StringMatch value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        MessagePropertyMatchData that = (MessagePropertyMatchData) o;
        return java.util.Objects.equals(name, that.name)
                && java.util.Objects.equals(matchType, that.matchType)
                && java.util.Objects.equals(type, that.type)
                && java.util.Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Seeds at 17 and folds each field in with multiplier 31, in the same order as equals; a
        // null field contributes 0 through Objects.hashCode.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(name);
        result = 31 * result + java.util.Objects.hashCode(matchType);
        result = 31 * result + java.util.Objects.hashCode(type);
        result = 31 * result + java.util.Objects.hashCode(value);
        return result;
    }

    @Override
    public String toString() {
        return "MessagePropertyMatchData{" + "name=" + name + ", matchType=" + matchType + ", type=" + type + ", value=" + value + "}";
    }
}
