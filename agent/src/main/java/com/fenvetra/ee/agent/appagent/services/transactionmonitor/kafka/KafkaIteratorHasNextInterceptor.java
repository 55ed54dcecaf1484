/*
 * A singleton interceptor whose only action is at method begin. When the current thread's custom
 * consumer marker flag is true, it calls stopBTAndSendExitMetrics with the call's details. The two
 * propagation hooks and onMethodEndTracked have empty bodies, so this class propagates no
 * transaction or trace context. Its constructor receives injected collaborators and passes them
 * unchanged to AKafkaEntryExitInterceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizSocketEntryRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class KafkaIteratorHasNextInterceptor extends AKafkaEntryExitInterceptor {

  private static final IADLogger logger = ADLoggerFactory
      .getLogger("com.fenvetra.tm.apache.kafka" + KafkaIteratorHasNextInterceptor.class.getSimpleName());

  private static final String NAME = "com.fenvetra.KafkaIteratorHasNextInterceptor";
  private static final String DESC = "entry.kafka.KafkaIteratorHasNextInterceptor";
  /**
   * The ordinal of this constant in FastInterceptorClassRegistry.Id, so reordering that enum
   * changes the ID.
   */
  private static final int ID = FastInterceptorClassRegistry.Id.KafkaIteratorHasNextInterceptor.ordinal();



  @Inject
  public KafkaIteratorHasNextInterceptor(AFTEPConstructorArgs args,
      TransactionMonitoringService tms, IConfigManager configManager,
      NetvizSocketEntryRegistry netvizSocketEntryRegistry) {
    super(args, tms, configManager, netvizSocketEntryRegistry);
  }


  @Override
  protected void propagateTransactionContext(Object invokedObject, String className,
      String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
      ICurrentTransactionContext currentTxContext, int namingActivityId) {

  }

  @Override
  protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext currentTraceContext) {

  }

  @Override
  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
      Object[] paramValues, int currentTransformationId) {
    // An unset flag reads as false, so nothing happens unless earlier code on this thread stored
    // true.
    if(!KafkaIntrospector.getCustomConsumerMarkerEnabled()) {
      return null;
    }
    stopBTAndSendExitMetrics(invokedObject, className, methodName, paramValues, currentTransformationId);
    // A null state is returned because onMethodEndTracked does not read it.
    return null;
  }

  @Override
  public void onMethodEndTracked(Object state, Object invokedObject, String className,
      String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
      int currentTransformationId) {

  }

  @Override
  public boolean shouldCallOnMethodEnd() {
    // The end callback is requested, but onMethodEndTracked has an empty body.
    return true;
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
    return DESC;
  }

  protected IADLogger getLogger() {
    return logger;
  }
}
