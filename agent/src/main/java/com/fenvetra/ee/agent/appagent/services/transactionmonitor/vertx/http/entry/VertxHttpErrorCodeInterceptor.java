/*
 * Plugs Vert.x into AHttpErrorCodeInterceptor by giving the base class a VertxHttpURIExtractor and
 * an HTTPErrorCodeReporter. This subclass supplies its identity strings, a registry ID and the
 * error code taken from the intercepted method's first argument.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxHttpErrorCodeInterceptor extends AHttpErrorCodeInterceptor {

  private static final String INTERCEPTOR = "VertxHttpErrorCodeInterceptor";
  private static final String NAME = "com.fenvetra." + INTERCEPTOR;
  private static final String DESCRIPTION = "error.vertx.http." + INTERCEPTOR;
  private static final int ID =
      FastInterceptorClassRegistry.Id.VertxHttpErrorCodeInterceptor.ordinal();

  @Inject
  public VertxHttpErrorCodeInterceptor(
      VertxHttpURIExtractor vertxHttpURIExtractor, HTTPErrorCodeReporter httpErrorCodeReporter) {
    super(vertxHttpURIExtractor, httpErrorCodeReporter);
  }

  @Override
  public int getInterceptorId() {
    return ID;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  protected int getErrorCode(Object invokedObject, Object[] paramValues) {
    // The first argument is cast to Integer and unboxed, so a null argument throws
    // NullPointerException and a non-Integer throws ClassCastException.
    return (Integer) paramValues[0];
  }
}
