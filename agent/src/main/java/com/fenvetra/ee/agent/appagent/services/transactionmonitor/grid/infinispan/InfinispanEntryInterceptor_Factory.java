package com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * This class is an accessor utility to construct the type-safe factory class that
 * can create instances of the {@link InfinispanEntryInterceptor} class.
 */
public final  class InfinispanEntryInterceptor_Factory implements Factory<InfinispanEntryInterceptor> {

  /**
   * The members injector is applied after construction to fill any injected fields.
   */
  private final MembersInjector<InfinispanEntryInterceptor> infinispanEntryInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<InfinispanConfiguration> infinispanConfigurationProvider;

  /**MembersInjector
   * Constructs and initializes the type-safe factory for
   * a {@link InfinispanEntryInterceptor}
   * which has a @Injectable annotated constructor ( @Inject InfinispanEntryInterceptor(...) ).
   * <p> It will set the values of any fields annotated for injections after building the instance. </p>
   *
   * <p> The dependencies will be injected into the factory for creation of {@link InfinispanEntryInterceptor}
   * instances. </p>
   *
   */
  public InfinispanEntryInterceptor_Factory(MembersInjector<InfinispanEntryInterceptor> infinispanEntryInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<InfinispanConfiguration> infinispanConfigurationProvider) {
    // These checks run only when assertions are enabled; otherwise null providers are stored and
    // would fail later in get().
    assert infinispanEntryInterceptorMembersInjector != null;
    this.infinispanEntryInterceptorMembersInjector = infinispanEntryInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert infinispanConfigurationProvider != null;
    this.infinispanConfigurationProvider = infinispanConfigurationProvider;
  }

  /**
   * Returns a new instance of {@link InfinispanEntryInterceptor}
   * while injecting any of its {@literal @}{@link javax.inject.Inject} dependencies
   * or {@link javax.inject.Inject}-annotated members.
   */
  @Override
  public InfinispanEntryInterceptor get() {
    // Each call asks both providers for their values and builds a new interceptor; whether a
    // single instance is shared depends on the scoping of the component that uses it.
    return
    MembersInjectors.injectMembers(
        infinispanEntryInterceptorMembersInjector,
        new InfinispanEntryInterceptor(
                argsProvider.get(),
                infinispanConfigurationProvider.get()
                )
                );
  }

  /**
   * Creates a type-safe factory that can produce instances of {@link InfinispanEntryInterceptor}.
   *
   * <p>This should be used in any {@code @Provides} methods you may have populating dagger Modules
   * in order to provide instances of the {@link InfinispanEntryInterceptor} type. </p>
   * @param infinispanEntryInterceptorMembersInjector
   * @param argsProvider
   * @param infinispanConfigurationProvider
   * @return the type-safe factory to create an instance of {@link InfinispanEntryInterceptor}.
   */

  public static Factory<InfinispanEntryInterceptor> create(MembersInjector<InfinispanEntryInterceptor> infinispanEntryInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<InfinispanConfiguration> infinispanConfigurationProvider) {
    // The static create method is the entry point used when wiring the factory.
    return new InfinispanEntryInterceptor_Factory(infinispanEntryInterceptorMembersInjector, argsProvider, infinispanConfigurationProvider);
  }

}
