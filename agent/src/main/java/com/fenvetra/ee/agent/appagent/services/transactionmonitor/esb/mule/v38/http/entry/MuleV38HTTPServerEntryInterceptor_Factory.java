/*
 * Builds MuleV38HTTPServerEntryInterceptor instances for Dagger. It holds one Provider for each
 * constructor parameter and a members injector for the class. Each get() call pulls one value from
 * every provider, constructs a new interceptor with them, and then runs members injection on it
 * before returning it. The static create method is an alternative to the constructor and takes the
 * same arguments in the same order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.mule.util.MuleHttpRequestReflector;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MuleV38HTTPServerEntryInterceptor_Factory implements Factory<MuleV38HTTPServerEntryInterceptor> {
  /**
   * Applied to every newly constructed interceptor in get(), after the constructor has run.
   */
  private final MembersInjector<MuleV38HTTPServerEntryInterceptor> muleV38HTTPServerEntryInterceptorMembersInjector;

  /**
   * Each provider below supplies the constructor parameter of the same name. Its get() is called
   * once per interceptor built.
   */
  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<AsyncConfiguration> asyncConfigurationProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<MuleHttpRequestReflector> muleHttpRequestReflectorProvider;

  private final Provider<MuleHttpResponseReflector> muleHttpResponseReflectorProvider;

  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  public MuleV38HTTPServerEntryInterceptor_Factory(
      MembersInjector<MuleV38HTTPServerEntryInterceptor> muleV38HTTPServerEntryInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<MuleHttpRequestReflector> muleHttpRequestReflectorProvider,
      Provider<MuleHttpResponseReflector> muleHttpResponseReflectorProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    // These null checks run only when the JVM has assertions enabled. Without assertions a null
    // provider is stored as is and surfaces only when get() calls it.
    assert muleV38HTTPServerEntryInterceptorMembersInjector != null;
    this.muleV38HTTPServerEntryInterceptorMembersInjector =
        muleV38HTTPServerEntryInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert asyncConfigurationProvider != null;
    this.asyncConfigurationProvider = asyncConfigurationProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert muleHttpRequestReflectorProvider != null;
    this.muleHttpRequestReflectorProvider = muleHttpRequestReflectorProvider;
    assert muleHttpResponseReflectorProvider != null;
    this.muleHttpResponseReflectorProvider = muleHttpResponseReflectorProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  @Override
  public MuleV38HTTPServerEntryInterceptor get() {
    return MembersInjectors.injectMembers(
        muleV38HTTPServerEntryInterceptorMembersInjector,
        new MuleV38HTTPServerEntryInterceptor(
            argsProvider.get(),
            configManagerProvider.get(),
            asyncConfigurationProvider.get(),
            asyncPayloadContextMapProvider.get(),
            transactionUtilProvider.get(),
            threadLocalManagerProvider.get(),
            muleHttpRequestReflectorProvider.get(),
            muleHttpResponseReflectorProvider.get(),
            traceContextConfigurationProvider.get()));
  }

  /**
   * Builds a new factory from the members injector and the nine providers, passed through
   * unchanged to the constructor.
   */
  public static Factory<MuleV38HTTPServerEntryInterceptor> create(
      MembersInjector<MuleV38HTTPServerEntryInterceptor>
          muleV38HTTPServerEntryInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<MuleHttpRequestReflector> muleHttpRequestReflectorProvider,
      Provider<MuleHttpResponseReflector> muleHttpResponseReflectorProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    return new MuleV38HTTPServerEntryInterceptor_Factory(
        muleV38HTTPServerEntryInterceptorMembersInjector,
        argsProvider,
        configManagerProvider,
        asyncConfigurationProvider,
        asyncPayloadContextMapProvider,
        transactionUtilProvider,
        threadLocalManagerProvider,
        muleHttpRequestReflectorProvider,
        muleHttpResponseReflectorProvider,
        traceContextConfigurationProvider);
  }
}
