/*
 * Dagger factory that builds a MuleCorrelationRuleApplier, asking the IBCIEngineService provider
 * for a value on each get call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MuleCorrelationRuleApplier_Factory implements Factory<MuleCorrelationRuleApplier> {
  
  private final Provider<IBCIEngineService> bciEngineServiceProvider;
  
  public MuleCorrelationRuleApplier_Factory(Provider<IBCIEngineService> bciEngineServiceProvider) {  
    // Checked only when the JVM runs with assertions enabled.
    assert bciEngineServiceProvider != null;
    this.bciEngineServiceProvider = bciEngineServiceProvider;
  }
  
  @Override 
  public MuleCorrelationRuleApplier get() {  
    // Creates a new applier on every call, each with its own BCIRuleApplier.
    return new MuleCorrelationRuleApplier(bciEngineServiceProvider.get());
  }
  
  public static Factory<MuleCorrelationRuleApplier> create(Provider<IBCIEngineService> bciEngineServiceProvider) {  
    return new MuleCorrelationRuleApplier_Factory(bciEngineServiceProvider);
  }
}
