/*
 * Instruments outgoing Axon 2.4.x distributed command sends. When the Axon exit switch is on, the
 * base exit interceptor handles the call using the backend resolver of the generic exit point
 * named Axon. The propagation hooks write the correlation header into the command message at
 * parameter index 1. They also write the traceparent and tracestate headers there when available,
 * going through the 2.4.x helpers in AxonReflectorUtils.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Exit interceptor for Axon 2.4.x distributed command sends. Injects the correlation
 * and trace context headers into the outgoing command message (second parameter).
 *
 */

@Singleton
public class Axon24xExitInterceptor extends AAxonExitInterceptor {

  /**
   * Static logger shared by all instances; getLogger also returns it for the base class.
   */
  private static final IADLogger logger = ADLoggerFactory
      .getLogger("com.fenvetra.tm.axon.Axon24xExitInterceptor");

  private static final String DESC = "exit.axon.Axon24xExitInterceptor";
  /**
   * Ordinal of the AxonExitInterceptor24x registry entry.
   */
  private static final int ID = FastInterceptorClassRegistry.Id.AxonExitInterceptor24x
      .ordinal();

  /**
   * Created once per interceptor and used on every call to build the correlation header from the
   * current transaction context.
   */
  private final TransactionCorrelatorInstance txCorrelator;
  private final AxonConfiguration axonConfiguration;

  /**
   * Resolved when the instance is built, from the generic exit point delegates keyed by
   * getExitPointName(), which returns the constant Axon. The result is cast to
   * AGenericExitPointDelegate, and every call of getBackendResolver returns this same resolver.
   */
  private final AGenericExitTypeBackendResolver backendResolver = ((AGenericExitPointDelegate) TransactionMonitoringService
      .getGenericExitPointDelegates().get(getExitPointName()))
      .getBackendResolver();

  @Inject
  public Axon24xExitInterceptor(TransactionMonitoringService tms, AxonConfiguration axonConfiguration) {
    txCorrelator = new TransactionCorrelatorInstance();
    this.axonConfiguration = axonConfiguration;
  }

  @Override
  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
    // With exit detection off, the base begin logic is skipped entirely and null is returned.
    if (!axonConfiguration.isExitEnabled()) {
      return null;
    }
    return super.onMethodBeginTracked(invokedObject,className,methodName,paramValues,transformationId);
  }

  @Override
  protected IFastBackendResolver getBackendResolver(Object invokedObject,
      String className, String methodName, Object[] parameterValues,
      Throwable thrownException, Object value,
      IRequestDataStore controllerContext, CurrentExitCall currentExitCall) {
    return backendResolver;
  }

  @Override
  protected void propagateTransactionContext(Object invokedObject,
      String className, String methodName, Object[] parameterValues,
      Throwable thrownException, Object value,
      ICurrentTransactionContext btContext, int transformationId) {
    // Index 1 is the CommandMessage of CommandBusConnector.send(String, CommandMessage,
    // CommandCallback), the method Axon24xExitRules targets; fewer than two parameters only logs
    // at debug level.
    if (parameterValues != null && parameterValues.length >= 2) {
      AxonReflectorUtils.injectCorrelationHeader24x(parameterValues[1],
          txCorrelator.getCorrelationHeader(btContext), logger);
    } else {
      logger.debug(
          "Could not retrieve the parameter for propagating context in Axon Exit");
    }
  }

  @Override
  protected void propagateTraceContext(final Object invokedObject, final Object[] parameterValues,
                                       final Throwable thrownException, final Object value, final TraceContext traceContext) {
    if (parameterValues != null && parameterValues.length >= 2) {

      final String traceparentHeader = traceContext.getTraceparent();
      // Without a traceparent nothing is injected, not even tracestate.
      if (traceparentHeader == null) {
        return;
      }
      AxonReflectorUtils.injectTraceparentHeader24x(parameterValues[1], traceparentHeader, logger);

      final String tracestateHeader = traceContext.getTracestate();
      // Tracestate is optional: with only a traceparent, the message carries that header alone.
      if (tracestateHeader == null) {
        return;
      }
      AxonReflectorUtils.injectTracestateHeader24x(parameterValues[1], tracestateHeader, logger);
    } else {
      logger.debug("Could not retrieve the parameter for propagating trace context in Axon exit");
    }
  }

  @Override
  public int getInterceptorId() {
    return ID;
  }

  @Override
  public String getName() {
    return "com.fenvetra.Axon24xExitInterceptor";
  }

  @Override
  public String getDescription() {
    return DESC;
  }

  @Override
  protected IADLogger getLogger() {
    return logger;
  }

}
