/*
 * Works at the end of an outgoing Spring RMI call and writes correlation and trace headers into
 * the invocation object that the intercepted method returned. It creates no exit call, reports no
 * metrics and resolves no backend. Its only job is correlation, so it turns correlation off at
 * method begin and on at method end. At the end, propagateTransactionContext asks the injected
 * TxCorrelator for a header and stores it as "singularityheader", while propagateTraceContext
 * stores "traceparent" and then "tracestate". Every header is written by addHeaderAttribute. It
 * puts the value into the invocation's existing "attributes" map, or calls addAttribute
 * reflectively when that map is still null. A ReflectionException is logged and swallowed, so a
 * failed write never fails the application call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.spring;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.io.Serializable;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringRMIClientCorrelationInterceptor extends AFastTransactionExitPointInterceptor {

  private static final int ID = FastInterceptorClassRegistry.Id.SpringRMIClientCorrelationInterceptor.ordinal();

  private static final String NAME = "com.fenvetra.SpringRMIClientCorrelationInterceptor";

  private static final String DESCRIPTION = "exit.rmi.SpringRMIClientCorrelation";

  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.SpringRMIClientCorrelationInterceptor");

  /**
   * These are the parameter types used to find addAttribute(String, Serializable) on the
   * invocation object.
   */
  private static final Class[] STRING_AND_SERIALIZABLE = new Class[]{String.class, Serializable.class};

  /**
   * This is set once through injection and used at method end to build the transaction correlation
   * header.
   */
  private final TxCorrelator txCorrelator;

  @Inject
  public SpringRMIClientCorrelationInterceptor(TxCorrelator txCorrelator) {
    this.txCorrelator = txCorrelator;
  }

  /**
   * This must return true, because both propagation methods read the invocation from returnValue.
   */
  public boolean shouldPassReturnValueToOnMethodEnd() {
    return true;
  }

  public int getInterceptorId() {
    return ID;
  }

  public String getName() {
    return NAME;
  }

  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                  AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
    // No exit call is created, because this interceptor only adds headers.
    return null;
  }

  protected boolean isMetricsReporter() {
    return false;
  }

  @Override
  protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
    return false;
  }

  @Override
  protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
    // No backend is resolved for this interceptor.
    return null;
  }

  /**
   * There is nothing to do before the method starts.
   * Therefore we return false.
   */
  @Override
  protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
    return false;
  }

  /**
   * We want onMethodEnd during which we have to add the correlation header
   * to the Spring RMI invocation object.
   */
  protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
    return true;
  }

  protected void propagateTransactionContext(Object invokedObject, String className, String methodName,
                                             Object[] paramArray, Throwable thrownException, Object returnValue, ICurrentTransactionContext txContext, int transformationId) {
    try {
      // The header is built from the current transaction context. The interceptor passes false as
      // the second argument.
      String transactionHeader = txCorrelator.getCorrelationHeader(txContext, false);
      // The target is the return value of the intercepted method. If it is null,
      // addHeaderAttribute only logs a debug message.
      addCorrelationHeaderAttribute(returnValue, transactionHeader);
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.warn("Error setting correlation header to outgoing Spring RMI call", e);
      }
    }
  }


  protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {
    // No backend details to be added for Spring RMI
  }

  protected TransactionExitPointType getExitPointType() {
    // Calls are classified under the RMI exit-point type.
    return TransactionExitPointType.RMI;
  }

  protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
    Object invocation = returnValue;
    // If the intercepted method returned nothing, there is nothing to attach headers to.
    if (invocation == null) {
      return;
    }

    try {
      String traceparentHeader = traceContext.getTraceparent();
      // Without a traceparent neither header is written. tracestate is written only after
      // traceparent has been added, so a context with a traceparent and a null tracestate adds
      // just the "traceparent" attribute.
      if (traceparentHeader == null) {
        return;
      }
      addTraceparentHeaderAttribute(invocation, traceparentHeader);

      String tracestateHeader = traceContext.getTracestate();
      if (tracestateHeader == null) {
        return;
      }
      addTracestateHeaderAttribute(invocation, tracestateHeader);
    } catch (ReflectionException e) {
      if (!e.isCached()) {
        logger.warn("Error setting trace context headers to outgoing Spring RMI call", e);
      }
    }
  }

  private void addCorrelationHeaderAttribute(Object invocation, String transactionHeader) throws ReflectionException {
    addHeaderAttribute(invocation, "singularityheader", transactionHeader);
  }

  private void addTraceparentHeaderAttribute(Object invocation, String traceparentHeader) throws ReflectionException {
    addHeaderAttribute(invocation, "traceparent", traceparentHeader);
  }

  private void addTracestateHeaderAttribute(Object invocation, String tracestateHeader) throws ReflectionException {
    addHeaderAttribute(invocation, "tracestate", tracestateHeader);
  }

  /**
   * The invocation and the header value are passed in by the callers, and headerName becomes the
   * attribute key.
   */
  private void addHeaderAttribute(Object invocation, String headerName, String header) throws ReflectionException {
    if (invocation == null) {
      // The debug message includes the header value, not the header name.
      logger.debugParams("Failed to add header [{}] on Spring RMI call because invocation object was null", new Object[]{header});
      return;
    }
    // The private "attributes" field is read reflectively and cast to Map.
    Map attributesMap = (Map) ReflectionUtility.getField(invocation, "attributes", true);
    if (attributesMap == null) {
      // no attributes map yet, let the invocation add the attribute itself
      ReflectionUtility.invokeMethod(invocation, "addAttribute", STRING_AND_SERIALIZABLE, new Object[]{headerName, header});
      logger.debugParams("Header {} added to outgoing Spring RMI call using addAttribute() technique", new Object[]{header});
    } else {
      // reuse an existing attributes map
      attributesMap.put(headerName, header);
      // put replaces any existing value with the same name, so writing a header again overwrites
      // it.
      logger.debugParams("Header {} added to outgoing Spring RMI call using map.put() technique", new Object[]{header});
    }
  }
}
