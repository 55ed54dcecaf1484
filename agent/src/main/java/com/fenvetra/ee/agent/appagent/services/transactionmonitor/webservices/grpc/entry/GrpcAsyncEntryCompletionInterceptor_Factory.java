/*
 * Builds GrpcAsyncEntryCompletionInterceptor instances for Dagger. The factory holds one Provider
 * per constructor argument and a MembersInjector. Each get() call takes a value from every
 * provider and constructs the interceptor with those values in constructor order. It then runs
 * member injection on the new object before returning it. The static create method builds a
 * factory from the same arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Whether get() yields one shared interceptor or a new one each time depends on how the provider
 * graph wraps this factory; the factory itself constructs a new object on every call.
 */
public final class GrpcAsyncEntryCompletionInterceptor_Factory implements Factory<GrpcAsyncEntryCompletionInterceptor> {
  /**
   * Applied after construction, so any injected fields or methods are filled in only after the
   * constructor has run.
   */
  private final MembersInjector<GrpcAsyncEntryCompletionInterceptor>
      grpcAsyncEntryCompletionInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<GrpcConfiguration> grpcConfigurationProvider;

  public GrpcAsyncEntryCompletionInterceptor_Factory(
      MembersInjector<GrpcAsyncEntryCompletionInterceptor>
          grpcAsyncEntryCompletionInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<GrpcConfiguration> grpcConfigurationProvider) {
    // These asserts only run when assertions are enabled. With assertions off, a null provider is
    // stored and the failure shows up later, as a NullPointerException inside get().
    assert grpcAsyncEntryCompletionInterceptorMembersInjector != null;
    this.grpcAsyncEntryCompletionInterceptorMembersInjector =
        grpcAsyncEntryCompletionInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert grpcConfigurationProvider != null;
    this.grpcConfigurationProvider = grpcConfigurationProvider;
  }

  @Override
  public GrpcAsyncEntryCompletionInterceptor get() {
    // The provider values are passed in the same order as the constructor parameters (args,
    // payload map, util, configuration). Swapping two providers of the same type would compile but
    // wire the wrong object. injectMembers returns the instance it injected into.
    return MembersInjectors.injectMembers(
        grpcAsyncEntryCompletionInterceptorMembersInjector,
        new GrpcAsyncEntryCompletionInterceptor(
            argsProvider.get(),
            asyncPayloadContextMapProvider.get(),
            transactionUtilProvider.get(),
            grpcConfigurationProvider.get()));
  }

  /**
   * Equivalent to calling the constructor directly; it exists so callers can obtain the factory
   * through its Factory interface type.
   */
  public static Factory<GrpcAsyncEntryCompletionInterceptor> create(
      MembersInjector<GrpcAsyncEntryCompletionInterceptor>
          grpcAsyncEntryCompletionInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<GrpcConfiguration> grpcConfigurationProvider) {
    return new GrpcAsyncEntryCompletionInterceptor_Factory(
            grpcAsyncEntryCompletionInterceptorMembersInjector, 
            argsProvider, 
            asyncPayloadContextMapProvider, 
            transactionUtilProvider, 
            grpcConfigurationProvider);    
  }
}
