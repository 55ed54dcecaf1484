/*
 * Tracks custom external calls that the application marks as asynchronous, reusing the parent's
 * begin and end tracking but replacing how the correlation header is built. For each propagation
 * it asks the registrar for an id tied to the SDK async exit registration info, builds a caller
 * chain carrying that id, and turns the chain, exit point type and exit point name into a header
 * that is written onto the marker. It does not act as response-time and error reporter and
 * propagates no trace context. After the parent fills a snapshot, it adds an async exit property
 * to it. The registration info, registrar and correlator are fixed at construction and shared by
 * every call on this singleton.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import dagger.CustomImpl;
import dagger.IncludeDependency;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton subclass whose overrides either switch off a parent behaviour or swap the synchronous
 * correlation path for the asynchronous one.
 */
@Singleton
@CustomImpl
public class CustomAsyncExternalCallExitInterceptor extends
    CustomExternalCallExitInterceptor {

  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.CustomAsyncExternalCallExitInterceptor");
  /**
   * Taken from the registry only in the constructor, so this same info object is handed to the
   * registrar on every propagation.
   */
  private final ADDRegistrationInfo asyncSdkExitRegInfo;
  private final AsyncExitADDRegistrar asyncExitADDRegistrar;
  /**
   * Correlator private to this interceptor, created here rather than injected, and passed to every
   * async header computation.
   */
  private final TransactionCorrelatorInstance txCorrelator;

  @Inject
  public CustomAsyncExternalCallExitInterceptor(@IncludeDependency ApiTransactionDelegate apiTransactionDelegate,
      @IncludeDependency CustomExternalCallDelegate externalCallDelegate,
      AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
      AsyncExitADDRegistrar exitADDRegistrar) {
    // The parent constructor builds the host resolver from these two delegates, so backend
    // identity and exit point type come from the same marker sources as in the synchronous
    // interceptor.
    super(apiTransactionDelegate, externalCallDelegate);
    this.asyncSdkExitRegInfo = asyncExitADDRegInfoRegistry.getSdkExitADDRegInfo();
    this.asyncExitADDRegistrar = exitADDRegistrar;
    this.txCorrelator = new TransactionCorrelatorInstance();
  }

  @Override
  public boolean isAsync() {
    // Always true, flagging every exit call handled by this interceptor as asynchronous.
    return true;
  }

  @Override
  protected boolean isResponseTimeAndErrorReporter() {
    // Returns false, so this interceptor is not the response-time and error reporter for its exit
    // calls.
    return false;
  }

  @Override
  protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {
    // The id is looked up on each propagation rather than kept in a field.
    Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(asyncSdkExitRegInfo);
    // The chain must exist before the header is built, because it is one of the header's inputs.
    List<ComponentLink> chain = getCallerChainWithAddId(context, addId);
    TransactionExitPointType exitPointType = getExitPointType();
    String exitPointTypeString = getExitPointName();

    // Passes this class's logger and correlator, and the final flag is false.
    String transactionHeader = getAsyncCorrelationHeader(context, chain, exitPointType, exitPointTypeString);
    // The cast comes before the null check: a null invoked object passes the cast, while an object
    // that is not a marker throws ClassCastException.
    CustomExternalCallMarker marker = (CustomExternalCallMarker)invokedObject;
    // With no marker, the header is computed but dropped.
    if (marker != null) {
      marker.setTransactionHeader(transactionHeader);
    }
  }

  /**
   * Left empty, so no trace context is propagated for async custom calls.
   */
  @Override
  protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
  }

  /**
   * Protected hook that subclasses can override to change the chain; it uses the inherited
   * txMonitor.
   */
  protected List<ComponentLink> getCallerChainWithAddId(ICurrentTransactionContext context, Long addId) {
    return AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);
  }

  protected String getAsyncCorrelationHeader(ICurrentTransactionContext context,
                                             List<ComponentLink> chain,
                                             TransactionExitPointType exitPointType,
                                             String exitPointTypeString) {
    return AsyncExitPointUtil.getAsyncCorrelationHeader(
        logger,
        txMonitor,
        context,
        txCorrelator,
        chain,
        exitPointType,
        exitPointTypeString,
        false);
  }

  /**
   * The parent fills the snapshot first, including the marker's display name as detail string, and
   * the async exit property is added on top of that result.
   */
  @Override
  protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName,
                                              Object[] paramValues, Throwable thrownException,
                                              Object returnValue, ICurrentTransactionContext context,
                                              ICurrentRequestContext requestContext,
                                              IRequestDataStore exitCallTracker,
                                              CurrentExitCall currentExitCall, boolean isDBCall,
                                              int timeTaken, IErrorObject errorObject, ADLevel logLevel) {
    SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue,
        context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);
    return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
  }
}
