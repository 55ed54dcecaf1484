/*
 * A single enum constant serves as the stateless factory, and each get builds a new
 * JMXMetricValueUtility.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import dagger.internal.Factory;

/**
 * Dagger factory for JMXMetricValueUtility, which has no dependencies.
 */
public enum JMXMetricValueUtility_Factory implements Factory<JMXMetricValueUtility> {
  INSTANCE;

  @Override
  public JMXMetricValueUtility get() {  
    return new JMXMetricValueUtility();
  }

  public static Factory<JMXMetricValueUtility> create() {  
    return INSTANCE;
  }
}
