/*
 * Builds an InstrumentationClassLoaderProvider from a provider of the target class name. Each
 * get() asks the provider for a value and constructs a new instance.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InstrumentationClassLoaderProvider_Factory implements Factory<InstrumentationClassLoaderProvider> {
  private final Provider<String> targetClassNameProvider;

  public InstrumentationClassLoaderProvider_Factory(Provider<String> targetClassNameProvider) {
    // The assert only runs when the JVM has assertions enabled; otherwise a null provider is
    // stored and the failure surfaces at get().
    assert targetClassNameProvider != null;
    this.targetClassNameProvider = targetClassNameProvider;
  }

  @Override
  public InstrumentationClassLoaderProvider get() {
    return new InstrumentationClassLoaderProvider(
        targetClassNameProvider.get());
  }

  public static Factory<InstrumentationClassLoaderProvider> create(Provider<String> targetClassNameProvider) {
    return new InstrumentationClassLoaderProvider_Factory(targetClassNameProvider);
  }
}
