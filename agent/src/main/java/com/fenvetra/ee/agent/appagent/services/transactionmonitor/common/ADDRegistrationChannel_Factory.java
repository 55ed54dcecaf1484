/*
 * Implements Dagger's Factory interface for ADDRegistrationChannel, holding a provider of the
 * configuration channel. Each get() call builds a new, separate channel with its own empty
 * blacklist.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ADDRegistrationChannel_Factory implements Factory<ADDRegistrationChannel> {
  private final Provider<IConfigurationChannel> configChannelProvider;

  public ADDRegistrationChannel_Factory(Provider<IConfigurationChannel> configChannelProvider) {  
    // Checked only when the JVM runs with assertions enabled. Otherwise a null provider fails
    // later, on the first get().
    assert configChannelProvider != null;
    this.configChannelProvider = configChannelProvider;
  }

  @Override public ADDRegistrationChannel get() {  
    return new ADDRegistrationChannel(configChannelProvider.get());
  }

  public static Factory<ADDRegistrationChannel> create(Provider<IConfigurationChannel> configChannelProvider) {  
    return new ADDRegistrationChannel_Factory(configChannelProvider);
  }
}
