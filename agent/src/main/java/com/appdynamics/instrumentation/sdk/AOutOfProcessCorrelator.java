package com.appdynamics.instrumentation.sdk;

/**
 * A plugin that carries the transaction's correlation header across a process boundary (the exit
 * side writes it into the outgoing message, the entry side reads it back). Correlation happens at
 * method begin unless isCorrelationEnabledForOnMethodBegin says method end.
 */
public abstract class AOutOfProcessCorrelator extends ASDKPlugin {

    /**
     * Whether the header is carried at all; true unless overridden.
     */
    public boolean isCorrelationEnabled() {
        // Override to return false to switch correlation off for this plugin while keeping its
        // rules.
        return true;
    }

    /**
     * True: correlate when the instrumented method begins; false: when it ends.
     */
    public boolean isCorrelationEnabledForOnMethodBegin() {
        // Return false when the header is only available once the method has run.
        return true;
    }
}
