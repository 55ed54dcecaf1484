/*
 * Builds MuleV41HttpErrorCodeInterceptor instances for Dagger from three providers and a members
 * injector. Every get() call takes values from the ATEPConstructorArgs, MuleV41URIExtractor and
 * HTTPErrorCodeReporter providers in that order and passes them straight to the interceptor
 * constructor. It then runs member injection on the result before returning it. Whether those
 * providers hand back shared or new objects is up to them, not this factory. The static create
 * method only forwards its arguments to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MuleV41HttpErrorCodeInterceptor_Factory implements
    Factory<MuleV41HttpErrorCodeInterceptor> {
  private final MembersInjector<MuleV41HttpErrorCodeInterceptor>
      muleV41HttpErrorCodeInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<MuleV41URIExtractor> uriExtractorProvider;
  private final Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider;

  public MuleV41HttpErrorCodeInterceptor_Factory(
      MembersInjector<MuleV41HttpErrorCodeInterceptor>
          muleV41HttpErrorCodeInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<MuleV41URIExtractor> uriExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {
    // Each assert guards one constructor argument but only runs with assertions enabled, so a null
    // provider otherwise goes unnoticed until get() calls it.
    assert muleV41HttpErrorCodeInterceptorMembersInjector != null;
    this.muleV41HttpErrorCodeInterceptorMembersInjector =
        muleV41HttpErrorCodeInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert uriExtractorProvider != null;
    this.uriExtractorProvider = uriExtractorProvider;
    assert httpErrorCodeReporterProvider != null;
    this.httpErrorCodeReporterProvider = httpErrorCodeReporterProvider;
  }

  @Override
  public MuleV41HttpErrorCodeInterceptor get() {
    return MembersInjectors.injectMembers(
        muleV41HttpErrorCodeInterceptorMembersInjector,
        new MuleV41HttpErrorCodeInterceptor(
            argsProvider.get(),
            uriExtractorProvider.get(),
            httpErrorCodeReporterProvider.get()));
  }

  public static Factory<MuleV41HttpErrorCodeInterceptor> create(
      MembersInjector<MuleV41HttpErrorCodeInterceptor>
          muleV41HttpErrorCodeInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<MuleV41URIExtractor> uriExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {
    return new MuleV41HttpErrorCodeInterceptor_Factory(
        muleV41HttpErrorCodeInterceptorMembersInjector,
        argsProvider,
        uriExtractorProvider,
        httpErrorCodeReporterProvider);
  }
}
