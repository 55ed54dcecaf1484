/*
 * Builds DebugActionReporter for dependency injection. Each get() constructs a reporter with the
 * channel from the provider, then passes it through the members injector before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DebugActionReporter_Factory implements Factory<DebugActionReporter> {
  private final MembersInjector<DebugActionReporter> debugActionReporterMembersInjector;
  private final Provider<IConfigurationChannel> channelProvider;

  public DebugActionReporter_Factory(MembersInjector<DebugActionReporter> debugActionReporterMembersInjector, Provider<IConfigurationChannel> channelProvider) {  
    // Both asserts run only when Java assertions are enabled. With them off, a null argument fails
    // later, in get().
    assert debugActionReporterMembersInjector != null;
    this.debugActionReporterMembersInjector = debugActionReporterMembersInjector;
    assert channelProvider != null;
    this.channelProvider = channelProvider;
  }

  @Override
  public DebugActionReporter get() {  
    // The members injector runs after construction, so the constructor cannot rely on injected
    // members.
    return MembersInjectors.injectMembers(debugActionReporterMembersInjector, new DebugActionReporter(channelProvider.get()));
  }

  public static Factory<DebugActionReporter> create(MembersInjector<DebugActionReporter> debugActionReporterMembersInjector, Provider<IConfigurationChannel> channelProvider) {  
    return new DebugActionReporter_Factory(debugActionReporterMembersInjector, channelProvider);
  }
}
