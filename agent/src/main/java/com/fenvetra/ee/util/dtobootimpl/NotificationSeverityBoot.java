package com.fenvetra.ee.util.dtobootimpl;

/**
 * Severity levels, ordered from least to most serious; UNDEFINED-style fallback is UNKNOWN, placed
 * last.
 */
public enum NotificationSeverityBoot {

    /**
     * Purely informational
     */   
    INFO,
    /**
     * Requires attention
     */
    WARN,
    /**
     * Requires action 
     */
    ERROR,
    /**
     * Unknown
     */
    UNKNOWN;
 
}
