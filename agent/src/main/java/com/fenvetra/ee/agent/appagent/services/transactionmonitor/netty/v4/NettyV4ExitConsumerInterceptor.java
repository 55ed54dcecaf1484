/*
 * Intercepts a Netty 4 consumer-side call and takes one of two paths. It either hands the call to
 * the generic in-process consumer logic or, when the current thread already has a running
 * transaction, only drops correlation info for the extracted payload. onMethodBeginTracked first
 * checks the Netty configuration flag and the validator config, then reads this thread's
 * IBTContext from the ThreadLocalManager to choose the path. Only the superclass path can yield a
 * non-null state, and onMethodEndTracked forwards to the superclass only when that state is
 * non-null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV4ExitConsumerInterceptor extends ActivityInProcessConsumerInterceptor {
  private static final String INTERCEPTOR =
    "NettyV4ExitConsumerIntercetor";
  private static final String NAME =
    "com.fenvetra." + INTERCEPTOR;
  private static final String DESC = "exit.netty.v4.http." + INTERCEPTOR;
  /**
   * Uses the enum constant's ordinal, so the id shifts if constants are added or reordered before
   * it.
   */
  private static final int ID =
    FastInterceptorClassRegistry.Id.NettyV4ExitConsumerInterceptor.ordinal();
  /**
   * Returned by getLoggerName and built from the same INTERCEPTOR string as NAME and DESC, so all
   * three carry its exact spelling.
   */
  private static final String LOGGER_NAME =
    "com.fenvetra.tm.netty.v4." + INTERCEPTOR;
  private final NettyConfiguration nettyConfiguration;
  private final ThreadLocalManager threadLocalManager;

  /**
   * TransactionMonitoringService arrives as a Lazy, so it is not resolved when the interceptor is
   * built, only on the first get inside onMethodBeginTracked.
   */
  @Inject
  public NettyV4ExitConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                        AsyncCorrelationADDRepository asyncCorrelationADDRepository,
                                        ThreadLocalManager threadLocalManager,
                                        NettyConfiguration nettyConfiguration) {
    super(transactionMonitoringService, asyncCorrelationADDRepository);
    this.nettyConfiguration = nettyConfiguration;
    this.threadLocalManager = threadLocalManager;
  }

  @Override
  public Object onMethodBeginTracked(Object invokedObject,
                                     String className,
                                     String methodName,
                                     Object[] paramValues,
                                     int transformationId) {
    if (!nettyConfiguration.isEnabled()) {
      logger.debug("Returning as Netty Configuration is disabled");
      return null;
    }

    CustomActivityContext activityContext = getCustomActivityContext(transformationId);
    if (!CustomActivityUtil.isValid(activityContext.getInstrumentationPointValidatorConfig(),
                                    invokedObject,
                                    className,
                                    methodName,
                                    paramValues,
                                    null,
                                    null)) {
      logger.trace("Returning as instrumentation point does not match validator config.");
      return null;
    }

    // The result may be null or may have no current transaction; both cases take the superclass
    // path below.
    IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
    // Fetched before the branch, so the first call that passes validation resolves the service
    // even when it then takes the superclass path.
    TransactionMonitor transactionMonitor =
      transactionMonitoringService
        .get()
        .getTransactionMonitorInstance();
    // With no active transaction on this thread, the superclass handles the call, and its return
    // value is the only non-null state this method can produce.
    if (btContext == null || btContext.getCurrentTransaction() == null) {
      return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }
    // A transaction is already running on this thread, so the payload is extracted only so that
    // its correlation entry can be removed; nothing new is started here.
    Object consumer = extractPayload(activityContext, invokedObject, className, methodName, paramValues, transformationId);
    // The entry is removed only when the activity context asks for payloads to be consumed on
    // lookup; otherwise it stays for later lookups. Either way null is returned, so
    // onMethodEndTracked does nothing.
    if (consumer!= null && activityContext.shouldConsumePayloadOnLookup()) {
      transactionMonitor.removeInstanceForCorrelationInfo(consumer);
    }
    return null;
  }

  @Override
  public void onMethodEndTracked(Object object,
                                 Object invokedObject,
                                 String className,
                                 String methodName,
                                 Object[] paramValues,
                                 Throwable thrownException,
                                 Object returnValue,
                                 int transformationId) {
    // A null state covers every early return in onMethodBeginTracked, as well as the path taken
    // when a transaction already exists.
    if (object == null) {
      logger.trace("Returning as state is null.");
      return;
    }
    super.onMethodEndTracked(object, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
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

  @Override
  public String getLoggerName() {
    return LOGGER_NAME;
  }
}
