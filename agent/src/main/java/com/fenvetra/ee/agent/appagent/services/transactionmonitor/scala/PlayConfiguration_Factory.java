/*
 * Stateless enum singleton; get() returns a new PlayConfiguration on every call, while create()
 * always hands out the single INSTANCE.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import dagger.internal.Factory;

public enum PlayConfiguration_Factory implements Factory<PlayConfiguration> {
  INSTANCE;

  @Override
  public PlayConfiguration get() {
    return new PlayConfiguration();
  }

  public static Factory<PlayConfiguration> create() {
    return INSTANCE;
  }
}
