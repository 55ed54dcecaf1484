package com.fenvetra.ee.agent.appagent.services.objectmonitor.operations;

/**
 * Limits are longs so they compare directly with long counters without a cast.
 */
public abstract class OperationInfoConstants {
    /* The max number of concurrent deep size operations */
    public static final long MAX_CONCURRENT_DEEP_SIZE_OPERATIONS = 5;

    /* The max number of concurrent object content summary operations */
    public static final long MAX_CONCURRENT_OBJECT_CONTENT_SUMMARY_OPERATIONS = 5;

    /* The max number of concurrent object content operations */
    public static final long MAX_CONCURRENT_OBJECT_CONTENT_OPERATIONS = 5;
}
