package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * Identifying properties of a JMS (or other messaging) exit call.
 */
public enum JMSExitCallConstants {
    /**
     * HOST, PORT, VENDOR and MAJOR_VERSION repeat names from the JDBC keys, but they belong to a
     * separate enum type.
     */
    DESTINATION_NAME,
    DESTINATION_TYPE,
    VENDOR,
    HOST,
    PORT,
    MAJOR_VERSION
}
