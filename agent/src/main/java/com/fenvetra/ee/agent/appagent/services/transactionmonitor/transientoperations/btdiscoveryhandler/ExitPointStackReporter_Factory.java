/*
 * Builds an ExitPointStackReporter for Dagger. Each get() call asks the provider for a
 * configuration channel, constructs a new reporter with it, and then runs the members injector on
 * that instance before returning it. The static create() method is a shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations.btdiscoveryhandler;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ExitPointStackReporter_Factory implements Factory<ExitPointStackReporter> {
  private final MembersInjector<ExitPointStackReporter> exitPointStackReporterMembersInjector;

  private final Provider<IConfigurationChannel> configurationChannelProvider;

  public ExitPointStackReporter_Factory(
      MembersInjector<ExitPointStackReporter> exitPointStackReporterMembersInjector,
      Provider<IConfigurationChannel> configurationChannelProvider) {
    // These asserts only run when the JVM has assertions enabled. Without them, a null provider is
    // stored as given and fails only when get() is called.
    assert exitPointStackReporterMembersInjector != null;
    this.exitPointStackReporterMembersInjector = exitPointStackReporterMembersInjector;
    assert configurationChannelProvider != null;
    this.configurationChannelProvider = configurationChannelProvider;
  }

  @Override
  public ExitPointStackReporter get() {
    // Members injection runs on the already constructed reporter, so any injected fields are
    // filled in after the constructor has finished.
    return MembersInjectors.injectMembers(
        exitPointStackReporterMembersInjector,
        new ExitPointStackReporter(configurationChannelProvider.get()));
  }

  public static Factory<ExitPointStackReporter> create(
      MembersInjector<ExitPointStackReporter> exitPointStackReporterMembersInjector,
      Provider<IConfigurationChannel> configurationChannelProvider) {
    return new ExitPointStackReporter_Factory(
        exitPointStackReporterMembersInjector, configurationChannelProvider);
  }
}
