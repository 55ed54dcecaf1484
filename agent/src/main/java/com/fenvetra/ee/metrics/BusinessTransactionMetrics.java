/*
 * Holds, as string constants, the metric names used under the business transaction and backend
 * roots; the private constructor keeps the class from being instantiated.
 */
package com.fenvetra.ee.metrics;

/**
 * Names in the business transaction metric tree.
 */
public final class BusinessTransactionMetrics {

    /** Root of the business transaction metrics. */
    public static final String MONITOR_NAME = "Business Transaction Performance";
    /** Root of the backend (exit call) metrics. */
    public static final String BACKENDS_METRICS_PREFIX = "Backends";

    /**
     * Leaf names for per-transaction measures. The unit in parentheses is part of the name string,
     * so changing it changes the metric's name.
     */
    public static final String CONTENT_LENGTH = "Content Length";
    public static final String HEAP_ALLOCATIONS_NAME = "Heap Allocations (bytes)";
    public static final String HOTSPOT_CALLCOUNT_NAME = "Hotspot Call Count";
    public static final String HOTSPOT_SNAP_COUNT_NAME = "Hotspot Snapshot Count";
    public static final String HOTSPOT_SNAP_SENT_COUNT_NAME = "Hotspot Snapshots Sent";
    public static final String HOTSPOT_SNAP_DROP_COUNT_NAME = "Hotspot Snapshots Dropped";
    public static final String SOCKET_READ_COUNT_NAME = "Socket Read Count";
    public static final String SOCKET_READ_TIME_NAME = "Socket Read Time (ms)";
    public static final String SOCKET_READ_BYTES_NAME = "Socket Read Bytes";
    public static final String SOCKET_WRITE_COUNT_NAME = "Socket Write Count";
    public static final String SOCKET_WRITE_TIME_NAME = "Socket Write Time (ms)";
    public static final String SOCKET_WRITE_BYTES_NAME = "Socket Write Bytes";

    /**
     * Private so the class holds constants only.
     */
    private BusinessTransactionMetrics() {
    }
}
