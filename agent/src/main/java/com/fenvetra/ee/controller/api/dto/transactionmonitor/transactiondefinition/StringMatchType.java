package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * How a string match compares its pattern with a value.
 */
public enum StringMatchType {
    EQUALS,
    STARTSWITH,
    ENDSWITH,
    CONTAINS,
    REGEX,
    INLIST,
    NOT_EMPTY
}
