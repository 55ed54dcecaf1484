package com.fenvetra.ee.controller.api.constants;

/**
 * How a policy condition compares the observed value with its threshold.
 */
public enum ConditionOperator {
    /**
     * The inclusive comparisons are separate constants, GREATER_THAN_EQUALS and LESS_THAN_EQUALS.
     */
    GREATER_THAN,
    GREATER_THAN_EQUALS,
    LESS_THAN,
    LESS_THAN_EQUALS,
    EQUALS,
    NOT_EQUALS
}
