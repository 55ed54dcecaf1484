/*
 * Dagger factory that builds a RequestSegmentDataProcessor, asking its two providers for an
 * ErrorProcessor and an ErrorRegistry on each get call.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorProcessor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorRegistry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RequestSegmentDataProcessor_Factory implements Factory<RequestSegmentDataProcessor> {
  private final Provider<ErrorProcessor> errorProcessorProvider;
  private final Provider<ErrorRegistry> errorRegistryProvider;

  public RequestSegmentDataProcessor_Factory(
      Provider<ErrorProcessor> errorProcessorProvider,
      Provider<ErrorRegistry> errorRegistryProvider) {  
    // These checks run only with JVM assertions enabled; otherwise a null provider is stored and
    // fails later in get.
    assert errorProcessorProvider != null;
    this.errorProcessorProvider = errorProcessorProvider;  
    assert errorRegistryProvider != null;
    this.errorRegistryProvider = errorRegistryProvider;
  }

  /**
   * Creates a new processor on every call, with arguments in constructor order.
   */
  @Override public RequestSegmentDataProcessor get() {  
    return new RequestSegmentDataProcessor(
        errorProcessorProvider.get(), errorRegistryProvider.get());  
  }

  public static Factory<RequestSegmentDataProcessor>
      create(
          Provider<ErrorProcessor> errorProcessorProvider,
          Provider<ErrorRegistry> errorRegistryProvider) {  
    return new RequestSegmentDataProcessor_Factory(
        errorProcessorProvider, errorRegistryProvider);  
  }
}
