package com.fenvetra.ee.controller.api.constants;

/**
 * Kind of application diagnostic data an agent registers with the controller.
 */
public enum ApplicationDiagnosticDataType {
    /**
     * There is no catch-all or unknown constant; every value names one kind of data.
     */
    ERROR,
    STACK_TRACE,
    MEMORY,
    COLLECTIONS,
    TRACKED_OBJECT,
    THREAD_TASK,
    SERVICE_ENDPOINT
}
