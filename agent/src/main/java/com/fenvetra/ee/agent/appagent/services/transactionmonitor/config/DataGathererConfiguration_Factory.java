package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo.POJODataGathererRuleApplier;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds DataGathererConfiguration instances for injection: each get() asks the stored provider
 * for a rule applier and constructs a new configuration around it.
 */
public final class DataGathererConfiguration_Factory implements Factory<DataGathererConfiguration> {
  private final Provider<POJODataGathererRuleApplier> pojoDataGathererRuleApplierProvider;

  public DataGathererConfiguration_Factory(Provider<POJODataGathererRuleApplier> pojoDataGathererRuleApplierProvider) {
    // This null check runs only when Java assertions are enabled.
    assert pojoDataGathererRuleApplierProvider != null;
    this.pojoDataGathererRuleApplierProvider = pojoDataGathererRuleApplierProvider;
  }

  @Override
  public DataGathererConfiguration get() {
    return new DataGathererConfiguration(pojoDataGathererRuleApplierProvider.get());
  }

  /**
   * Static entry point that does the same as calling the constructor.
   */
  public static Factory<DataGathererConfiguration> create(Provider<POJODataGathererRuleApplier> pojoDataGathererRuleApplierProvider) {
    return new DataGathererConfiguration_Factory(pojoDataGathererRuleApplierProvider);
  }
}
