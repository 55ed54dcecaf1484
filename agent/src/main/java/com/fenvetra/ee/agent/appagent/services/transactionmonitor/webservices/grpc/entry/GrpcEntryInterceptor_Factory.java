/*
 * Builds GrpcEntryInterceptor instances for Dagger. The factory holds a MembersInjector and one
 * Provider for each of the five constructor arguments. On each get() call it takes a value from
 * every provider in constructor order and constructs the interceptor. It then applies member
 * injection and returns the injected object. The static create method builds a factory from the
 * same arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcReflectorUtils;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Each get() constructs a new interceptor; any reuse of a single instance must come from the
 * surrounding provider graph.
 */
public final class GrpcEntryInterceptor_Factory implements Factory<GrpcEntryInterceptor> {
  /**
   * Applied after construction, so any injected members are absent while the constructor runs.
   */
  private final MembersInjector<GrpcEntryInterceptor> grpcEntryInterceptorMembersInjector;

  private final Provider<GrpcPayloadGenerator> grpcPayloadGeneratorProvider;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<GrpcConfiguration> grpcConfigurationProvider;

  /**
   * Provides the concrete GrpcTransactionAcceptor that the constructor requires, rather than the
   * general acceptor interface.
   */
  private final Provider<GrpcTransactionAcceptor> transactionAcceptorProvider;

  private final Provider<GrpcReflectorUtils> reflectorUtilsProvider;

  public GrpcEntryInterceptor_Factory(
      MembersInjector<GrpcEntryInterceptor> grpcEntryInterceptorMembersInjector,
      Provider<GrpcPayloadGenerator> grpcPayloadGeneratorProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<GrpcConfiguration> grpcConfigurationProvider,
      Provider<GrpcTransactionAcceptor> transactionAcceptorProvider,
      Provider<GrpcReflectorUtils> reflectorUtilsProvider) {
    // These asserts are active only when assertions are enabled. Otherwise a null provider is
    // stored and fails later, inside get(), with a NullPointerException.
    assert grpcEntryInterceptorMembersInjector != null;
    this.grpcEntryInterceptorMembersInjector = grpcEntryInterceptorMembersInjector;
    assert grpcPayloadGeneratorProvider != null;
    this.grpcPayloadGeneratorProvider = grpcPayloadGeneratorProvider;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert grpcConfigurationProvider != null;
    this.grpcConfigurationProvider = grpcConfigurationProvider;
    assert transactionAcceptorProvider != null;
    this.transactionAcceptorProvider = transactionAcceptorProvider;
    assert reflectorUtilsProvider != null;
    this.reflectorUtilsProvider = reflectorUtilsProvider;
  }

  @Override
  public GrpcEntryInterceptor get() {
    // The values are passed in constructor order: payload generator, args, configuration,
    // acceptor, reflector utils. The interceptor takes its transaction monitor from args during
    // construction. injectMembers returns the injected instance.
    return MembersInjectors.injectMembers(
        grpcEntryInterceptorMembersInjector,
        new GrpcEntryInterceptor(
            grpcPayloadGeneratorProvider.get(),
            argsProvider.get(),
            grpcConfigurationProvider.get(),
            transactionAcceptorProvider.get(),
            reflectorUtilsProvider.get()));
  }

  /**
   * Returns a new factory over the given providers, exposed through the Factory interface.
   */
  public static Factory<GrpcEntryInterceptor> create(
      MembersInjector<GrpcEntryInterceptor> grpcEntryInterceptorMembersInjector,
      Provider<GrpcPayloadGenerator> grpcPayloadGeneratorProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<GrpcConfiguration> grpcConfigurationProvider,
      Provider<GrpcTransactionAcceptor> transactionAcceptorProvider,
      Provider<GrpcReflectorUtils> reflectorUtilsProvider) {
    return new GrpcEntryInterceptor_Factory(
            grpcEntryInterceptorMembersInjector, 
            grpcPayloadGeneratorProvider, 
            argsProvider, 
            grpcConfigurationProvider, 
            transactionAcceptorProvider, 
            reflectorUtilsProvider);
  }
}
