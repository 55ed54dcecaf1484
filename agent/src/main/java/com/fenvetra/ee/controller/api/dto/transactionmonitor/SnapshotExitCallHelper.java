package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * Helpers of snapshot exit calls. The running minimum and maximum of an exit call's times start
 * at the largest and smallest int, so the first time recorded replaces both.
 */
public final class SnapshotExitCallHelper {

    private SnapshotExitCallHelper() {
    }

    /**
     * Integer.MIN_VALUE is -2147483648; no int time is below it.
     */
    public static int getMinInt() {
        return Integer.MIN_VALUE;
    }

    public static int getMaxInt() {
        return Integer.MAX_VALUE;
    }

    /**
     * True when the exit call is marked asynchronous (property Asynchronous=Yes); false for null.
     */
    public static boolean isAsync(SnapshotExitCall exitCall) {
        // The null check comes first so a missing exit call reads as not async instead of
        // throwing.
        return exitCall != null && exitCall.containsProperty(SnapshotExitCall.ASYNC_EXITCALL_PROPERTY_NAME,
                SnapshotExitCall.ASYNC_EXITCALL_PROPERTY_VALUE_YES);
    }
}
