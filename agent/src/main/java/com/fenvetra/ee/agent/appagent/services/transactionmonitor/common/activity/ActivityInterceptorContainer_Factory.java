/*
 * Builds an ActivityInterceptorContainer from ten interceptor providers, in the form of a Dagger
 * factory. The static create method wraps the providers in a new factory. The constructor stores
 * them, and get() asks each provider for its interceptor and passes all ten to the container
 * constructor. Nothing is cached here, so every get() call makes a new container. Whether the
 * interceptors inside it are shared between containers depends on the providers passed in.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger's Factory is a Provider, so this object can be handed wherever a Provider of the
 * container is expected.
 */
public final class ActivityInterceptorContainer_Factory implements Factory<ActivityInterceptorContainer> {
  /**
   * Each field holds the provider for one interceptor type. The fields are final, set once in the
   * constructor and read only in get().
   */
  private final Provider<ActivityInProcessProducerInterceptor> activityInProcessProducerInterceptorProvider;

  private final Provider<ActivityProducerOutgoingCorrelationInterceptor> activityProducerOutgoingCorrelationInterceptorProvider;

  private final Provider<ActivityProducerMultiExitInterceptor> activityProducerMultiExitInterceptorProvider;

  private final Provider<ActivityInProcessConsumerInterceptor> activityInProcessConsumerInterceptorProvider;

  private final Provider<ActivityConsumerReadStartTransactionInterceptor> activityConsumerReadStartTransactionInterceptorProvider;

  private final Provider<ActivityMarkerInterceptor> activityMarkerInterceptorProvider;

  private final Provider<ActivityConsumerReadInitTransactionInterceptor> activityConsumerReadInitTransactionInterceptorProvider;

  private final Provider<ActivityLoopEntryPointInterceptor> activityLoopEntryPointInterceptorProvider;

  private final Provider<ActivityProcessingLoopInterceptor> activityProcessingLoopInterceptorProvider;

  private final Provider<ActivityConsumerPOJOEntryPointInterceptor> activityConsumerPOJOEntryPointInterceptorProvider;

  /**
   * The constructor only stores the providers and calls none of them, so no interceptor is created
   * until get() runs.
   */
  public ActivityInterceptorContainer_Factory(
      Provider<ActivityInProcessProducerInterceptor> activityInProcessProducerInterceptorProvider,
      Provider<ActivityProducerOutgoingCorrelationInterceptor> activityProducerOutgoingCorrelationInterceptorProvider,
      Provider<ActivityProducerMultiExitInterceptor> activityProducerMultiExitInterceptorProvider,
      Provider<ActivityInProcessConsumerInterceptor> activityInProcessConsumerInterceptorProvider,
      Provider<ActivityConsumerReadStartTransactionInterceptor> activityConsumerReadStartTransactionInterceptorProvider,
      Provider<ActivityMarkerInterceptor> activityMarkerInterceptorProvider,
      Provider<ActivityConsumerReadInitTransactionInterceptor> activityConsumerReadInitTransactionInterceptorProvider,
      Provider<ActivityLoopEntryPointInterceptor> activityLoopEntryPointInterceptorProvider,
      Provider<ActivityProcessingLoopInterceptor> activityProcessingLoopInterceptorProvider,
      Provider<ActivityConsumerPOJOEntryPointInterceptor> activityConsumerPOJOEntryPointInterceptorProvider) {  
    // These asserts reject null providers only when the JVM runs with assertions enabled.
    // Otherwise a null is stored and fails with a NullPointerException the first time get() calls
    // it.
    assert activityInProcessProducerInterceptorProvider != null;
    this.activityInProcessProducerInterceptorProvider = activityInProcessProducerInterceptorProvider;
    assert activityProducerOutgoingCorrelationInterceptorProvider != null;
    this.activityProducerOutgoingCorrelationInterceptorProvider = activityProducerOutgoingCorrelationInterceptorProvider;
    assert activityProducerMultiExitInterceptorProvider != null;
    this.activityProducerMultiExitInterceptorProvider = activityProducerMultiExitInterceptorProvider;
    assert activityInProcessConsumerInterceptorProvider != null;
    this.activityInProcessConsumerInterceptorProvider = activityInProcessConsumerInterceptorProvider;
    assert activityConsumerReadStartTransactionInterceptorProvider != null;
    this.activityConsumerReadStartTransactionInterceptorProvider = activityConsumerReadStartTransactionInterceptorProvider;
    assert activityMarkerInterceptorProvider != null;
    this.activityMarkerInterceptorProvider = activityMarkerInterceptorProvider;
    assert activityConsumerReadInitTransactionInterceptorProvider != null;
    this.activityConsumerReadInitTransactionInterceptorProvider = activityConsumerReadInitTransactionInterceptorProvider;
    assert activityLoopEntryPointInterceptorProvider != null;
    this.activityLoopEntryPointInterceptorProvider = activityLoopEntryPointInterceptorProvider;
    assert activityProcessingLoopInterceptorProvider != null;
    this.activityProcessingLoopInterceptorProvider = activityProcessingLoopInterceptorProvider;
    assert activityConsumerPOJOEntryPointInterceptorProvider != null;
    this.activityConsumerPOJOEntryPointInterceptorProvider = activityConsumerPOJOEntryPointInterceptorProvider;
  }

