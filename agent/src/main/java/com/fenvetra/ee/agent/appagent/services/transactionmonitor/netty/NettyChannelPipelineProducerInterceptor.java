/*
 * Producer-side in-process activity interceptor that does nothing while the Vert.x HTTP
 * configuration is enabled. Each tracking hook checks VertxHttpConfiguration.isEnabled() on every
 * call and otherwise forwards its arguments unchanged to ActivityInProcessProducerInterceptor.
 * Unlike the consumer counterpart, the superclass gets only the lazily supplied
 * TransactionMonitoringService.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyChannelPipelineProducerInterceptor extends ActivityInProcessProducerInterceptor {

  /**
   * Ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, returned by
   * getInterceptorId.
   */
  private final static int ID = FastInterceptorClassRegistry.Id.NettyChannelPipelineProducerInterceptor.ordinal();
  private final VertxHttpConfiguration vertxHttpConfiguration;

  @Inject
  public NettyChannelPipelineProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringServiceLazy,
      VertxHttpConfiguration vertxHttpConfiguration) {
    super(transactionMonitoringServiceLazy);
    this.vertxHttpConfiguration = vertxHttpConfiguration;
  }

  @Override
  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
      int transformationId) {
    if (vertxHttpConfiguration.isEnabled()) {
      // A null begin state is returned without involving the superclass while the setting is on.
      return null;
    }
    return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
  }

  @Override
  public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
      Throwable thrownException, Object returnValue, int transformationId) {
    if (vertxHttpConfiguration.isEnabled()) {
      // Uses the same check as the begin hook, so with the setting on neither hook reaches the
      // superclass.
      return;
    }
    super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue,
        transformationId);
  }

  @Override
  public int getInterceptorId() {
    return ID;
  }
}
