/*
 * A Dagger factory that builds a ScalaRuleApplier from four providers. create only wraps the
 * providers in a new factory. Each get call pulls one value from every provider and constructs a
 * new ScalaRuleApplier, so this class does no caching of its own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream.AkkaHttpStreamConfiguration;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ScalaRuleApplier_Factory implements Factory<ScalaRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineServiceProvider;
  
  private final Provider<PlayConfiguration> playConfigurationProvider;
  
  private final Provider<AsyncInstrumentationStrategy> asyncConfigurationProvider;
  
  private final Provider<AkkaHttpStreamConfiguration> akkaHttpStreamConfigurationProvider;
  
  public ScalaRuleApplier_Factory(Provider<IBCIEngineService> bciEngineServiceProvider, Provider<PlayConfiguration> playConfigurationProvider, Provider<AsyncInstrumentationStrategy> asyncConfigurationProvider, Provider<AkkaHttpStreamConfiguration> akkaHttpStreamConfigurationProvider) {
    // These asserts run only when assertions are enabled; otherwise a null provider surfaces later
    // as a NullPointerException in get.
    assert bciEngineServiceProvider != null;
    this.bciEngineServiceProvider = bciEngineServiceProvider;
    assert playConfigurationProvider != null;
    this.playConfigurationProvider = playConfigurationProvider;
    assert asyncConfigurationProvider != null;
    this.asyncConfigurationProvider = asyncConfigurationProvider;
    assert akkaHttpStreamConfigurationProvider != null;
    this.akkaHttpStreamConfigurationProvider = akkaHttpStreamConfigurationProvider;
  }
  
  public ScalaRuleApplier get() {
    // Providers are queried in constructor parameter order: engine service, Play configuration,
    // async strategy, then stream configuration.
    return new ScalaRuleApplier(this.bciEngineServiceProvider.get(), this.playConfigurationProvider.get(), this.asyncConfigurationProvider.get(), this.akkaHttpStreamConfigurationProvider.get());
  }
  
  /**
   * A static entry point that simply delegates to the constructor with the same four providers.
   */
  public static Factory<ScalaRuleApplier> create(Provider<IBCIEngineService> bciEngineServiceProvider, Provider<PlayConfiguration> playConfigurationProvider, Provider<AsyncInstrumentationStrategy> asyncConfigurationProvider, Provider<AkkaHttpStreamConfiguration> akkaHttpStreamConfigurationProvider) {
    return new ScalaRuleApplier_Factory(bciEngineServiceProvider, playConfigurationProvider, asyncConfigurationProvider, akkaHttpStreamConfigurationProvider);
  }
}
