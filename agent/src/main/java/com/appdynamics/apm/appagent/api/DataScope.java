package com.appdynamics.apm.appagent.api;

/**
 * Where custom data collected for a transaction goes: into its snapshots, into the analytics
 * events, or both.
 */
public enum DataScope {
    /**
     * Callers pass a set of these, so both scopes can be given at once.
     */
    SNAPSHOTS,
    ANALYTICS
}
