/*
 * Tracks one custom external call per thread inside the current monitored transaction. A begin
 * method validates its input, builds a CustomExternalCallMarker, stores it in a thread-local and
 * hands it to the custom exit interceptor, whose returned state is kept on the marker; the
 * marker's transaction header is then returned to the caller. endExternalCall looks up that same
 * thread-local marker, passes it to the interceptor's end method and clears the slot. Calls must
 * pair begin then end on the same thread, and a second begin before end returns null. Once the
 * input checks pass, both sides return null or do nothing when the delegate is not initialized or
 * no transaction is current.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api.CustomExternalCallExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import dagger.CustomImpl;
import dagger.IncludeDependency;
import dagger.Lazy;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Begins and ends custom external calls made from the current transaction.
 */
@Singleton
@CustomImpl
public class CustomExternalCallDelegate extends ATransactionDelegate {

  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.CustomExternalCallDelegate");

  public static final String CUSTOM_EXIT_CLASS = "ExternalCall";
  public static final String CUSTOM_EXIT_METHOD = "invoke";
  /**
   * Default display name, "ExternalCall.invoke", used when the string overload of
   * beginExternalCall gets an empty display name.
   */
  public static final String CUSTOM_EXIT_NAME = CUSTOM_EXIT_CLASS + "." + CUSTOM_EXIT_METHOD;

  /**
   * Key under which the string overload stores its single identifying value, giving a one-entry
   * identifying map.
   */
  private static final String EXTERNAL_CALL_IDENTIFIER = "custom-external-call-id";

  /**
   * Through the Lazy, the holder is resolved on the first getExternalCallInterceptor() call, not
   * at construction.
   */
  private final Lazy<ApiCustomExitInterceptorsHolder> apiCustomExitInterceptorsHolder;

  /**
   * Marker of the external call in progress on the current thread
   */
  private ClearableThreadLocal<CustomExternalCallMarker> currentExternalCallMarker = new ClearableThreadLocal<CustomExternalCallMarker>();
  protected final TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();


  @Inject
  public CustomExternalCallDelegate(@IncludeDependency Lazy<ApiCustomExitInterceptorsHolder> apiCustomExitInterceptorsHolder) {
    this.apiCustomExitInterceptorsHolder = apiCustomExitInterceptorsHolder;
  }

  /**
   * Only asks LifeCycleManager for its injector and discards the result.
   */
  public void start() {
    LifeCycleManager.getInjector();
  }

  /**
   * @param invokedServiceIdentifyingName Unique identifier such as singleton object identity.toString or jmx string.
   *                                      Can't be empty, need not be back end name
   * @param invokedServiceDisplayName     Any display name for the txd ui
   * @param synchronous                   sync vs async call
   */
  public String beginExternalCall(String invokedServiceIdentifyingName, String invokedServiceDisplayName, boolean synchronous) {
    // An empty identifier is rejected with IllegalArgumentException, while an empty display name
    // falls back to CUSTOM_EXIT_NAME. For example, ("svc-1", "", true) becomes the map
    // {custom-external-call-id=svc-1} with the display name "ExternalCall.invoke".
    if (StringOperations.isEmpty(invokedServiceIdentifyingName)) {
      throw new IllegalArgumentException("Input invokedServiceIdentifyingName [" + invokedServiceIdentifyingName + "] can't be empty");
    }
    if (StringOperations.isEmpty(invokedServiceDisplayName)) {
      invokedServiceDisplayName = CUSTOM_EXIT_NAME;
    }
    Map<String, String> identifyingProps = new HashMap<String, String>(1);
    identifyingProps.put(EXTERNAL_CALL_IDENTIFIER, invokedServiceIdentifyingName);

    return beginExternalCallInternal(identifyingProps, invokedServiceDisplayName, synchronous);
  }

