package com.fenvetra.ee.controller.api.constants;

/**
 * Names used by transient (session based) operations between the controller and an agent. A
 * transient operation belongs to a session of one {@link SESSION_TYPE}; the operation names travel
 * as the enum constant names.
 */
public final class TransientOperationConstants {

    /**
     * The class only holds the nested enums and is not meant to be instantiated.
     */
    private TransientOperationConstants() {
    }

    /** Kinds of transient sessions an agent keeps at most one of each at a time. */
    public enum SESSION_TYPE {
        BT_DISCOVERY,
        LIVE_MODE,
        JMX,
        LOGS,
        /**
         * METRIC_STREAM is also an operation name below; the two enums are separate types, so the
         * constants do not compare equal.
         */
        METRIC_STREAM
    }

    /** Operations sent within a transient session. */
    public enum OPERATIONS {
        START_SESSION,
        END_SESSION,
        OPERATION_GET_URLS,
        OPERATION_STOP_URLS_CAPTURE,
        OPERATION_GET_CLASS_INFO,
        OPERATION_GET_METHODS_INFO,
        OPERATION_GET_TRANSACTION_SNAPSHOT_DATA,
        OPERATION_GET_UNINSTRUMENTED_TRAFFIC,
        OPERATION_LIVEMODE_BT_OVERVIEW,
        OPERATION_RESET_TRANSIENT_BT_SUMMARY,
        OPERATION_POJO_INTROSPECTION,
        OPERATION_URL_INTROSPECTION,
        OPERATION_URL_INTROSPECTION_PROFILING,
        /**
         * Names are not uniform, as some lack the OPERATION_ prefix; since they travel as constant
         * names, renaming one changes what is sent.
         */
        UNINSTRUMENTED_INTERCEPTOR_OPERATION,
        LOGS_TAIL_LOG,
        METRIC_STREAM,
        JMX_GET_DOMAINS,
        JMX_GET_MBEANS,
        JMX_SET_ATTRIBUTE,
        JMX_EXECUTE_OPERATION
    }
}
