package com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * This class is an accessor utility to construct the type-safe factory class that
 * can create instances of the {@link InfinispanExitInterceptor} class.
 */
public final  class InfinispanExitInterceptor_Factory implements Factory<InfinispanExitInterceptor> {

  /**
   * The members injector fills any injected fields after the interceptor is constructed.
   */
  private final MembersInjector<InfinispanExitInterceptor> infinispanExitInterceptorMembersInjector;

  private final Provider<InfinispanConfiguration> infinispanConfigurationProvider;

  /**MembersInjector
   * Constructs and initializes the type-safe factory for
   * a {@link InfinispanExitInterceptor}
   * which has a @Injectable annotated constructor ( @Inject InfinispanExitInterceptor(...) ).
   * <p> It will set the values of any fields annotated for injections after building the instance. </p>
   *
   * <p> The dependencies will be injected into the factory for creation of {@link InfinispanExitInterceptor}
   * instances. </p>
   *
   */
  public InfinispanExitInterceptor_Factory(MembersInjector<InfinispanExitInterceptor> infinispanExitInterceptorMembersInjector, Provider<InfinispanConfiguration> infinispanConfigurationProvider) {
    // These null checks apply only when assertions are enabled.
    assert infinispanExitInterceptorMembersInjector != null;
    this.infinispanExitInterceptorMembersInjector = infinispanExitInterceptorMembersInjector;
    assert infinispanConfigurationProvider != null;
    this.infinispanConfigurationProvider = infinispanConfigurationProvider;
  }

  /**
   * Returns a new instance of {@link InfinispanExitInterceptor}
   * while injecting any of its {@literal @}{@link javax.inject.Inject} dependencies
   * or {@link javax.inject.Inject}-annotated members.
   */
  @Override
  public InfinispanExitInterceptor get() {
    // Each get() builds a new interceptor from the configuration provider; singleton scoping is
    // left to the component that uses this factory.
    return
    MembersInjectors.injectMembers(
        infinispanExitInterceptorMembersInjector,
        new InfinispanExitInterceptor(
                infinispanConfigurationProvider.get()
                )
                );
  }

  /**
   * Creates a type-safe factory that can produce instances of {@link InfinispanExitInterceptor}.
   *
   * <p>This should be used in any {@code @Provides} methods you may have populating dagger Modules
   * in order to provide instances of the {@link InfinispanExitInterceptor} type. </p>
   * @param infinispanExitInterceptorMembersInjector
   * @param infinispanConfigurationProvider
   * @return the type-safe factory to create an instance of {@link InfinispanExitInterceptor}.
   */

  public static Factory<InfinispanExitInterceptor> create(MembersInjector<InfinispanExitInterceptor> infinispanExitInterceptorMembersInjector, Provider<InfinispanConfiguration> infinispanConfigurationProvider) {
    // The static create method builds a factory from the given injector and provider; the
    // constructor itself performs no other checks.
    return new InfinispanExitInterceptor_Factory(infinispanExitInterceptorMembersInjector, infinispanConfigurationProvider);
  }

}
