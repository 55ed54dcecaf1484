package com.fenvetra.ee.controller.api.constants;

/**
 * Outcome of an operation the controller asked the agent to run.
 */
public enum AppAgentOperationStatus {
    /**
     * Only final outcomes are listed; no constant stands for an operation still running.
     */
    SUCCESSFUL,
    FAILED,
    CANCELLED
}
