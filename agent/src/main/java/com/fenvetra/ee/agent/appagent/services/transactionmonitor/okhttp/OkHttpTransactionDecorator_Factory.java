/*
 * Dagger factory that builds OkHttpTransactionDecorator from its three constructor dependencies
 * and then applies member injection. The providers are kept from construction and read again on
 * each get call, so every call creates a new decorator. Nothing in this class caches the result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class OkHttpTransactionDecorator_Factory implements Factory<OkHttpTransactionDecorator> {
  private final MembersInjector<OkHttpTransactionDecorator> okHttpTransactionDecoratorMembersInjector;
  private final Provider<TxCorrelator> txCorrelatorProvider;
  private final Provider<OkHttpUtils> okHttpUtilsProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public OkHttpTransactionDecorator_Factory(MembersInjector<OkHttpTransactionDecorator> okHttpTransactionDecoratorMembersInjector, Provider<TxCorrelator> txCorrelatorProvider, Provider<OkHttpUtils> okHttpUtilsProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    // These asserts check for null only when the JVM runs with assertions enabled; otherwise a
    // null provider is stored and fails only later, when get calls it.
    assert okHttpTransactionDecoratorMembersInjector != null;
    this.okHttpTransactionDecoratorMembersInjector = okHttpTransactionDecoratorMembersInjector;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
    assert okHttpUtilsProvider != null;
    this.okHttpUtilsProvider = okHttpUtilsProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public OkHttpTransactionDecorator get() {
    // Constructor injection happens first, then the members injector runs on the new object, and
    // that same object is returned.
    return MembersInjectors.injectMembers(okHttpTransactionDecoratorMembersInjector, new OkHttpTransactionDecorator(txCorrelatorProvider.get(), okHttpUtilsProvider.get(), sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static creator that forwards all four arguments to the constructor unchanged, so it checks
   * nothing beyond the constructor's asserts.
   */
  public static Factory<OkHttpTransactionDecorator> create(MembersInjector<OkHttpTransactionDecorator> okHttpTransactionDecoratorMembersInjector, Provider<TxCorrelator> txCorrelatorProvider, Provider<OkHttpUtils> okHttpUtilsProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    return new OkHttpTransactionDecorator_Factory(okHttpTransactionDecoratorMembersInjector, txCorrelatorProvider, okHttpUtilsProvider, sensitiveDataScrubberProvider);
  }
}