  @Override
  public ActivityInterceptorContainer get() {
    // Arguments are positional, so their order must match the ActivityInterceptorContainer
    // constructor. Java evaluates them left to right, so the in-process producer provider is asked
    // first and the consumer POJO entry point provider last. If any provider throws, construction
    // stops and no container is returned.
    return new ActivityInterceptorContainer(
        activityInProcessProducerInterceptorProvider.get(),
        activityProducerOutgoingCorrelationInterceptorProvider.get(),
        activityProducerMultiExitInterceptorProvider.get(),
        activityInProcessConsumerInterceptorProvider.get(),
        activityConsumerReadStartTransactionInterceptorProvider.get(),
        activityMarkerInterceptorProvider.get(),
        activityConsumerReadInitTransactionInterceptorProvider.get(),
        activityLoopEntryPointInterceptorProvider.get(),
        activityProcessingLoopInterceptorProvider.get(),
        activityConsumerPOJOEntryPointInterceptorProvider.get());
  }

  /**
   * The static entry point passes the providers straight to the constructor in the same order, so
   * the same null asserts apply.
   */
  public static Factory<ActivityInterceptorContainer> create(
      Provider<ActivityInProcessProducerInterceptor> activityInProcessProducerInterceptorProvider,
      Provider<ActivityProducerOutgoingCorrelationInterceptor> activityProducerOutgoingCorrelationInterceptorProvider,
      Provider<ActivityProducerMultiExitInterceptor> activityProducerMultiExitInterceptorProvider,
      Provider<ActivityInProcessConsumerInterceptor> activityInProcessConsumerInterceptorProvider,
      Provider<ActivityConsumerReadStartTransactionInterceptor> activityConsumerReadStartTransactionInterceptorProvider,
      Provider<ActivityMarkerInterceptor> activityMarkerInterceptorProvider,
      Provider<ActivityConsumerReadInitTransactionInterceptor> activityConsumerReadInitTransactionInterceptorProvider,
      Provider<ActivityLoopEntryPointInterceptor> activityLoopEntryPointInterceptorProvider,
      Provider<ActivityProcessingLoopInterceptor> activityProcessingLoopInterceptorProvider,
      Provider<ActivityConsumerPOJOEntryPointInterceptor> activityConsumerPOJOEntryPointInterceptorProvider) {  
    return new ActivityInterceptorContainer_Factory(
        activityInProcessProducerInterceptorProvider, 
        activityProducerOutgoingCorrelationInterceptorProvider, 
        activityProducerMultiExitInterceptorProvider, 
        activityInProcessConsumerInterceptorProvider, 
        activityConsumerReadStartTransactionInterceptorProvider, 
        activityMarkerInterceptorProvider, 
        activityConsumerReadInitTransactionInterceptorProvider, 
        activityLoopEntryPointInterceptorProvider, 
        activityProcessingLoopInterceptorProvider, 
        activityConsumerPOJOEntryPointInterceptorProvider);
  }
}
