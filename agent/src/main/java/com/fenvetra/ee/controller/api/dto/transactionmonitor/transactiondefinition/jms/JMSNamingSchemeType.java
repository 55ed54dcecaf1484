package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/**
 * How discovered JMS transactions are named.
 */
public enum JMSNamingSchemeType {
    /**
     * JMSNamingSchemeTypeHelper reads these by name. Renaming a constant changes which
     * configuration text is accepted.
     */
    DESTINATION_NAME,
    CORRELATION_ID,
    MESSAGE_PROPERTY,
    MAP_MESSAGE_PROPERTY
}