  /**
   * identifyingProps Map of ex: A unique key value pair: "jmxKey" -> "com.foo:MONITOR:Jdbc"
   */
  public String beginExternalCall(Map<String, String> identifyingProps, String invokedServiceDisplayName, boolean synchronous) {
    // Unlike the string overload, this one keeps an empty display name as given, and the marker
    // carries it unchanged.
    if (identifyingProps == null || identifyingProps.size() == 0) {
      throw new IllegalArgumentException("Input identifyingProps [" + identifyingProps + "] can't be empty");
    }
    return beginExternalCallInternal(identifyingProps, invokedServiceDisplayName, synchronous);
  }

  /**
   * Marks the beginning of a new external call from the transaction
   */
  private String beginExternalCallInternal(Map<String, String> identifyingProps, String invokedServiceDisplayName, boolean synchronous) {

    if (isNotInitialized()) {
      return null;
    }

    ICurrentTransactionContext currentContext = getCurrentContext();
    if (currentContext == null) {
      return null;
    }
    //verify the current external call is null or not
    CustomExternalCallMarker marker = currentExternalCallMarker.get();
    // A leftover marker means an earlier begin on this thread has not been ended; the new call is
    // refused and the existing marker stays in place.
    if (marker != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Current external call not null :" + marker + ". Please invoke end before calling begin.");
      }
      return null;
    }

    // No exit type is given here, so the marker picks CUSTOM or CUSTOM_ASYNC from the synchronous
    // flag. The marker is stored before the interceptor runs and the catch below does not remove
    // it, so after a failed begin the thread still needs endExternalCall before another begin
    // succeeds.
    CustomExternalCallMarker externalCallMarker = new CustomExternalCallMarker(identifyingProps, invokedServiceDisplayName, synchronous);
    currentExternalCallMarker.set(externalCallMarker);
    try {
      Object state = getExternalCallInterceptor().beginExternalCall(externalCallMarker);
      externalCallMarker.setTransactionState(state);
      // This class never sets the header itself; the value is whatever the marker holds after the
      // interceptor has seen it, and it may be null.
      String txHeader = externalCallMarker.getTransactionHeader();
      if (logger.isDebugEnabled()) {
        logger.debug("In beginExternalCall returning txHeader [" + txHeader + "]");
      }
      return txHeader;
    } catch (Throwable t) {
      logger.error("Error in beginExternalCallInternal for CTC [" + currentContext + "], exit Call [" + externalCallMarker + "]", t);
      return null;
    }
  }

  /**
   * Marks the end of the external call exit point marked with beginExternalCall
   */
  public void endExternalCall(boolean error, String errorDetail) {

    if (isNotInitialized()) {
      return;
    }

    ICurrentTransactionContext currentContext = TransactionMonitoringService.getTransactionMonitor()
        .getCurrentTransaction();
    if (currentContext == null) {
      return;
    }

    // The thread-local is cleared only past this point, so an end call that returns early, for
    // lack of initialization or of a current transaction, leaves the marker set.
    CustomExternalCallMarker externalCallMarker = currentExternalCallMarker.get();
    if (externalCallMarker == null) {
      logger.info("No external call found. Please invoke begin before calling end.");
      return;
    }

    try {
      getExternalCallInterceptor().endExternalCall(externalCallMarker, error, errorDetail);
    } catch (Throwable t) {
      logger.error("Error in beginExternalCallInternal for CTC [" + currentContext + "], exit Call [" + externalCallMarker + "]", t);
    } finally {
      // Runs even when the interceptor throws, so the thread is free for its next begin.
      currentExternalCallMarker.remove();
    }
  }

  public CustomExternalCallMarker getCurrentExternalCallMarker() {
    return currentExternalCallMarker.get();
  }

  private ICurrentTransactionContext getCurrentContext() {
    ICurrentTransactionContext currentContext = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
    if (currentContext == null) {
      logger.debug("Current Thread context is null");
    }
    return currentContext;
  }

  /**
   * Asks the holder for the interceptor on every call; the Lazy caches only the holder.
   */
  protected CustomExternalCallExitInterceptor getExternalCallInterceptor() {
    return apiCustomExitInterceptorsHolder.get().getExternalCallInterceptor();
  }
}
