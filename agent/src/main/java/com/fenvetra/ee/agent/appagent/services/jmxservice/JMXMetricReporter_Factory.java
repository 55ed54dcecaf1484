/*
 * Enum factory: INSTANCE is the only factory, and get builds a new JMXMetricReporter on each call.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import dagger.internal.Factory;

public enum JMXMetricReporter_Factory implements Factory<JMXMetricReporter> {
  INSTANCE;

  public JMXMetricReporter get() {
    return new JMXMetricReporter();
  }

  public static Factory<JMXMetricReporter> create() {
    return INSTANCE;
  }
}
