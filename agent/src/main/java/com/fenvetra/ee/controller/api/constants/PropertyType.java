package com.fenvetra.ee.controller.api.constants;

/**
 * Value type of a configurable property; FILE properties hold a file instead of a string.
 */
public enum PropertyType {
    STRING,
    BOOLEAN,
    BYTE,
    SHORT,
    INT,
    LONG,
    FLOAT,
    DOUBLE,
    CHARACTER,
    /**
     * Besides STRING, OBJECT and FILE are the only kinds that are not primitive types.
     */
    OBJECT,
    FILE
}
