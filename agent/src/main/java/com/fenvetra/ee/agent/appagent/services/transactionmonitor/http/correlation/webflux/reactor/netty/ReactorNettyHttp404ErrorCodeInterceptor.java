/*
 * An error-code interceptor that reports every intercepted call as HTTP 404. It reuses the base
 * class with the URI extractor and reporter it receives by injection. Its name, description and id
 * are fixed constants built from one string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ReactorNettyHttp404ErrorCodeInterceptor extends AHttpErrorCodeInterceptor {

  /**
   * This is the ordinal of this class's entry in the registry enum, so reordering that enum
   * changes what getInterceptorId returns.
   */
  private static final int ID = FastInterceptorClassRegistry.Id.ReactorNettyHttp404ErrorCodeInterceptor.ordinal();
  private static final String INTERCEPTOR = "ReactorNettyHttp404ErrorCodeInterceptor";
  private static final String NAME = "com.fenvetra.reactor.netty." + INTERCEPTOR;
  private static final String DESC = "diag.tx." + NAME;

  @Inject
  public ReactorNettyHttp404ErrorCodeInterceptor(ReactorNettyURIExtractor uriExtractor, HTTPErrorCodeReporter httpErrorCodeReporter) {
    super(uriExtractor, httpErrorCodeReporter);
  }

  @Override
  protected int getErrorCode(Object invokedObject, Object[] paramValues) {
    return 404;
  }

  public int getInterceptorId() {
    return ID;
  }

  @Override
  public String getName() {
    return NAME;
  }

  public String getDescription() {
    return DESC;
  }

}
