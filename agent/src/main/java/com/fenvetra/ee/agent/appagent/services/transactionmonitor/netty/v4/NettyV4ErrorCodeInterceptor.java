/*
 * Reports HTTP error status codes for intercepted Netty 4 handler calls and clears per-channel
 * correlation data when a call ends. onMethodBeginTracked first checks the Netty configuration
 * flag and the rule context's validator config, and passes the call to the superclass only if both
 * allow it. getErrorCode reads the status code reflectively from the first argument. getRequest
 * turns the intercepted context object into its channel, and onMethodEndTracked uses that channel
 * as the key for removing cross-thread correlation info before delegating. onMethodEndTracked does
 * nothing when its state argument is null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.AHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyRuleContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity.ValidatorConfig;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NettyV4ErrorCodeInterceptor extends AHttpErrorCodeInterceptor {
  private static final String INTERCEPTOR =
      "NettyV4ErrorCodeInterceptor";
  private static final String NAME =
      "com.fenvetra." + INTERCEPTOR;
  private static final String DESC = "error.netty.v4.http." + INTERCEPTOR;
  /**
   * Uses the ordinal of the registry enum constant, so adding or reordering constants before it
   * changes this interceptor's id.
   */
  private static final int ID =
      FastInterceptorClassRegistry.Id.NettyV4ErrorCodeInterceptor.ordinal();
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.netty.v4."
      + INTERCEPTOR);
  private final TransactionMonitor transactionMonitor;
  private final NettyConfiguration nettyConfiguration;
  private final NettyV4Utils nettyV4Utils;
  private final NettyV4Version nettyV4Version;

  @Inject
  public NettyV4ErrorCodeInterceptor(ATEPConstructorArgs args,
                                     NettyV4URIExtractor uriExtractor,
                                     HTTPErrorCodeReporter httpErrorCodeReporter,
                                     NettyConfiguration nettyConfiguration,
                                     NettyV4Utils nettyV4Utils,
                                     NettyV4Version nettyV4Version) {
    super(uriExtractor, httpErrorCodeReporter);
    transactionMonitor = args.getTransactionMonitor();
    this.nettyConfiguration = nettyConfiguration;
    this.nettyV4Utils = nettyV4Utils;
    this.nettyV4Version = nettyV4Version;
  }

  /**
   * Overridden this method to perform an early check of the config before proceeding
   */
  public Object onMethodBeginTracked(Object invokedObject,
                                     String className,
                                     String methodName,
                                     Object[] paramValues,
                                     int transformationId) {
    // Returning null here keeps no state for the call, so the end hook returns at once as well.
    if (!nettyConfiguration.isEnabled()) {
      logger.debug("Returning as Netty configuration is disabled.");
      return null;
    }
    // Looked up from the instrumentation engine by transformationId; the validator config it
    // carries decides whether this call should be tracked.
    NettyRuleContext context = CustomActivityUtil
        .<NettyRuleContext>getRuleContext(transactionMonitor.getBciEngine(),
                                          transformationId,
                                          NettyRuleContext.class);
    ValidatorConfig validatorConfig = context
        .getValidatorConfig();
    // A call that fails the payload check also returns null, so neither the superclass nor the
    // end-of-call cleanup does any work for it.
    if (!nettyV4Utils.isValidPayload(validatorConfig,
                                     invokedObject,
                                     className,
                                     methodName,
                                     paramValues,
                                     null,
                                     null)) {
      logger.trace("Returning as interception point does not match validator config");
      return null;
    }
    return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
  }

  /**
   * The intercepted ChannelHandlerContext arrives as invokedObject, and paramValues is not used. A
   * null context yields null, which onMethodEndTracked treats as nothing to clear.
   */
  protected Object getRequest(Object invokedObject, Object[] paramValues) {
    if (invokedObject == null) {
      logger.debug("ChannelHandlerContext object is null.");
      return null;
    }
    return nettyV4Utils.getChannelFromCtx(logger, invokedObject);
  }

  @Override
  protected int getErrorCode(Object invokedObject, Object[] paramValues) {
    // Requires at least one argument: the response is the first parameter, and an empty array
    // would throw ArrayIndexOutOfBoundsException here.
    Object response = paramValues[0];
    // Marks an unknown code. Every failure path below leaves it in place: null response, null
    // status, or a reflection error.
    Integer code = -1;
    if (response != null) {
      Object status = getStatus(response);
      if (status != null) {
        try {
          // The field value is cast to Integer, and a null field value becomes -1 at the return
          // below.
          code = (Integer)ReflectionUtility.getField(status, "code");
        } catch (ReflectionException e) {
          // Exceptions flagged as cached are not logged; in both cases the code stays -1.
          if (!e.isCached()) {
            logger.error("Failed to get error code from response", e);
          }
        }
      }
    } else {
      logger.debug("Failed to get error code as response is null.");
    }
    return code != null ? code : -1;
  }

  private Object getStatus(Object response) {
    // Passes both the literal name status and the name supplied by NettyV4Version. A null result
    // means no status, and the error code stays -1.
    return nettyV4Utils.invokeMethod(response, "status", nettyV4Version.getStatusMethodName(), logger);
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
    // A null state means the begin hook kept nothing for this call, so the correlation cleanup and
    // the superclass are both skipped.
    if (object == null) {
      logger.trace("Returning as state is null.");
      return;
    }
    Object request = getRequest(invokedObject, paramValues);
    if (request != null) {
      // Keyed by the channel from getRequest. When no channel is found, only this cleanup is
      // skipped and the superclass still runs.
      transactionMonitor.removeObjectAcrossThreadsCorrelationInfo(request);
    } else {
      logger.debug("Unable to clear the stashed URI as channel is null.");
    }
    super.onMethodEndTracked(object, invokedObject, className, methodName, paramValues,
                             thrownException, returnValue, transformationId);
  }

  public int getInterceptorId() {
    return ID;
  }

  @Override
  public String getName() {
    return NAME;
  }

  public String getDescription() {
    return DESC;
  }
}
