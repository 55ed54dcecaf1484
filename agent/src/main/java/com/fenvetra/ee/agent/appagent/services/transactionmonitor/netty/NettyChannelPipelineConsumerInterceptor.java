/*
 * Consumer-side in-process activity interceptor that stands aside whenever the Vert.x HTTP
 * configuration is enabled. Both tracking hooks check VertxHttpConfiguration.isEnabled() on every
 * call. When the check is false they forward their arguments unchanged to
 * ActivityInProcessConsumerInterceptor, which receives the lazily supplied
 * TransactionMonitoringService and the async correlation repository at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyChannelPipelineConsumerInterceptor extends ActivityInProcessConsumerInterceptor{

  /**
   * Ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, reported by
   * getInterceptorId.
   */
  private final static int ID = FastInterceptorClassRegistry.Id.NettyChannelPipelineConsumerInterceptor.ordinal();

  private final VertxHttpConfiguration vertxHttpConfiguration;
  @Inject
  public NettyChannelPipelineConsumerInterceptor(
      Lazy<TransactionMonitoringService> transactionMonitoringServiceLazy,
      VertxHttpConfiguration vertxHttpConfiguration,
      AsyncCorrelationADDRepository asyncCorrelationADDRepository) {
    super(transactionMonitoringServiceLazy, asyncCorrelationADDRepository);
    this.vertxHttpConfiguration = vertxHttpConfiguration;
  }

  @Override
  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
      int transformationId) {
    // When the setting is on, returns null as the begin state without calling the superclass.
    if (vertxHttpConfiguration.isEnabled()) {
      return null;
    }
    return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
  }

  @Override
  public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues,
      Throwable thrownException, Object returnValue, int transformationId) {
    // Mirrors the check in onMethodBeginTracked, so while the setting is on neither hook reaches
    // the superclass.
    if (vertxHttpConfiguration.isEnabled()) {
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
