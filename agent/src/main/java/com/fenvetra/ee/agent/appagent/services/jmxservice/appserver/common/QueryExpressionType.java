/*
 * Names the three substring match kinds and converts between each constant and its configuration
 * string.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

public enum QueryExpressionType {

    INITIAL_SUBSTRING("initial-substring"),
    ANY_SUBSTRING("any-substring"),
    FINAL_SUBSTRING("final-substring");

    private String id;

    private QueryExpressionType(String id) {
        this.id = id;
    }

    /**
     * Matching is exact and case-sensitive; an unknown string, or null, throws
     * IllegalArgumentException carrying the input.
     */
    public static QueryExpressionType getEnumValue(String input) {
        for (QueryExpressionType value : values()) {
            if (value.id.equals(input)) {
                return value;
            }
        }
        throw new IllegalArgumentException(input);
    }

    /**
     * A null matchType throws NullPointerException.
     */
    public static String getStringValue(QueryExpressionType matchType) {
        return matchType.id;
    }
}
