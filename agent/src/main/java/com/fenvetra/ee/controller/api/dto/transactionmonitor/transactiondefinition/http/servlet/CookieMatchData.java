/*
 * Describes one cookie condition as a mutable value object: a match type plus name and value
 * patterns, set through the full constructor or through setters. Equality and hashing cover all
 * three fields, so two conditions built from equal parts are interchangeable as map keys or set
 * members.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * A condition on one cookie: it exists, it does not exist, or its value matches.
 */
public class CookieMatchData implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private ParameterMatchType matchType;
    private StringMatch name;
    private StringMatch value;

    public CookieMatchData() {
    }

    /**
     * Stores the arguments as given, with no null checks and no check of whether a value is needed
     * for the chosen match type.
     */
    public CookieMatchData(ParameterMatchType matchType, StringMatch name, StringMatch value) {
        this.matchType = matchType;
        this.name = name;
        this.value = value;
    }

    public ParameterMatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(ParameterMatchType matchType) {
        this.matchType = matchType;
    }

    public StringMatch getName() {
        return name;
    }

    public void setName(StringMatch name) {
        this.name = name;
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
        // Requires the exact same runtime class, so a subclass instance is never equal to a plain
        // CookieMatchData.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        CookieMatchData that = (CookieMatchData) o;
        return java.util.Objects.equals(matchType, that.matchType)
                && java.util.Objects.equals(name, that.name)
                && java.util.Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // With every field null the hash goes 17, then 527, 16337 and finally 506447, since
        // Objects.hashCode(null) is 0.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(matchType);
        result = 31 * result + java.util.Objects.hashCode(name);
        result = 31 * result + java.util.Objects.hashCode(value);
        return result;
    }

    @Override
    public String toString() {
        return "CookieMatchData{" + "matchType=" + matchType + ", name=" + name + ", value=" + value + "}";
    }
}
