/*
 * Supplies GrpcClientExitInterceptor instances to Dagger from seven dependency providers plus a
 * members injector. Each get() asks every provider for a value, in the order the interceptor's
 * constructor takes them, builds a new interceptor from those values and then applies the members
 * injector to it. create is the static entry point, and the constructor only checks and stores its
 * eight arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcReflectorUtils;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class GrpcClientExitInterceptor_Factory
    implements Factory<GrpcClientExitInterceptor> {
  /**
   * Applied after construction, so any member injection it performs happens once the constructor
   * has finished.
   */
  private final MembersInjector<GrpcClientExitInterceptor> grpcClientExitInterceptorMembersInjector;

  /**
   * Feeds the constructorArgs parameter, which the interceptor hands straight to its base class.
   */
  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;

  /**
   * Only read inside the interceptor's constructor, where it yields the gRPC registration info the
   * interceptor keeps.
   */
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  /**
   * Each get() asks this provider for a resolver; the resolver class itself is annotated as a
   * singleton.
   */
  private final Provider<GrpcBackendResolver> grpcBackendResolverProvider;

  private final Provider<GrpcReflectorUtils> reflectorUtilsProvider;

  private final Provider<GrpcConfiguration> grpcConfigurationProvider;

  public GrpcClientExitInterceptor_Factory(
      MembersInjector<GrpcClientExitInterceptor> grpcClientExitInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<GrpcBackendResolver> grpcBackendResolverProvider,
      Provider<GrpcReflectorUtils> reflectorUtilsProvider,
      Provider<GrpcConfiguration> grpcConfigurationProvider) {
    // All eight checks are assert statements, so they only fire when the JVM runs with assertions
    // enabled; otherwise a null provider surfaces as an exception on the first get().
    assert grpcClientExitInterceptorMembersInjector != null;
    this.grpcClientExitInterceptorMembersInjector = grpcClientExitInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegistrarProvider != null;
    this.asyncExitADDRegistrarProvider = asyncExitADDRegistrarProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
    assert grpcBackendResolverProvider != null;
    this.grpcBackendResolverProvider = grpcBackendResolverProvider;
    assert reflectorUtilsProvider != null;
    this.reflectorUtilsProvider = reflectorUtilsProvider;
    assert grpcConfigurationProvider != null;
    this.grpcConfigurationProvider = grpcConfigurationProvider;
  }

  @Override
  public GrpcClientExitInterceptor get() {
    // The seven provider calls run in constructor-parameter order on every get(), so a provider
    // that creates values does so each time a new interceptor is built.
    return MembersInjectors.injectMembers(
        grpcClientExitInterceptorMembersInjector,
        new GrpcClientExitInterceptor(
            argsProvider.get(),
            asyncExitADDRegistrarProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            txCorrelatorProvider.get(),
            grpcBackendResolverProvider.get(),
            reflectorUtilsProvider.get(),
            grpcConfigurationProvider.get()));
  }

  public static Factory<GrpcClientExitInterceptor> create(
      MembersInjector<GrpcClientExitInterceptor> grpcClientExitInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<GrpcBackendResolver> grpcBackendResolverProvider,
      Provider<GrpcReflectorUtils> reflectorUtilsProvider,
      Provider<GrpcConfiguration> grpcConfigurationProvider) {
    // The eight arguments are passed through unchanged, in the same order as the public
    // constructor.
    return new GrpcClientExitInterceptor_Factory(
        grpcClientExitInterceptorMembersInjector,
        argsProvider,
        asyncExitADDRegistrarProvider,
        asyncExitADDRegInfoRegistryProvider,
        txCorrelatorProvider,
        grpcBackendResolverProvider,
        reflectorUtilsProvider,
        grpcConfigurationProvider);
  }
}
