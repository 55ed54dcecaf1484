/*
 * Fast-tracked interceptor that marks the current business transaction as the start of an async
 * flow after the instrumented method returns or throws. Begin does nothing, and
 * shouldCallOnMethodEnd returns true to request the end callback. When async2 ART is enabled, that
 * callback takes the subclass's payload and applies the same guards as the entry interceptor. A
 * current, registered, not-yet-async transaction gets an AsyncTransactionContext stashed in
 * AsyncPayloadContextMap under the derived servlet request, is flagged async, and is handed to
 * AsyncTransactionUtil. The OpenTelemetry SDK comes from the service injector when one exists.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.appdynamics.opentelemetry.NoopOtelSDK;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3ReflectionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

public abstract class AAsyncEntryMarkerInterceptor extends AFastTrackedMethodInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.AAsyncEntryMarkerInterceptor");
    private final IADLogger rateLimitLogger;
    private final AsyncConfiguration asyncConfiguration;
    private final AsyncPayloadContextMap asyncPayloadContextMap;
    private final ThreadLocalManager threadLocalManager;
    private final AsyncTransactionUtil transactionUtil;
    private OtelSdk otelSdk;

    public AAsyncEntryMarkerInterceptor(AsyncConfiguration asyncConfiguration,
                                        AsyncPayloadContextMap asyncPayloadContextMap,
                                        AsyncTransactionUtil transactionUtil, ThreadLocalManager threadLocalManager) {
        this.asyncConfiguration = asyncConfiguration;
        this.asyncPayloadContextMap = asyncPayloadContextMap;
        this.transactionUtil = transactionUtil;
        this.threadLocalManager = threadLocalManager;
        // Rate-limited wrapper used only for the failure message when marking fails. The last
        // argument, 10 * 60 * 1000, evaluates to 600000.
        this.rateLimitLogger = ADLoggerFactory.getRateLimitLogger(logger, 2, 10 * 60 * 1000);
        // When no injector is available, otelSdk falls back to NoopOtelSDK.INSTANCE, so the
        // peekSpan call in stashTransactionContextWithPayload always has an object to call.
        ServiceComponent serviceComponent = LifeCycleManager.getInjector();
        if (serviceComponent != null) {
            otelSdk = serviceComponent.getOpenTelemetryModule().getOtelSdk();
        } else {
            otelSdk = NoopOtelSDK.INSTANCE;
        }
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        return null; // the work is done in onMethodEndTracked
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        // Runs even when thrownException is set. The state, return value and exception are not
        // consulted here.
        handleMarkAndProcess(invokedObject, paramValues);
    }

    protected void handleMarkAndProcess(Object invokedObject, Object[] paramValues) {
        try {
            // Everything, including the subclass's getAsyncPayload, runs inside a catch of
            // Throwable, so async marking never throws out of the end callback.
            if (asyncConfiguration.isEnableAsync2ART()) {
                markAndProcessAsyncEntry(getAsyncPayload(invokedObject, paramValues));
            }
        } catch (Throwable e) {
            // We don't need mark the transaction as an error if async handling fails.
            logger.error("There was an issue marking and processing async entry for invoked object " + invokedObject);
        }
    }

    protected AsyncTransactionContext stashTransactionContextWithPayload(Object payload, IBTContext btc) {
        // The trace message reads the current transaction twice and prints null when there is
        // none. The level check keeps this string building off the normal path.
        if(logger.isTraceEnabled()) {
            logger.trace("Putting new AsyncTransactionContext with key [" + payload
                    + "] and ctc with transaction/requestGUID [" + (btc.getCurrentTransaction() == null ? "null" : btc.getCurrentTransaction().getTransactionIdentifier()) + "]");
        }
        return asyncPayloadContextMap.putIfAbsent(payload, new AsyncTransactionContext(btc, otelSdk.peekSpan()));
    }

    protected abstract Object getAsyncPayload(Object invokedObject, Object[] paramValues);

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    /**
     * Guards run in order: no payload, no BT context, no current transaction, already async,
     * unregistered BT. The already-async check means repeated end callbacks on one transaction
     * stash only once. A ReflectionException from the servlet request lookup propagates to the
     * Throwable handler in handleMarkAndProcess.
     */
    private void markAndProcessAsyncEntry(Object payload) throws ReflectionException {
        if (payload == null) {
            logger.debug("Payload is null, hence not marking current ctc as async entry.");
            return;
        }
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        if (btContext == null) {
            logger.debugParams("BT Context for payload [{}] is null, will not mark current segment as async transaction.", new Object[]{payload});
            return;
        }
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        if (ctc == null) {
            logger.debugParams("Current ctc for payload [{}] is null, will not mark current segment as async transaction.", new Object[]{payload});
            return;
        }
        if (ctc.isAsyncTransaction()) {
            logger.debug("Current ctc already marked as async transaction.");
            return;
        }
        if (!ctc.isRegistered()) {
            logger.debug("BT for current ctc is not registered.");
            return;
        }
        Object actualServletRequest = Servlet3ReflectionUtil.getActualServletRequest(payload);
        try {
            AsyncTransactionContext atc = stashTransactionContextWithPayload(actualServletRequest, btContext);
            // The flag is set before processing, so if processing throws, the stashed context
            // stays in the map and later calls stop at the isAsyncTransaction guard.
            ctc.setAsyncTransaction(true);
            transactionUtil.processCurrentTransactionAsStartOfAsync(atc, ctc, btContext);
        } catch (Exception e) {
            rateLimitLogger.info("could not mark entry as async, will continue as a sync transaction. Exception message is " + e.getMessage());
        }
    }
}
