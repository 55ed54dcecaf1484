/*
 * Lists the reasons a transaction snapshot can be captured: on demand; sampling by occurrence,
 * time, error or stall; SLA failure; hotspots; application startup; and several kinds of
 * diagnostic session.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * Why a transaction snapshot was taken.
 */
public enum SnapshotPolicy {
    CONTINUING,
    ON_DEMAND,
    OCCURRENCE_SAMPLING,
    TIME_SAMPLING,
    ERROR_SAMPLING,
    STALL_SAMPLING,
    SLA_FAILURE,
    HOTSPOT,
    HOTSPOT_LEARN,
    APPLICATION_STARTUP,
    DIAGNOSTIC_SESSION,
    SLOW_DIAGNOSTIC_SESSION,
    ERROR_DIAGNOSTIC_SESSION,
    POLICY_FAILURE_DIAGNOSTIC_SESSION,
    INFLIGHT_SLOW_SESSION,
    CROSS_APP_POLICY
}
