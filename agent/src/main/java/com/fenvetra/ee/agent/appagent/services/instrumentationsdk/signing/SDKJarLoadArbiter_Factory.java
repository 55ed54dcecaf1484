/*
 * Dagger factory whose only instance builds a new SDKJarLoadArbiter through the no-argument
 * constructor on each get().
 */
package com.fenvetra.ee.agent.appagent.services.instrumentationsdk.signing;

import dagger.internal.Factory;

public enum SDKJarLoadArbiter_Factory implements Factory<SDKJarLoadArbiter> {
  INSTANCE;

  @Override
  public SDKJarLoadArbiter get() {
    return new SDKJarLoadArbiter();
  }

  public static Factory<SDKJarLoadArbiter> create() {
    return INSTANCE;
  }
}
