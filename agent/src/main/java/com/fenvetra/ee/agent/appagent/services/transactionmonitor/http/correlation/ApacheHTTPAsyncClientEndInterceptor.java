/*
 * Builds the exit call at the end of an asynchronous Apache HTTP client call. The request object
 * and the target host are read by reflection from the invoked object's local context and combined
 * into an HTTPHost. If txMonitor returns correlation info for that same request object, the exit
 * call is generated from that info. Otherwise the exit call is built from the host alone. The base
 * class receives the scrubber, the registrar and the registration info that is fetched once at
 * construction. Snapshot details expose only the scrubbed display URL.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApacheHTTPAsyncClientEndInterceptor extends AAsyncExitPointEndInterceptor {
  private static final String NAME = "com.fenvetra.ApacheHTTPAsyncClientEndInterceptor";
  /**
   * Getter-chain expression handed to ReflectionUtility to reach the request held in the invoked
   * object's local context; both getPayload and the correlation lookup depend on what it yields.
   */
  private static final String GET_REQUEST_GETTER_CHAIN = "localContext.getAttribute(http.request)";
  /**
   * Getter-chain expression for the target host in the same local context; if it yields null, no
   * exit call is created.
   */
  private static final String TARGET_HOST_GETTER_CHAIN = "localContext.getAttribute(http.target_host)";
  private static final String DESCRIPTION = "exit.ApacheHTTPAsyncClientEndInterceptor";

  /**
   * Ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, so reordering that
   * enum changes the value returned by getInterceptorId.
   */
  private static final int ID = FastInterceptorClassRegistry.Id.ApacheHTTPAsyncClientEndInterceptor.ordinal();

  /**
   * Fetched once in the constructor and returned for every transformation id, since
   * getADDRegistrationInfo ignores its argument.
   */
  private final ADDRegistrationInfo apacheADDRegInfo;

  @Inject
  public ApacheHTTPAsyncClientEndInterceptor(AFTEPConstructorArgs args,
      AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, AsyncExitADDRegistrar exitADDRegistrar,
      SensitiveDataScrubber sensitiveDataScrubber) {
    super(args, exitADDRegistrar, sensitiveDataScrubber);
    this.apacheADDRegInfo = asyncExitADDRegInfoRegistry.getApacheHTTPADDRegInfo();
  }

  @Override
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
                                                  AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject,
                                                  String className, String methodName, Object[] paramValues, int transformationId) {
    // returnValue is passed as null because this class's getPayload ignores it and reads the
    // request from the local context instead.
    Object payload = getPayload(invokedObject, paramValues, null, transformationId);
    HTTPHost httpHost = getHTTPHostInfo(payload, invokedObject);
    // A missing request or target host means no exit call: null is returned before any correlation
    // lookup is attempted.
    if (httpHost == null) {
      return null;
    }
    // The same request object read above is the lookup key, so correlation state kept for that
    // request object is matched to this end call.
    AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payload);
    if (correlationInfo != null) {
      return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, correlationInfo);
    } else {
      return new HTTPCurrentExitCall(this, httpHost);
    }
  }

  @Override
  protected IFastBackendResolver getBackendResolver(Object invokedObject, String className,
                                                    String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                                                    IRequestDataStore context, CurrentExitCall exitCall) {
    // Every argument is ignored; all calls share the single instance returned by
    // HTTPBackendResolver.getInstance().
    return HTTPBackendResolver.getInstance();
  }

  /**
   * Returns null when the request is null, when the target host can't be read, or when
   * ApacheAsyncHTTPHostUtil throws ReflectionException; that exception is logged only at debug
   * level and is not rethrown.
   */
  private HTTPHost getHTTPHostInfo(Object request, Object invokedObject) {
    if (request == null) {
      return null;
    }
    Object targetHost = ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, TARGET_HOST_GETTER_CHAIN);
    if (targetHost == null) {
      return null;
    }
    try {
      return ApacheAsyncHTTPHostUtil.generateApacheHttpHost(targetHost, request);
    } catch (ReflectionException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Error in retrieving host-port info");
      }
    }
    return null;
  }

  @Override
  protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
    return apacheADDRegInfo;
  }

  @Override
  protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue,
                              int transformationId) {
    return ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, GET_REQUEST_GETTER_CHAIN);
  }

  @Override
  protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
    final HTTPCurrentExitCall exitCall = (HTTPCurrentExitCall) currentExitCall;
    // Only the scrubbed display URL goes into the snapshot; the cast requires the exit call given
    // here to be an HTTPCurrentExitCall.
    return sensitiveDataScrubber.scrubURL(exitCall.getHttpHost().getDisplayURL());
  }

  @Override
  protected TransactionExitPointType getExitPointType() {
    return TransactionExitPointType.HTTP;
  }
}
