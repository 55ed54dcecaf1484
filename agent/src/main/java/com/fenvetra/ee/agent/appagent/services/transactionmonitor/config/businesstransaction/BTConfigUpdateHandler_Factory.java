/*
 * Implements the Dagger Factory for BTConfigUpdateHandler: each get() call builds a new handler,
 * taking the DataGathererConfiguration from the provider at that moment. The built instance is not
 * cached here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.businesstransaction;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DataGathererConfiguration;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BTConfigUpdateHandler_Factory implements Factory<BTConfigUpdateHandler> {
  private final Provider<DataGathererConfiguration> gathererConfigurationProvider;

  public BTConfigUpdateHandler_Factory(Provider<DataGathererConfiguration> gathererConfigurationProvider) {
    // The null check runs only when assertions are enabled.
    assert gathererConfigurationProvider != null;
    this.gathererConfigurationProvider = gathererConfigurationProvider;
  }

  @Override
  public BTConfigUpdateHandler get() {
    return new BTConfigUpdateHandler(gathererConfigurationProvider.get());
  }

  /**
   * Static shortcut that wraps the given provider in a new factory.
   */
  public static Factory<BTConfigUpdateHandler> create(Provider<DataGathererConfiguration> gathererConfigurationProvider) {
    return new BTConfigUpdateHandler_Factory(gathererConfigurationProvider);
  }
}
