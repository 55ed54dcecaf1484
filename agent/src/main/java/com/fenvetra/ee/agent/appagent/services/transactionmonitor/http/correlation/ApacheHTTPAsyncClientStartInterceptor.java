/*
 * Start-side interceptor for asynchronous Apache HTTP client calls. It supplies its identity, the
 * HTTP exit type, and a payload taken from the first argument of the intercepted method; the rest
 * of the behaviour comes from AAsyncExitPointStartInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApacheHTTPAsyncClientStartInterceptor extends AAsyncExitPointStartInterceptor {
  private static final String NAME = "com.fenvetra.ApacheHTTPAsyncClientStartInterceptor";
  private static final String DESCRIPTION = "exit.ApacheHTTPAsyncClientStartInterceptor";

  /**
   * Ordinal of the matching FastInterceptorClassRegistry.Id entry; reordering that enum changes
   * this value.
   */
  private static final int ID = FastInterceptorClassRegistry.Id.ApacheHTTPAsyncClientStartInterceptor
          .ordinal();

  @Inject
  public ApacheHTTPAsyncClientStartInterceptor(ATEPConstructorArgs args) {
    super(args);
  }

  public String getName() {
    return NAME;
  }

  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public int getInterceptorId() {
    return ID;
  }

  @Override
  protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
    // A null or empty argument array logs a warning and yields null instead of throwing. Otherwise
    // the first argument is the payload, whatever its type, and returnValue and invokedObject are
    // ignored.
    if (paramValues == null || paramValues.length == 0) {
      logger.warn("Error in retrieving the parameter values.");
      return null;
    }
    return paramValues[0];
  }

  /**
   * Returns true unconditionally; getPayload reads only paramValues and yields null when they are
   * absent.
   */
  public boolean shouldPassParamsToOnMethodBegin() {
    return true;
  }

  @Override
  protected TransactionExitPointType getExitPointType() {
    return TransactionExitPointType.HTTP;
  }
}
