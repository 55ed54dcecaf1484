package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms;

/**
 * Kind of JMS message body a rule matches.
 */
public enum MessageType {
    /**
     * These names appear as they are in MessageContentMatchData toString output.
     */
    TEXT,
    MAP,
    OBJECT,
    BYTES,
    STREAM
}
