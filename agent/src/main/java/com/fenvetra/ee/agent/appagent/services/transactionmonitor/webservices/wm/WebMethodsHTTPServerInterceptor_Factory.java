/*
 * Dagger factory that builds a new WebMethodsHTTPServerInterceptor each time get() is called. It
 * holds one provider per constructor argument: the transaction entry point arguments, the config
 * manager, the trace context configuration, both WebMethods reflectors and WebMethodsUtils. Each
 * get() asks every provider in constructor order and then runs the members injector on the new
 * object. Whether the providers return shared or fresh objects depends on how they are bound
 * elsewhere in the graph.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WebMethodsHTTPServerInterceptor_Factory
    implements Factory<WebMethodsHTTPServerInterceptor> {
  /**
   * Runs field and method injection on each instance after the constructor has run.
   */
  private final MembersInjector<WebMethodsHTTPServerInterceptor>
      webMethodsHTTPServerInterceptorMembersInjector;

  /**
   * Supplies the ATEPConstructorArgs, from which the interceptor also takes its transaction
   * monitor.
   */
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;
  private final Provider<WebMethodsHttpRequestReflector> requestReflectorProvider;
  private final Provider<WebMethodsHttpResponseReflector> responseReflectorProvider;
  private final Provider<WebMethodsUtils> reflectorUtilsProvider;

  public WebMethodsHTTPServerInterceptor_Factory(
      MembersInjector<WebMethodsHTTPServerInterceptor> webMethodsHTTPServerInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider,
      Provider<WebMethodsHttpRequestReflector> requestReflectorProvider,
      Provider<WebMethodsHttpResponseReflector> responseReflectorProvider,
      Provider<WebMethodsUtils> reflectorUtilsProvider) {
    // These asserts only check for null when the JVM has assertions enabled; otherwise a null
    // provider is stored and fails later at get().
    assert webMethodsHTTPServerInterceptorMembersInjector != null;
    this.webMethodsHTTPServerInterceptorMembersInjector =
        webMethodsHTTPServerInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
    assert requestReflectorProvider != null;
    this.requestReflectorProvider = requestReflectorProvider;
    assert responseReflectorProvider != null;
    this.responseReflectorProvider = responseReflectorProvider;
    assert reflectorUtilsProvider != null;
    this.reflectorUtilsProvider = reflectorUtilsProvider;
  }

  @Override
  public WebMethodsHTTPServerInterceptor get() {
    // Provider calls follow the constructor's parameter order, so adding or reordering constructor
    // parameters means changing this call, the fields and create together.
    return MembersInjectors.injectMembers(
        webMethodsHTTPServerInterceptorMembersInjector,
        new WebMethodsHTTPServerInterceptor(
            argsProvider.get(),
            configManagerProvider.get(),
            traceContextConfigurationProvider.get(),
            requestReflectorProvider.get(),
            responseReflectorProvider.get(),
            reflectorUtilsProvider.get()));
  }

  /**
   * Static entry point that passes every argument unchanged into a new factory.
   */
  public static Factory<WebMethodsHTTPServerInterceptor> create(
      MembersInjector<WebMethodsHTTPServerInterceptor> webMethodsHTTPServerInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider,
      Provider<WebMethodsHttpRequestReflector> requestReflectorProvider,
      Provider<WebMethodsHttpResponseReflector> responseReflectorProvider,
      Provider<WebMethodsUtils> reflectorUtilsProvider) {
    return new WebMethodsHTTPServerInterceptor_Factory(
        webMethodsHTTPServerInterceptorMembersInjector,
        argsProvider,
        configManagerProvider,
        traceContextConfigurationProvider,
        requestReflectorProvider,
        responseReflectorProvider,
        reflectorUtilsProvider);
  }
}
