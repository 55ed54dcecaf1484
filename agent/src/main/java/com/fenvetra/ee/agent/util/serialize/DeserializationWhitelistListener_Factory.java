/*
 * Dagger factory that builds DeserializationWhitelistListener by pulling an IConfigManager from
 * its provider on each get call, so every call makes a new listener that registers itself with
 * that manager.
 */
package com.fenvetra.ee.agent.util.serialize;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeserializationWhitelistListener_Factory implements Factory<DeserializationWhitelistListener> {
  private final Provider<IConfigManager> managerProvider;

  public DeserializationWhitelistListener_Factory(Provider<IConfigManager> managerProvider) {
    // Checked only when Java assertions are enabled; otherwise a null provider fails later, inside
    // get.
    assert managerProvider != null;
    this.managerProvider = managerProvider;
  }

  @Override
  public DeserializationWhitelistListener get() {
    return new DeserializationWhitelistListener(managerProvider.get());
  }

  public static Factory<DeserializationWhitelistListener> create(Provider<IConfigManager> managerProvider) {
    return new DeserializationWhitelistListener_Factory(managerProvider);
  }
}
