package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * Identifying properties of a JDBC exit call (the backend naming keys).
 */
public enum JDBCExitCallConstants {
    /**
     * Declaration order sets each key's ordinal(), so reordering changes those values.
     */
    HOST,
    PORT,
    SCHEMA,
    VENDOR,
    MAJOR_VERSION,
    URL
}
