/*
 * Creates VertxHttpURIExtractor for the Dagger graph by pulling both dependencies from their
 * providers on every get(). The service is resolved eagerly here, not wrapped in a Lazy, because
 * the extractor's constructor immediately asks it for the transaction monitor instance. No members
 * injector is involved.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VertxHttpURIExtractor_Factory implements Factory<VertxHttpURIExtractor> {
  private final Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider;
  private final Provider<TransactionMonitoringService> tmsProvider;

  public VertxHttpURIExtractor_Factory(Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider, Provider<TransactionMonitoringService> tmsProvider) {  
    assert vertxHttpReflectorUtilsProvider != null;
    this.vertxHttpReflectorUtilsProvider = vertxHttpReflectorUtilsProvider;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
  }

  @Override
  public VertxHttpURIExtractor get() {    
    // Each call constructs a new extractor with freshly obtained dependencies.
    return new VertxHttpURIExtractor(vertxHttpReflectorUtilsProvider.get(), tmsProvider.get());
  }

  public static Factory<VertxHttpURIExtractor> create(Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider, Provider<TransactionMonitoringService> tmsProvider) {    
    return new VertxHttpURIExtractor_Factory(vertxHttpReflectorUtilsProvider, tmsProvider);
  }
}
