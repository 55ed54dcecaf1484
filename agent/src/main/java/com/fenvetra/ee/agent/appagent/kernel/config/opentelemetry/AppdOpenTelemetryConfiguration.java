/*
 * Holds a mutable tracing switch whose starting value comes from the JVM system property named by
 * OPENTELEMETRY_ENABLED. Boolean.getBoolean returns true only when that property equals "true"
 * ignoring case, so an absent property means off.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class has the responsibility of providing details regarding AppD OpenTelemetry configuration.
 *
 */
@Singleton
public final class AppdOpenTelemetryConfiguration {

    public static final String OPENTELEMETRY_ENABLED="appdynamics.opentelemetry.enabled";

    private boolean tracingEnabled;

    @Inject
    public AppdOpenTelemetryConfiguration() {
        // disabled by default
        this.tracingEnabled = Boolean.getBoolean(OPENTELEMETRY_ENABLED);
    }

    public boolean isTracingEnabled() {
        return tracingEnabled;
    }

    public void setTracingEnabled(boolean isEnabled) {
        if(this.tracingEnabled != isEnabled){
            this.tracingEnabled = isEnabled;
        }
    }

}
