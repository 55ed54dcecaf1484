/*
 * A mutable settings holder with a getter and setter per field, and defaults set at construction:
 * enabled, PRODUCTION level and ten minutes of quiet time. It nests the call graph, end user
 * monitoring and stall settings objects, which stay null until set. It declares no equals or
 * hashCode, so two instances are equal only when they are the same object.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.InstrumentationLevel;

/**
 * Application wide settings the controller sends: enabled, instrumentation level, call graph and end user monitoring settings, snapshot quiet time after an SLA failure.
 */
public class ApplicationConfiguration implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to true, so a configuration whose setEnabled was never called counts as enabled.
     */
    private boolean enabled = true;
    private InstrumentationLevel instrumentationLevel = com.fenvetra.ee.controller.api.constants.InstrumentationLevel.PRODUCTION;
    private CallGraphConfiguration callGraphConfiguration;
    private EUMConfiguration eumConfiguration;
    /**
     * Defaults to 10, counted in minutes.
     */
    private int snapshotQuietTimePostSLAFailureInMinutes = 10;
    /**
     * Stays 0 until set; none of the other setters update it.
     */
    private long lastModificationTimestamp;

    public ApplicationConfiguration() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public InstrumentationLevel getInstrumentationLevel() {
        return instrumentationLevel;
    }

    public void setInstrumentationLevel(InstrumentationLevel instrumentationLevel) {
        this.instrumentationLevel = instrumentationLevel;
    }

    public CallGraphConfiguration getCallGraphConfiguration() {
        return callGraphConfiguration;
    }

    public void setCallGraphConfiguration(CallGraphConfiguration callGraphConfiguration) {
        this.callGraphConfiguration = callGraphConfiguration;
    }

    public EUMConfiguration getEumConfiguration() {
        return eumConfiguration;
    }

    public void setEumConfiguration(EUMConfiguration eumConfiguration) {
        this.eumConfiguration = eumConfiguration;
    }

    public int getSnapshotQuietTimePostSLAFailureInMinutes() {
        return snapshotQuietTimePostSLAFailureInMinutes;
    }

    public void setSnapshotQuietTimePostSLAFailureInMinutes(int snapshotQuietTimePostSLAFailureInMinutes) {
        this.snapshotQuietTimePostSLAFailureInMinutes = snapshotQuietTimePostSLAFailureInMinutes;
    }

    public long getLastModificationTimestamp() {
        return lastModificationTimestamp;
    }

    public void setLastModificationTimestamp(long lastModificationTimestamp) {
        this.lastModificationTimestamp = lastModificationTimestamp;
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString; stallConfig is not part of this text.
        return "ApplicationConfiguration{" + "enabled=" + enabled + ", instrumentationLevel=" + instrumentationLevel + ", callGraphConfiguration=" + callGraphConfiguration + ", eumConfiguration=" + eumConfiguration + ", snapshotQuietTimePostSLAFailureInMinutes=" + snapshotQuietTimePostSLAFailureInMinutes + ", lastModificationTimestamp=" + lastModificationTimestamp + "}";
    }

    /**
     * Null until set.
     */
    private StallConfiguration stallConfig;

    public StallConfiguration getStallConfig() {
        return stallConfig;
    }

    public void setStallConfig(StallConfiguration stallConfig) {
        this.stallConfig = stallConfig;
    }
}
