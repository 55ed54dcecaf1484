/*
 * Builds MuleV41URIExtractor instances for dependency injection: each get() call asks the provider
 * for ATEPConstructorArgs and constructs a new extractor, and create() is the static entry point
 * that wraps a provider in a factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MuleV41URIExtractor_Factory
    implements Factory<MuleV41URIExtractor> {
  private final Provider<ATEPConstructorArgs> argsProvider;

  public MuleV41URIExtractor_Factory(
      Provider<ATEPConstructorArgs> argsProvider) {
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public MuleV41URIExtractor get() {
    return new MuleV41URIExtractor(argsProvider.get());
  }

  public static Factory<MuleV41URIExtractor> create(
      Provider<ATEPConstructorArgs> argsProvider) {
    return new MuleV41URIExtractor_Factory(argsProvider);
  }
}
