/*
 * Marks an incoming Spring RMI call as an entry point and reads its correlation header. On method
 * begin it calls getAttribute on the first argument, using the argument array that
 * CorrelationHeader supplies. It stores the result in the RMI correlation holder and then passes
 * control to the inherited Spring bean begin logic. isCorrelationHeaderFound later decides only by
 * whether the holder's header is non-null. Reflection errors are logged when not cached, and they
 * leave the header null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.spring;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.SpringBeanInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

public class SpringRMIEntryPointInterceptor extends SpringBeanInterceptor {

  private static final int ID = FastInterceptorClassRegistry.Id.SpringRMIEntryPointInterceptor.ordinal();
  /**
   * These are the parameter types used to find getAttribute(String) on the incoming invocation.
   */
  private static final Class[] A_STRING = new Class[]{String.class};
  private static final String NAME = "com.fenvetra.SpringRMIEntryPointInterceptor";
  private static final String DESC = "entry.spring.rmi.Identifier";

  public int getInterceptorId() {
    return ID;
  }

  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                     int transformationId) {
    // The header is stored before delegating, so the holder already has this call's value when the
    // inherited begin logic runs. A missing header stores null.
    RMICorelationHolder.getRMICorelationHolder().setHeader(extractTxnCorrelationHeader(paramValues));
    return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
  }

  public String getName() {
    return NAME;
  }

  public String getDescription() {
    return DESC;
  }

  protected boolean isCorrelationHeaderFound(Object invokedObject, String className, String methodName, Object[] paramArray) {
    // This ignores its arguments and checks only what onMethodBeginTracked placed in the holder.
    return (RMICorelationHolder.getRMICorelationHolder().getHeader() != null);
  }

  /**
   * This is left empty, so no display name is added to the snapshot.
   */
  protected void addDisplayNameForSnapshot(IBTContext btContext, String springEntryPointBean, IMatchPointPayload payload) {
  }

  public String getLoggerName() {
    return NAME;
  }

  private String extractTxnCorrelationHeader(Object[] params) {
    if (logger.isTraceEnabled()) {
      logger.trace("Looking for correlation header on Spring RMI call");
    }
    String transactionHeader = null;
    // A null or empty argument array skips the lookup and returns null.
    if (params != null && params.length > 0) {
      Object invocation = params[0];
      if (invocation != null) {
        try {
          // The result is cast to String. A non-String attribute causes a ClassCastException,
          // which is not caught here.
          transactionHeader = (String) ReflectionUtility.invokeMethod(invocation, "getAttribute", A_STRING,
                  CorrelationHeader.getCorrelationHeaderObjectArray());
          if (logger.isDebugEnabled()) {
            if (transactionHeader != null) {
              logger.debug("Correlation header read [" + transactionHeader + "] on incoming Spring RMI call");
            } else {
              logger.debug("No correlation header found on incoming Spring RMI call");
            }
          }
        } catch (ReflectionException e) {
          if (!e.isCached()) {
            logger.warn("Error reading correlation header on incoming Spring RMI call", e);
          }
        }
      }
    }
    // The method returns null when the argument is missing, when no attribute is set, or when
    // reflection fails.
    return transactionHeader;
  }
}
