package com.fenvetra.ee.util.dtobootimpl;

/**
 * Events an agent can report. Several constants define a fixed order of string data entries that
 * readers parse by position, so that order must not change.
 */
public enum EventMessageBoot {
    /**
     * Server started or got restarted
     */
    SERVER_STARTUP,
    /**
     * Server VM startup options changed (e.g. vmargs)
     */
    SERVER_VM_STARTUP_OPTIONS_CHANGED,
    /**
     * Server VM system properties changed
     */
    SERVER_VM_SYSTEM_PROPERTIES_CHANGED,
    /**
     * Server environment variables changed
     */
    SERVER_ENV_VARS_CHANGED,
    /**
     * App agent got reset by controller
     */
    APP_AGENT_RESET_SUCCEEDED,
    /**
     * An attempt to reset an app agent failed
     */
    APP_AGENT_RESET_FAILED,
    /**
     * Application Agent Node moved to a different component name, with success (data entries are the old ApplicationName, ComponentName, NodeName, followed by the new names, then "true" or "false" representing if node must be renamed on the old component)
     */
    APP_AGENT_MOVE_NODE_SUCCEEDED,
    /**
     * Application Agent Node moved to a different component name, with failure. A failure of this event is expected when the user needs to rename a node on the old component or a name conflict exists on the new component. (data entries are the current and new ApplicationName, ComponentName, NodeName)
     */
    APP_AGENT_MOVE_NODE_FAILED,
    /**
     * Machine Agent got reset by controller
     */
    MACHINE_AGENT_RESET_SUCCEEDED,
    /**
     * Automatic registration of machine agent failed
     */
    MACHINE_AGENT_AUTO_REGISTRATION_FAILED,
    /**
     * Machine Agent Node moved to a different component name, with success (data entries are the old ApplicationName, ComponentName, NodeName, followed by the new names, then "true" or "false" representing if node must be renamed on the old component)
     */
    MACHINE_AGENT_MOVE_NODE_SUCCEEDED,
    /**
     * Machine Agent Node moved to a different component name, with failure. A failure of this event is expected when the user needs to rename a node on the old component or a name conflict exists on the new component. (data entries are the current and new ApplicationName, ComponentName, NodeName)
     */
    MACHINE_AGENT_MOVE_NODE_FAILED,
    /**
     * Controller event upload with summary of events dropped so far if not the first time
     */
    CONTROLLER_EVENT_UPLOAD_LIMIT_REACHED,
    /**
     * Controller request segment upload with number of dropped request segments
     */
    CONTROLLER_RSD_UPLOAD_LIMIT_REACHED,
    /**
     * Controller path segment upload with number of dropped path segments
     */
    CONTROLLER_PSD_UPLOAD_LIMIT_REACHED,
    /**
     * Controller metric registration limit reached
     */
    CONTROLLER_METRIC_REGISTRATION_LIMIT_REACHED,
    /**
     * Metric data buffer overflow
     */
    CONTROLLER_METRIC_DATA_BUFFER_OVERFLOW,
    /**
     * Controller error metric add limit reached
     */
    CONTROLLER_ERROR_ADD_REG_LIMIT_REACHED,
    /**
     * Controller async metric add limit reached
     */
    CONTROLLER_ASYNC_ADD_REG_LIMIT_REACHED,
    /**
     * Controller stacktrace metric add limit reached
     */
    CONTROLLER_STACKTRACE_ADD_REG_LIMIT_REACHED,
    /**
     * Controller memory metric add limit reached
     */
    CONTROLLER_MEMORY_ADD_REG_LIMIT_REACHED,
    /**
     * Controller tracked objects metric add limit reached
     */
    CONTROLLER_TRACKED_OBJECT_ADD_REG_LIMIT_REACHED,
    /**
     * Controller collections metric add limit reached
     */
    CONTROLLER_COLLECTIONS_ADD_REG_LIMIT_REACHED,
    /**
     * Controller special execution profiling metric add limit reached
     */
    CONTROLLER_SEP_ADD_REG_LIMIT_REACHED,
    /**
     * Deadlock detected. Data are multiple events representing thread dumps for each
     * detected thread.
     */
    DEADLOCK,
    /**
     * JVM crashed. The data entries include all JVM data except thread dumps.
     */
    JVM_CRASHED,
    /**
     * Unknown
     */
    UNKNOWN
}
