/*
 * Supplies GrpcAsyncExitStartInterceptor instances to Dagger: each get() pulls an
 * ATEPConstructorArgs and a GrpcConfiguration from the stored providers, constructs the
 * interceptor with them, then runs the members injector over the new object before returning it.
 * The static create method is the entry point, and the constructor only stores its three
 * arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class GrpcAsyncExitStartInterceptor_Factory implements Factory<GrpcAsyncExitStartInterceptor> {
  private final MembersInjector<GrpcAsyncExitStartInterceptor>
      grpcAsyncExitStartInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<GrpcConfiguration> grpcConfigurationProvider;

  public GrpcAsyncExitStartInterceptor_Factory(
      MembersInjector<GrpcAsyncExitStartInterceptor> grpcAsyncExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<GrpcConfiguration> grpcConfigurationProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null argument is
    // stored and fails later inside get().
    assert grpcAsyncExitStartInterceptorMembersInjector != null;
    this.grpcAsyncExitStartInterceptorMembersInjector =
        grpcAsyncExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert grpcConfigurationProvider != null;
    this.grpcConfigurationProvider = grpcConfigurationProvider;
  }

  @Override
  public GrpcAsyncExitStartInterceptor get() {
    // Constructor injection happens first and member injection second, so injected members are not
    // yet set while the interceptor's constructor runs; every call builds a new instance.
    return MembersInjectors.injectMembers(
        grpcAsyncExitStartInterceptorMembersInjector,
        new GrpcAsyncExitStartInterceptor(
            argsProvider.get(), grpcConfigurationProvider.get()));
  }

  public static Factory<GrpcAsyncExitStartInterceptor> create(
      MembersInjector<GrpcAsyncExitStartInterceptor> grpcAsyncExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<GrpcConfiguration> grpcConfigurationProvider) {
    return new GrpcAsyncExitStartInterceptor_Factory(
        grpcAsyncExitStartInterceptorMembersInjector, argsProvider, grpcConfigurationProvider);
  }
}
