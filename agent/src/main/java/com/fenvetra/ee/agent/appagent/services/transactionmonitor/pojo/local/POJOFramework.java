/*
 * Lists the framework names used as local rule group keys, plus NONE and ALL, and converts between
 * each constant and its string value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.local;

/**
 * A list of supported POJO java frameworks.
 */
public enum POJOFramework {
    NONE("none"),
    COMETD("CometD"),
    GWT("GWT"),
    LIFERAY("Liferay"),
    ALL("all");

    private final String value;

    POJOFramework(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static POJOFramework getEnumValue(String operator) {
        // The comparison is case-sensitive and unknown strings give null, so "gwt" returns null
        // while "GWT" returns GWT. A null argument throws NullPointerException.
        if (operator.equals(NONE.getValue())) {
            return NONE;
        } else if (operator.equals(ALL.getValue())) {
            return ALL;
        } else if (operator.equals(COMETD.getValue())) {
            return COMETD;
        } else if (operator.equals(GWT.getValue())) {
            return GWT;
        } else if (operator.equals(LIFERAY.getValue())) {
            return LIFERAY;
        } else {
            return null;
        }
    }
}
