package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/**
 * Java type of a JMS message property or map message value.
 */
public enum JMSPropertyType {
    /**
     * JMSPropertyTypeHelper maps each constant to an accessor word. A new constant falls to
     * "Object" until it gets a case there.
     */
    STRING,
    BOOLEAN,
    BYTE,
    SHORT,
    INT,
    LONG,
    FLOAT,
    DOUBLE,
    CHARACTER,
    OBJECT
}
