package com.fenvetra.ee.controller.api.constants;

/**
 * Severity of a reported event, lowest first.
 */
public enum NotificationSeverity {
    /**
     * Declaration order sets ordinal and compareTo, so INFO < WARN < ERROR; keep new severities in
     * order.
     */
    INFO,
    WARN,
    ERROR
}
