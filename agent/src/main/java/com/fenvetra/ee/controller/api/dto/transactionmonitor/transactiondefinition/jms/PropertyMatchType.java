package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/**
 * How a JMS message property condition is checked.
 */
public enum PropertyMatchType {
    /**
     * PropertyMatchTypeHelper reads these by name. Renaming a constant changes which configuration
     * text is accepted.
     */
    CHECK_FOR_EXISTENCE,
    CHECK_FOR_NON_EXISTENCE,
    COMPARE_VALUE
}
