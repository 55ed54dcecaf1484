/*
 * The two ways a custom info point metric aggregates its reported values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

public enum CustomInfoPointPerformanceCounterType
{
    SUM,
    AVERAGE
}
