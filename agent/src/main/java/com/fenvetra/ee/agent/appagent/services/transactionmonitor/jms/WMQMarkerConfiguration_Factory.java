/*
 * Enum-singleton Dagger factory: create() always returns INSTANCE, while each get() builds a new
 * WMQMarkerConfiguration.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import dagger.internal.Factory;

public enum WMQMarkerConfiguration_Factory implements Factory<WMQMarkerConfiguration> {
  INSTANCE;

  @Override
  public WMQMarkerConfiguration get() {
    return new WMQMarkerConfiguration();
  }

  public static Factory<WMQMarkerConfiguration> create() {
    return INSTANCE;
  }
}
