/*
 * Runs when an intercepted server-side JBoss Remoting method is entered, and takes the transaction
 * correlation header out of the request's payload map, then stores it in the RMI correlation
 * holder. The request is read from the first call argument, and its payload map is reached by
 * calling getRequestPayload reflectively. Any exception during the lookup is logged along with the
 * call environment and then swallowed, so the intercepted method still runs. The end callback
 * throws IllegalStateException when it is called.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.jboss;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Map;

public class JBossRemotingServerCorrelationInterceptor extends
        AFastTrackedMethodInterceptor {

  private static final int ID = FastInterceptorClassRegistry.Id.JBossRemotingServerCorrelationInterceptor.ordinal();

  static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JBossRemotingServerCorrelationInterceptor");

  private static final String NAME = "com.fenvetra.JBossRemotingServerCorrelationInterceptor";

  private static final String DESCRIPTION = "entry.jboss.remoting.server.Correlation";

  public int getInterceptorId() {
    return ID;
  }

  /**
   * Returning true means onMethodBeginTracked receives paramValues, and it needs them because it
   * reads the request from the first argument.
   */
  public boolean shouldPassParamsToOnMethodBegin() {
    return true;
  }

/**
 Reads and removes the correlation header from the request payload map of the
 incoming JBoss Remoting request and stores it in the RMI correlation holder.
 */

  public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

    // This read happens outside the try block, so a null or empty argument array makes the method
    // throw to its caller instead of logging a warning.
    Object invocationRequest = paramValues[0];

    try {

      // The payload is cast to Map. If the getter returns another type, the ClassCastException
      // lands in the catch block below.
      Map requestPayload = (Map) ReflectionUtility.invokeSimpleGetter(invocationRequest, "getRequestPayload");

      if (requestPayload != null) {

        // The header is removed rather than only read, so it is gone from the payload map by the
        // time the intercepted method goes on. A value that is not a String ends up in the catch
        // block.
        String header = (String) requestPayload.remove("singularityheader");

        // If no header is present, this call leaves the holder untouched.
        if (header != null) {

          RMICorelationHolder.getRMICorelationHolder().setHeader(header);

          if (logger.isDebugEnabled()) {
            logger.debug("JBoss RMI server corelation header set to :" + header);
          }

        }
      } else {
        if (logger.isTraceEnabled()) {
          logger.trace("No corelation header found in JBoss remote server, request payload map is null");
        }

      }

    } catch (Exception e) {
      logger.warn("Error in adding header to jboss remoting request, env : " +
        MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues), e);
    }

    // The returned state is null because no end-of-call work is done for this interceptor.
    return null;

  }

  @Override
  public String getName() {
    return NAME;
  }

  public String getDescription() {
    return DESCRIPTION;
  }

  public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
    // Any call to the end callback fails with IllegalStateException.
    throw new IllegalStateException("Should not be invoked ");
  }
}
