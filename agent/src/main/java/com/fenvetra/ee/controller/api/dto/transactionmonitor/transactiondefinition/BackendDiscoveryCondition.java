/*
 * Pairs the name of a backend identity property with a StringMatch that the property's value must
 * satisfy, forming one condition of a discovery config. deepCopy fills another instance field by
 * field, and equality covers both fields.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A condition of a backend discovery config: the backend identity property named identityName must match.
 */
public class BackendDiscoveryCondition implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String identityName;
    private StringMatch match;

    public BackendDiscoveryCondition() {
    }

    public BackendDiscoveryCondition(String identityName, StringMatch match) {
        this.identityName = identityName;
        this.match = match;
    }

    public String getIdentityName() {
        return identityName;
    }

    public void setIdentityName(String identityName) {
        this.identityName = identityName;
    }

    public StringMatch getMatch() {
        return match;
    }

    public void setMatch(StringMatch match) {
        this.match = match;
    }

    /** Copies this condition's fields into dto. */
    public void deepCopy(BackendDiscoveryCondition dto) {
        dto.setIdentityName(identityName);
        // Copies the match through its own deepCopy so the two conditions hold separate
        // StringMatch objects; a null match stays null instead of throwing.
        dto.setMatch(match == null ? null : match.deepCopy());
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        BackendDiscoveryCondition that = (BackendDiscoveryCondition) o;
        // Two conditions are equal when their names match and StringMatch.equals agrees, so a
        // deepCopy result equals its source as long as copied StringMatch objects compare equal.
        return java.util.Objects.equals(identityName, that.identityName)
                && java.util.Objects.equals(match, that.match);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(identityName);
        result = 31 * result + java.util.Objects.hashCode(match);
        return result;
    }

    @Override
    public String toString() {
        return "BackendDiscoveryCondition{" + "identityName=" + identityName + ", match=" + match + "}";
    }
}
