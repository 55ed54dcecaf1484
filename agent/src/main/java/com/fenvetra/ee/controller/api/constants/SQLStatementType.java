package com.fenvetra.ee.controller.api.constants;

/**
 * Kind of SQL statement.
 */
public enum SQLStatementType {
    QUERY,
    INSERT,
    UPDATE,
    DELETE,
    CALLABLE,
    /**
     * OTHER is the kind for any statement that fits none of the constants above.
     */
    OTHER
}
