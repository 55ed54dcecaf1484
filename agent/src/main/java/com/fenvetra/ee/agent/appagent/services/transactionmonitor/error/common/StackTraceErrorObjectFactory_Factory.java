/*
 * Dependency-injection factory for StackTraceErrorObjectFactory. Each call to get() constructs a
 * new instance from whatever helper the provider returns at that moment. The factory itself caches
 * nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StackTraceErrorObjectFactory_Factory implements Factory<StackTraceErrorObjectFactory> {
  private final Provider<StackTraceHelper> stackTraceHelperProvider;

  /**
   * The null assert runs only when assertions are enabled in the JVM.
   */
  public StackTraceErrorObjectFactory_Factory(Provider<StackTraceHelper> stackTraceHelperProvider) {    assert stackTraceHelperProvider != null;
    this.stackTraceHelperProvider = stackTraceHelperProvider;
  }

  @Override
  public StackTraceErrorObjectFactory get() {  
    return new StackTraceErrorObjectFactory(stackTraceHelperProvider.get());
  }

  public static Factory<StackTraceErrorObjectFactory> create(Provider<StackTraceHelper> stackTraceHelperProvider) {    return new StackTraceErrorObjectFactory_Factory(stackTraceHelperProvider);
  }
}
