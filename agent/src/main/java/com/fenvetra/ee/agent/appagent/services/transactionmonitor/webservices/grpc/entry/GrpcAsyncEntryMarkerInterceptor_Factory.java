/*
 * Builds GrpcAsyncEntryMarkerInterceptor instances for Dagger. The factory keeps a MembersInjector
 * and one Provider for each of the five constructor arguments. On each get() call it takes a value
 * from every provider in constructor order and constructs the interceptor with them. It then runs
 * member injection on the new object and returns it. The static create method builds a factory
 * from the same arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Each get() constructs a new interceptor; any sharing of a single instance has to come from the
 * provider graph that wraps this factory.
 */
public final class GrpcAsyncEntryMarkerInterceptor_Factory
    implements Factory<GrpcAsyncEntryMarkerInterceptor> {
  /**
   * Runs after the constructor, so any injected members are not yet set while the constructor
   * runs.
   */
  private final MembersInjector<GrpcAsyncEntryMarkerInterceptor>
      grpcAsyncEntryMarkerInterceptorMembersInjector;

  private final Provider<AsyncConfiguration> asyncConfigurationProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  /**
   * Supplies the ThreadLocalManager that the interceptor's constructor passes on to its
   * superclass.
   */
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<GrpcConfiguration> grpcConfigurationProvider;

  public GrpcAsyncEntryMarkerInterceptor_Factory(
      MembersInjector<GrpcAsyncEntryMarkerInterceptor>
          grpcAsyncEntryMarkerInterceptorMembersInjector,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<GrpcConfiguration> grpcConfigurationProvider) {
    // These asserts are checked only when assertions are enabled. Otherwise a null is stored and
    // fails later, inside get(), with a NullPointerException.
    assert grpcAsyncEntryMarkerInterceptorMembersInjector != null;
    this.grpcAsyncEntryMarkerInterceptorMembersInjector =
        grpcAsyncEntryMarkerInterceptorMembersInjector;
    assert asyncConfigurationProvider != null;
    this.asyncConfigurationProvider = asyncConfigurationProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert grpcConfigurationProvider != null;
    this.grpcConfigurationProvider = grpcConfigurationProvider;
  }

  @Override
  public GrpcAsyncEntryMarkerInterceptor get() {
    // The argument order must match the constructor: async configuration, payload map, transaction
    // util, thread-local manager, gRPC configuration. Several of these are distinct types, so a
    // mismatch would not compile, but reordering two parameters of the same type would.
    // injectMembers returns the injected instance.
    return MembersInjectors.injectMembers(
        grpcAsyncEntryMarkerInterceptorMembersInjector,
        new GrpcAsyncEntryMarkerInterceptor(
            asyncConfigurationProvider.get(),
            asyncPayloadContextMapProvider.get(),
            transactionUtilProvider.get(),
            threadLocalManagerProvider.get(),
            grpcConfigurationProvider.get()));
  }

  /**
   * Returns a new factory wrapping the given providers, typed as the Factory interface.
   */
  public static Factory<GrpcAsyncEntryMarkerInterceptor> create(
      MembersInjector<GrpcAsyncEntryMarkerInterceptor>
          grpcAsyncEntryMarkerInterceptorMembersInjector,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<GrpcConfiguration> grpcConfigurationProvider) {
    return new GrpcAsyncEntryMarkerInterceptor_Factory(
            grpcAsyncEntryMarkerInterceptorMembersInjector, 
            asyncConfigurationProvider, 
            asyncPayloadContextMapProvider, 
            transactionUtilProvider, 
            threadLocalManagerProvider, 
            grpcConfigurationProvider);
  }
}
