/*
 * Dagger factory for MuleV38HTTPServerEntryCompletionInterceptor that holds one Provider per
 * constructor argument plus a members injector. Each get call asks every provider for a value and
 * passes the values to the constructor in its parameter order: args, payload context map,
 * transaction util, response reflector and thread-local manager. It then runs the members injector
 * on the new interceptor. create only wraps the constructor, so the same providers are reused for
 * every get call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

@SuppressWarnings("uncheckedtypes")
public final class MuleV38HTTPServerEntryCompletionInterceptor_Factory implements Factory<MuleV38HTTPServerEntryCompletionInterceptor> {
  private final MembersInjector<MuleV38HTTPServerEntryCompletionInterceptor> muleV38HTTPServerEntryCompletionInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
  private final Provider<AsyncTransactionUtil> transactionUtilProvider;
  private final Provider<MuleHttpResponseReflector> muleHttpResponseReflectorProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  /**
   * Each assert rejects a null only when Java assertions are enabled. With assertions off, a null
   * provider is stored and causes a NullPointerException when get calls it.
   */
  public MuleV38HTTPServerEntryCompletionInterceptor_Factory(MembersInjector<MuleV38HTTPServerEntryCompletionInterceptor> muleV38HTTPServerEntryCompletionInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<AsyncTransactionUtil> transactionUtilProvider, Provider<MuleHttpResponseReflector> muleHttpResponseReflectorProvider, Provider<ThreadLocalManager> threadLocalManagerProvider) {  
    assert muleV38HTTPServerEntryCompletionInterceptorMembersInjector != null;
    this.muleV38HTTPServerEntryCompletionInterceptorMembersInjector = muleV38HTTPServerEntryCompletionInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert muleHttpResponseReflectorProvider != null;
    this.muleHttpResponseReflectorProvider = muleHttpResponseReflectorProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  @Override
  public MuleV38HTTPServerEntryCompletionInterceptor get() {  
    // A new interceptor object is built on every call, and the providers decide whether its
    // dependencies are new or shared. Java evaluates the arguments from left to right, so
    // argsProvider is asked first and threadLocalManagerProvider last.
    return MembersInjectors.injectMembers(muleV38HTTPServerEntryCompletionInterceptorMembersInjector, new MuleV38HTTPServerEntryCompletionInterceptor(argsProvider.get(), asyncPayloadContextMapProvider.get(), transactionUtilProvider.get(), muleHttpResponseReflectorProvider.get(), threadLocalManagerProvider.get()));
  }

  /**
   * Static entry point that does the same as the constructor and takes the arguments in the same
   * order.
   */
  public static Factory<MuleV38HTTPServerEntryCompletionInterceptor> create(MembersInjector<MuleV38HTTPServerEntryCompletionInterceptor> muleV38HTTPServerEntryCompletionInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<AsyncTransactionUtil> transactionUtilProvider, Provider<MuleHttpResponseReflector> muleHttpResponseReflectorProvider, Provider<ThreadLocalManager> threadLocalManagerProvider) {  

    return new MuleV38HTTPServerEntryCompletionInterceptor_Factory(muleV38HTTPServerEntryCompletionInterceptorMembersInjector, argsProvider, asyncPayloadContextMapProvider, transactionUtilProvider, muleHttpResponseReflectorProvider, threadLocalManagerProvider);
  }
}
