/*
 * Shared base for Axon exit points. Each call is wrapped in an AxonCurrentExitCall and reported as
 * a metrics-reporting custom exit named Axon. Host resolution and transaction correlation happen
 * when the method begins rather than when it ends. Subclasses add the version-specific context
 * propagation and a logger.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Base exit interceptor for Axon calls. Reports metrics as a custom "Axon" exit point
 * and correlates the transaction when the intercepted method begins.
 *
 */
abstract class AAxonExitInterceptor extends AFastTransactionExitPointInterceptor {

  /**
   * Create the Axon specific current exit call
   */
  @Override
  protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
      AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
      Object invokedObject, String className, String methodName,
      Object[] paramValues, int transformationId) {
    // Each intercepted call gets a fresh AxonCurrentExitCall holding the invoked object, the
    // parameters and this interceptor.
    return new AxonCurrentExitCall(invokedObject, paramValues, this);
  }

  @Override
  protected boolean isMetricsReporter() {
    return true;
  }

  @Override
  protected boolean isHostResolverOnMethodBegin(
      CurrentExitCall currentExitCall) {
    return true;
  }

  @Override
  protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
    return true;
  }

  @Override
  protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
    return false;
  }

  @Override
  protected TransactionExitPointType getExitPointType() {
    return TransactionExitPointType.CUSTOM;
  }

  @Override
  protected String getExitPointName() {
    // This name is also the key under which Axon24xExitInterceptor looks up its generic exit point
    // delegate, so the two must stay equal.
    return "Axon";
  }

  @Override
  protected void addBackendCallDetailsForSnapshot(
      CurrentExitCall currentExitCall, Object invokedObject, String className,
      String methodName, Object[] paramValues, Throwable thrownException,
      Object returnValue, SnapshotExitCall exitCallDetail) {
    // Only an AxonCurrentExitCall contributes a detail string to the snapshot; any other call type
    // leaves exitCallDetail untouched.
    if (currentExitCall instanceof AxonCurrentExitCall) {
      exitCallDetail
          .setDetailString(currentExitCall.getDetailString());
    }
  }
  
    /**
     * Subclasses expose their own static logger through this hook.
     */
    protected abstract IADLogger getLogger();

}
