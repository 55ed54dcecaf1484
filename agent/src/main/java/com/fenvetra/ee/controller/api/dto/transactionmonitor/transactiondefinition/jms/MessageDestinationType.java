package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/**
 * Kind of JMS destination.
 */
public enum MessageDestinationType {
    /**
     * These names appear as they are in DestinationMatchData toString output.
     */
    QUEUE,
    TOPIC,
    UNKNOWN
}
