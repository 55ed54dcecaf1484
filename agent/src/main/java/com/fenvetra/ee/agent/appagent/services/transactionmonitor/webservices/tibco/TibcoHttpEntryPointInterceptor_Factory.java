/*
 * Builds a TibcoHttpEntryPointInterceptor. Each get call pulls fresh values from the two
 * providers, passes them to the injecting constructor, then runs the members injector over the new
 * object. The factory itself makes a new interceptor on every get, even though that class is
 * marked @Singleton.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class TibcoHttpEntryPointInterceptor_Factory implements Factory<TibcoHttpEntryPointInterceptor> {
  private final MembersInjector<TibcoHttpEntryPointInterceptor> tibcoHttpEntryPointInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<IConfigManager> configManagerProvider;

  public TibcoHttpEntryPointInterceptor_Factory(
      MembersInjector<TibcoHttpEntryPointInterceptor> tibcoHttpEntryPointInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider) {
    // These checks run only when Java assertions are enabled; otherwise a null provider is stored
    // and only fails with a NullPointerException when get dereferences it.
    assert tibcoHttpEntryPointInterceptorMembersInjector != null;
    this.tibcoHttpEntryPointInterceptorMembersInjector = tibcoHttpEntryPointInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public TibcoHttpEntryPointInterceptor get() {
    // The constructor arguments are resolved and the object is built before member injection, so
    // any injected fields or methods see a constructed object.
    return MembersInjectors.injectMembers(
        tibcoHttpEntryPointInterceptorMembersInjector,
        new TibcoHttpEntryPointInterceptor(argsProvider.get(), configManagerProvider.get()));
  }

  public static Factory<TibcoHttpEntryPointInterceptor> create(
      MembersInjector<TibcoHttpEntryPointInterceptor> tibcoHttpEntryPointInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider) {
    // The same as calling the constructor, returned under the Factory interface.
    return new TibcoHttpEntryPointInterceptor_Factory(tibcoHttpEntryPointInterceptorMembersInjector, argsProvider, configManagerProvider);
  }
}
