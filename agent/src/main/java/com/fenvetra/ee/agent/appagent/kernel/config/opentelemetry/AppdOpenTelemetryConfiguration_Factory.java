/*
 * Hands out one shared enum factory, and each of its get calls builds a new
 * AppdOpenTelemetryConfiguration rather than reusing one.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry;

import dagger.internal.Factory;

public enum AppdOpenTelemetryConfiguration_Factory implements Factory<AppdOpenTelemetryConfiguration> {
  INSTANCE;

  @Override
  public AppdOpenTelemetryConfiguration get() {
    return new AppdOpenTelemetryConfiguration();
  }

  public static Factory<AppdOpenTelemetryConfiguration> create() {
    return INSTANCE;
  }
}
