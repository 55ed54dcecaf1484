/*
 * Hands out one shared enum factory, and each of its get calls builds a new OpenTelemetryModule.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry;

import dagger.internal.Factory;

public enum OpenTelemetryModule_Factory implements Factory<OpenTelemetryModule> {
  INSTANCE;

  @Override
  public OpenTelemetryModule get() {
    return new OpenTelemetryModule();
  }

  public static Factory<OpenTelemetryModule> create() {
    return INSTANCE;
  }
}
