package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * Where a POJO rule's gathered value comes from: a method parameter by position, the invoked object, the return value, or a fixed user defined name.
 */
public enum POJOGathererType {
    /**
     * Reordering the constants changes their ordinal values and compareTo order.
     */
    POSITION,
    INVOKED_OBJECT,
    RETURN_VALUE,
    USER_DEFINED_NAME
}
