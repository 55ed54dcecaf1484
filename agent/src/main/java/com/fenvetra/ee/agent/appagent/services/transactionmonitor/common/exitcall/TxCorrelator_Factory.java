/*
 * Dagger factory that builds a TxCorrelator from its two dependencies, each fetched from a
 * Provider. Every get() call constructs a new instance and asks both providers again, so any
 * single-instance scoping for the @Singleton class has to come from the component that wraps this
 * factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TxCorrelator_Factory implements Factory<TxCorrelator> {
  private final Provider<IConfigurationChannel> configurationChannelProvider;
  private final Provider<DisablingHeaderGenerator> disablingHeaderGeneratorProvider;

  public TxCorrelator_Factory(
      Provider<IConfigurationChannel> configurationChannelProvider,
      Provider<DisablingHeaderGenerator> disablingHeaderGeneratorProvider) {
    // These asserts only run when the JVM has assertions enabled; otherwise a null provider
    // surfaces later, at get().
    assert configurationChannelProvider != null;
    this.configurationChannelProvider = configurationChannelProvider;
    assert disablingHeaderGeneratorProvider != null;
    this.disablingHeaderGeneratorProvider = disablingHeaderGeneratorProvider;
  }

  @Override
  public TxCorrelator get() {
    return new TxCorrelator(
        configurationChannelProvider.get(), disablingHeaderGeneratorProvider.get());
  }

  /**
   * Static entry point that generated component code uses to obtain the factory.
   */
  public static Factory<TxCorrelator> create(
      Provider<IConfigurationChannel> configurationChannelProvider,
      Provider<DisablingHeaderGenerator> disablingHeaderGeneratorProvider) {
    return new TxCorrelator_Factory(configurationChannelProvider, disablingHeaderGeneratorProvider);
  }
}
