/*
 * Dagger factory for InformationPointConfiguration: get() takes a config manager and the rate
 * limit manager from their providers and constructs a new instance. That construction registers
 * the new instance as a property listener, and the static create method only wraps the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InformationPointConfiguration_Factory implements Factory<InformationPointConfiguration> {
  private final Provider<IConfigManager> managerProvider;
  private final Provider<InfoPointRateLimitManager> rateLimiterManagerProvider;

  public InformationPointConfiguration_Factory(
      Provider<IConfigManager> managerProvider,       
      Provider<InfoPointRateLimitManager> rateLimiterManagerProvider) {  
    // These asserts run only when JVM assertions are enabled.
    assert managerProvider != null;
    this.managerProvider = managerProvider;  
    assert rateLimiterManagerProvider != null;
    this.rateLimiterManagerProvider = rateLimiterManagerProvider;
  }

  @Override
  public InformationPointConfiguration get() {  
    return new InformationPointConfiguration(managerProvider.get(), rateLimiterManagerProvider.get());
  }

  public static Factory<InformationPointConfiguration> create(
      Provider<IConfigManager> managerProvider,       
      Provider<InfoPointRateLimitManager> rateLimiterManagerProvider) {  
    return new InformationPointConfiguration_Factory(managerProvider, rateLimiterManagerProvider);
  }
}
