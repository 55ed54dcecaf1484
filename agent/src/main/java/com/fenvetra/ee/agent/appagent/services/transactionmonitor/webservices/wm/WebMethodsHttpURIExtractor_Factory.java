/*
 * Dagger factory for WebMethodsHttpURIExtractor that passes the provided request reflector into
 * the constructor. Unlike the other factories here, it takes no members injector, so no member
 * injection runs on the result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WebMethodsHttpURIExtractor_Factory implements Factory<WebMethodsHttpURIExtractor> {
  private final Provider<WebMethodsHttpRequestReflector> requestReflectorProvider;

  public WebMethodsHttpURIExtractor_Factory(
      Provider<WebMethodsHttpRequestReflector> requestReflectorProvider) {
    assert requestReflectorProvider != null;
    this.requestReflectorProvider = requestReflectorProvider;
  }

  @Override
  public WebMethodsHttpURIExtractor get() {
    // Asks the provider for a reflector and builds a new extractor on every call.
    return new WebMethodsHttpURIExtractor(
        requestReflectorProvider.get());
  }

  public static Factory<WebMethodsHttpURIExtractor> create(
      Provider<WebMethodsHttpRequestReflector> requestReflectorProvider) {
    return new WebMethodsHttpURIExtractor_Factory(requestReflectorProvider);
  }
}
