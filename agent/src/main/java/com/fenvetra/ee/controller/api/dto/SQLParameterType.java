package com.fenvetra.ee.controller.api.dto;

/**
 * Type of a SQL bind parameter.
 */
public enum SQLParameterType {
    /**
     * Declaration order fixes each constant's ordinal(); reordering changes those values.
     */
    STRING,
    INTEGER,
    LONG,
    FLOAT,
    DOUBLE,
    BOOLEAN,
    DATE,
    TIMESTAMP,
    OTHER
}
