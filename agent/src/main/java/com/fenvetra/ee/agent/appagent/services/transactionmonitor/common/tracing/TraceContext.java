/*
 * Immutable holder for the values of the traceparent and tracestate headers, with the header names
 * as constants. Each name is also wrapped once in a one-element Object array so it can be passed
 * where an argument array is expected without building one on each call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing;

public class TraceContext {

    public static final String TRACEPARENT_HEADER = "traceparent";
    public static final String TRACESTATE_HEADER = "tracestate";

    public static final Object[] TRACEPARENT_HEADER_OBJECT_ARRAY = new Object[]{TRACEPARENT_HEADER};
    public static final Object[] TRACESTATE_HEADER_OBJECT_ARRAY = new Object[]{TRACESTATE_HEADER};

    /**
     * Stored as given, with no parsing or check; toString prints a null value as null.
     */
    private final String traceparent;
    private final String tracestate;

    public TraceContext(String traceparent, String tracestate) {
        this.traceparent = traceparent;
        this.tracestate = tracestate;
    }

    public String getTraceparent() {
        return traceparent;
    }

    public String getTracestate() {
        return tracestate;
    }

    @Override
    public String toString() {
        return "TraceContext{" +
                "traceparent='" + traceparent + '\'' +
                ", tracestate='" + tracestate + '\'' +
                '}';
    }
}
