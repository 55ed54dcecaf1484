/*
 * Builds ApiTransactionDelegate instances for the Dagger object graph from thirteen injected
 * providers. The constructor, reached through the static create method, only stores the providers,
 * and no dependency is resolved until get() is called. On each get(), nine providers are asked for
 * their value at once. The other four (the custom-exit and HTTP-exit interceptor holders, the HTTP
 * entry naming and the OpenTracing notification handler) are handed over wrapped as Lazy, so they
 * are resolved on first use inside the delegate rather than during construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ApiHttpEntryNaming;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DisablingHeaderReader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.NewTransactionIdManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.OpenTracingNotificationHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDetector;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Keeps no created instance of its own, so every get() call builds a new delegate.
 */
public final class ApiTransactionDelegate_Factory implements Factory<ApiTransactionDelegate> {
  /**
   * Each provider field is final and set once in the constructor; the field order matches the
   * order in which get() passes values to the ApiTransactionDelegate constructor.
   */
  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<AgentApiConfiguration> agentApiConfigurationProvider;

  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<NewTransactionIdManager> idManagerProvider;

  private final Provider<DisablingHeaderReader> disablingHeaderReaderProvider;

  private final Provider<AsyncTransactionUtil> asyncTransactionUtilProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  /**
   * This and the next three providers are never called directly by this factory; get() wraps each
   * in DoubleCheck.lazy, whose Lazy calls the provider at most once, on its first get(), and then
   * returns the cached value.
   */
  private final Provider<ApiCustomExitInterceptorsHolder> apiCustomExitInterceptorsHolderProvider;

  private final Provider<ApiHttpExitInterceptorsHolder> apiHttpExitInterceptorsHolderProvider;

  private final Provider<ApiHttpEntryNaming> apiHttpEntryNamingProvider;

  private final Provider<OpenTracingNotificationHandler> openTracingNotificationHandlerProvider;

  /**
   * Resolved eagerly in get(), like the first eight providers and unlike the four just above.
   */
  private final Provider<ServiceEndpointDetector> serviceEndpointDelegateProvider;

  /**
   * Parameters arrive in the same order as the ApiTransactionDelegate constructor expects them.
   * The assert statements run only when the JVM has assertions enabled; without them a null
   * provider is stored as is and surfaces as a NullPointerException the first time get() or the
   * matching Lazy dereferences it.
   */
  public ApiTransactionDelegate_Factory(Provider<IConfigManager> configManagerProvider, Provider<AgentApiConfiguration> agentApiConfigurationProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<NewTransactionIdManager> idManagerProvider, Provider<DisablingHeaderReader> disablingHeaderReaderProvider, Provider<AsyncTransactionUtil> asyncTransactionUtilProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<ApiCustomExitInterceptorsHolder> apiCustomExitInterceptorsHolderProvider, Provider<ApiHttpExitInterceptorsHolder> apiHttpExitInterceptorsHolderProvider, Provider<ApiHttpEntryNaming> apiHttpEntryNamingProvider, Provider<OpenTracingNotificationHandler> openTracingNotificationHandlerProvider, Provider<ServiceEndpointDetector> serviceEndpointDelegateProvider) {
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert agentApiConfigurationProvider != null;
    this.agentApiConfigurationProvider = agentApiConfigurationProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert idManagerProvider != null;
    this.idManagerProvider = idManagerProvider;
    assert disablingHeaderReaderProvider != null;
    this.disablingHeaderReaderProvider = disablingHeaderReaderProvider;
    assert asyncTransactionUtilProvider != null;
    this.asyncTransactionUtilProvider = asyncTransactionUtilProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert apiCustomExitInterceptorsHolderProvider != null;
    this.apiCustomExitInterceptorsHolderProvider = apiCustomExitInterceptorsHolderProvider;
    assert apiHttpExitInterceptorsHolderProvider != null;
    this.apiHttpExitInterceptorsHolderProvider = apiHttpExitInterceptorsHolderProvider;
    assert apiHttpEntryNamingProvider != null;
    this.apiHttpEntryNamingProvider = apiHttpEntryNamingProvider;
    assert openTracingNotificationHandlerProvider != null;
    this.openTracingNotificationHandlerProvider = openTracingNotificationHandlerProvider;
    assert serviceEndpointDelegateProvider != null;
    this.serviceEndpointDelegateProvider = serviceEndpointDelegateProvider;
  }

  @Override
  public ApiTransactionDelegate get() {
    // Constructs a fresh ApiTransactionDelegate on every call and passes the arguments by
    // position, so any reordering of the ApiTransactionDelegate constructor parameters needs the
    // same reordering here. The nine eager providers are invoked now, in argument order, so a
    // failure in any of them aborts construction. The four Lazy wrappers defer their providers, so
    // a failure there only appears when the delegate first reads that dependency. Each call makes
    // new Lazy wrappers, so two delegates built here never share a cached lazy value.
    return new ApiTransactionDelegate(
        configManagerProvider.get(), 
        agentApiConfigurationProvider.get(), 
        schedulerManagerProvider.get(), 
        threadLocalManagerProvider.get(), 
        idManagerProvider.get(), 
        disablingHeaderReaderProvider.get(), 
        asyncTransactionUtilProvider.get(), 
        asyncPayloadContextMapProvider.get(), 
        DoubleCheck.lazy(apiCustomExitInterceptorsHolderProvider), 
        DoubleCheck.lazy(apiHttpExitInterceptorsHolderProvider), 
        DoubleCheck.lazy(apiHttpEntryNamingProvider), 
        DoubleCheck.lazy(openTracingNotificationHandlerProvider), 
        serviceEndpointDelegateProvider.get());
  }

  /**
   * Static entry point for building the factory; it forwards all thirteen providers to the
   * constructor in unchanged order.
   */
  public static Factory<ApiTransactionDelegate> create(Provider<IConfigManager> configManagerProvider, Provider<AgentApiConfiguration> agentApiConfigurationProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<NewTransactionIdManager> idManagerProvider, Provider<DisablingHeaderReader> disablingHeaderReaderProvider, Provider<AsyncTransactionUtil> asyncTransactionUtilProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<ApiCustomExitInterceptorsHolder> apiCustomExitInterceptorsHolderProvider, Provider<ApiHttpExitInterceptorsHolder> apiHttpExitInterceptorsHolderProvider, Provider<ApiHttpEntryNaming> apiHttpEntryNamingProvider, Provider<OpenTracingNotificationHandler> openTracingNotificationHandlerProvider, Provider<ServiceEndpointDetector> serviceEndpointDelegateProvider) {
    return new ApiTransactionDelegate_Factory(configManagerProvider, agentApiConfigurationProvider, schedulerManagerProvider, threadLocalManagerProvider, idManagerProvider, disablingHeaderReaderProvider, asyncTransactionUtilProvider, asyncPayloadContextMapProvider, apiCustomExitInterceptorsHolderProvider, apiHttpExitInterceptorsHolderProvider, apiHttpEntryNamingProvider, openTracingNotificationHandlerProvider, serviceEndpointDelegateProvider);
  }
}
