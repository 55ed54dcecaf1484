/*
 * Dagger factory for GrpcAsyncExitEndInterceptor. It holds a members injector plus one provider
 * per constructor parameter. Each get() call asks every provider for a value, builds a new
 * interceptor from those values and then applies member injection to it. Whether the values are
 * shared between calls depends on the providers, not on this class, and create is a static
 * shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcConfiguration;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class GrpcAsyncExitEndInterceptor_Factory implements Factory<GrpcAsyncExitEndInterceptor> {
  private final MembersInjector<GrpcAsyncExitEndInterceptor> grpcAsyncExitEndInterceptorMembersInjector;
  /**
   * Providers are kept uncalled until get(), in the same order as the interceptor constructor's
   * parameters.
   */
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final Provider<GrpcBackendResolver> grpcBackendResolverProvider;
  /**
   * Supplies the configuration whose enabled flag the interceptor's hooks test before doing any
   * work.
   */
  private final Provider<GrpcConfiguration> grpcConfigurationProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public GrpcAsyncExitEndInterceptor_Factory(
      MembersInjector<GrpcAsyncExitEndInterceptor> grpcAsyncExitEndInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, Provider<GrpcBackendResolver> grpcBackendResolverProvider, Provider<GrpcConfiguration> grpcConfigurationProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    // Each assert rejects a null argument only when the JVM runs with assertions enabled. Without
    // them, a null provider is stored and fails only once get() calls it.
    assert grpcAsyncExitEndInterceptorMembersInjector != null;
    this.grpcAsyncExitEndInterceptorMembersInjector = grpcAsyncExitEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert grpcBackendResolverProvider != null;
    this.grpcBackendResolverProvider = grpcBackendResolverProvider;
    assert grpcConfigurationProvider != null;
    this.grpcConfigurationProvider = grpcConfigurationProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;  }

  @Override
  public GrpcAsyncExitEndInterceptor get() {  
    // Values are passed positionally, in the order the interceptor constructor declares them.
    // Construction finishes before the members injector runs, so the constructor sees none of the
    // injected members.
    return MembersInjectors.injectMembers(
        grpcAsyncExitEndInterceptorMembersInjector, new GrpcAsyncExitEndInterceptor(
            argsProvider.get(), exitADDRegistrarProvider.get(), asyncExitADDRegInfoRegistryProvider.get(), grpcBackendResolverProvider.get(), grpcConfigurationProvider.get(), sensitiveDataScrubberProvider.get()));  }

  public static Factory<GrpcAsyncExitEndInterceptor> create(
      MembersInjector<GrpcAsyncExitEndInterceptor> grpcAsyncExitEndInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, Provider<GrpcBackendResolver> grpcBackendResolverProvider, Provider<GrpcConfiguration> grpcConfigurationProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // Builds a fresh factory on each call and caches nothing.
    return new GrpcAsyncExitEndInterceptor_Factory(
        grpcAsyncExitEndInterceptorMembersInjector, argsProvider, exitADDRegistrarProvider, asyncExitADDRegInfoRegistryProvider, grpcBackendResolverProvider, grpcConfigurationProvider, sensitiveDataScrubberProvider);
  }
}
