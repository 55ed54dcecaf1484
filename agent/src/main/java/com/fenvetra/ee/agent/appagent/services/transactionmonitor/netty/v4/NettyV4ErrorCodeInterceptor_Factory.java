/*
 * Builds NettyV4ErrorCodeInterceptor instances for Dagger from one provider per constructor
 * argument plus a members injector. The constructor and the static create method only store these
 * providers. Each call to get pulls a value from every provider, constructs a new interceptor, and
 * runs the members injector on it before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyV4ErrorCodeInterceptor_Factory implements Factory<NettyV4ErrorCodeInterceptor> {
  /**
   * Applied in get after the constructor has run, so anything it injects is not yet set during
   * construction.
   */
  private final MembersInjector<NettyV4ErrorCodeInterceptor> nettyV4ErrorCodeInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<NettyV4URIExtractor> uriExtractorProvider;
  private final Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider;
  private final Provider<NettyConfiguration> nettyConfigurationProvider;
  private final Provider<NettyV4Utils> nettyV4UtilsProvider;
  private final Provider<NettyV4Version> nettyV4VersionProvider;

  public NettyV4ErrorCodeInterceptor_Factory(
      MembersInjector<NettyV4ErrorCodeInterceptor> nettyV4ErrorCodeInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<NettyV4URIExtractor> uriExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<NettyV4Version> nettyV4VersionProvider) {
    // These assert statements run only when the JVM has assertions enabled. Without them a null
    // provider is stored and fails with a NullPointerException on the first get.
    assert nettyV4ErrorCodeInterceptorMembersInjector != null;
    this.nettyV4ErrorCodeInterceptorMembersInjector = nettyV4ErrorCodeInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert uriExtractorProvider != null;
    this.uriExtractorProvider = uriExtractorProvider;
    assert httpErrorCodeReporterProvider != null;
    this.httpErrorCodeReporterProvider = httpErrorCodeReporterProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
    assert nettyV4VersionProvider != null;
    this.nettyV4VersionProvider = nettyV4VersionProvider;
  }

  @Override
  public NettyV4ErrorCodeInterceptor get() {
    // Providers are read in the constructor's parameter order. This method keeps no instance, so
    // each call returns a distinct interceptor.
    return MembersInjectors.injectMembers(
        nettyV4ErrorCodeInterceptorMembersInjector,
        new NettyV4ErrorCodeInterceptor(
            argsProvider.get(),
            uriExtractorProvider.get(),
            httpErrorCodeReporterProvider.get(),
            nettyConfigurationProvider.get(),
            nettyV4UtilsProvider.get(),
            nettyV4VersionProvider.get()));
  }

  /**
   * Returns the factory typed as Factory, taking the same arguments in the same order as the
   * constructor.
   */
  public static Factory<NettyV4ErrorCodeInterceptor> create(
      MembersInjector<NettyV4ErrorCodeInterceptor> nettyV4ErrorCodeInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<NettyV4URIExtractor> uriExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<NettyV4Version> nettyV4VersionProvider) {
    return new NettyV4ErrorCodeInterceptor_Factory(
        nettyV4ErrorCodeInterceptorMembersInjector,
        argsProvider,
        uriExtractorProvider,
        httpErrorCodeReporterProvider,
        nettyConfigurationProvider,
        nettyV4UtilsProvider,
        nettyV4VersionProvider);
  }
}
