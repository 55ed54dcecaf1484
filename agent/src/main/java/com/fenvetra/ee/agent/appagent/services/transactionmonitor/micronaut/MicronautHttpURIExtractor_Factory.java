/*
 * Supplies Dagger with MicronautHttpURIExtractor instances. Each get() call pulls a
 * MicronautHttpRequestReflector from the stored provider and wraps it in a new extractor, so this
 * factory never caches one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MicronautHttpURIExtractor_Factory implements Factory<MicronautHttpURIExtractor> {
  private final Provider<MicronautHttpRequestReflector> requestReflectorProvider;

  public MicronautHttpURIExtractor_Factory(
      Provider<MicronautHttpRequestReflector> requestReflectorProvider) {
      // The assert runs only when the JVM has assertions enabled; otherwise a null provider is
      // stored and throws a NullPointerException at the first get().
      assert requestReflectorProvider != null;
    this.requestReflectorProvider = requestReflectorProvider;
  }

  @Override
  public MicronautHttpURIExtractor get() {
    return new MicronautHttpURIExtractor(requestReflectorProvider.get());
  }

  public static Factory<MicronautHttpURIExtractor> create(
      Provider<MicronautHttpRequestReflector> requestReflectorProvider) {
    return new MicronautHttpURIExtractor_Factory(requestReflectorProvider);
  }
}
