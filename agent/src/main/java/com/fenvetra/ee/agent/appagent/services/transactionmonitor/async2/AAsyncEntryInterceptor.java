/*
 * Entry-point interceptor that, after the superclass's own entry handling, marks the current
 * business transaction as the start of an async flow when async2 ART is enabled. The subclass
 * supplies the async payload. If the current transaction exists, is registered and is not yet
 * async, an AsyncTransactionContext is stashed in the shared AsyncPayloadContextMap. That context
 * holds the BT context and the span from otelSdk, and is keyed by the servlet request derived from
 * the payload. The transaction is then flagged async and handed to AsyncTransactionUtil as the
 * start of async work. Failures in the async step are logged, and the transaction carries on as
 * synchronous.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3ReflectionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

public abstract class AAsyncEntryInterceptor extends ATransactionEntryPointInterceptor {
    private final IADLogger rateLimitLogger;
    private final AsyncConfiguration asyncConfiguration;
    private final AsyncPayloadContextMap asyncPayloadContextMap;
    private final ThreadLocalManager threadLocalManager;
    private final AsyncTransactionUtil transactionUtil;

    public AAsyncEntryInterceptor(AsyncConfiguration asyncConfiguration,
                                  AsyncPayloadContextMap asyncPayloadContextMap,
                                  ThreadLocalManager threadLocalManager,
                                  AsyncTransactionUtil transactionUtil) {
        this.asyncConfiguration = asyncConfiguration;
        this.asyncPayloadContextMap = asyncPayloadContextMap;
        this.threadLocalManager = threadLocalManager;
        this.transactionUtil = transactionUtil;
        // Rate-limited wrapper used only for the failure message when marking fails, so repeated
        // failures do not flood the log. The last argument, 10 * 60 * 1000, evaluates to 600000.
        this.rateLimitLogger = ADLoggerFactory.getRateLimitLogger(logger, 2, 10 * 60 * 1000);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // Superclass entry handling runs first, so the async step sees whatever transaction state
        // it set up. Its return value is passed back unchanged, whatever the async step does.
        Object retVal = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        try {
            if (asyncConfiguration.isEnableAsync2ART()) {
                markAndProcessAsyncEntry(getAsyncPayload(invokedObject, paramValues));
            }
        } catch (Throwable e) {
            // We don't need mark the transaction as an error if async handling fails.
            logger.error("There was an issue marking and processing async entry for invoked object " + invokedObject);
        }
        return retVal;
    }

    protected AsyncTransactionContext stashTransactionContextWithPayload(Object payload, IBTContext btContext) {
        // A fresh context capturing otelSdk.peekSpan() is built on every call. Whatever
        // putIfAbsent returns is what markAndProcessAsyncEntry passes to
        // processCurrentTransactionAsStartOfAsync.
        return asyncPayloadContextMap.putIfAbsent(payload, new AsyncTransactionContext(btContext, otelSdk.peekSpan()));
    }

    protected abstract Object getAsyncPayload(Object invokedObject, Object[] paramValues);

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className,
                                             String methodName, Object[] paramValues, int transformationId) {
        // Reuses a payload instance cached on the BT context instead of allocating one per call.
        // init refills it with this invocation's data.
        BasicMatchPointPayload payload =
                (BasicMatchPointPayload) btContext.getCachedPayloadInstance(
                        BasicMatchPointPayload.class);
        return payload.init(invokedObject, className, methodName, paramValues);
    }

    @Override
    public String getEntryPointType() {
        return "POJO";
    }

    @Override
    protected abstract void addDisplayNameForSnapshot(IBTContext btContext, String displayName, IMatchPointPayload payload);

    /**
     * Each guard returns without marking, in this order: no payload, no BT context, no current
     * transaction, a transaction already async, or an unregistered BT. The already-async check
     * keeps a second entry on the same transaction from stashing again. A ReflectionException from
     * the servlet request lookup escapes to the Throwable handler in onMethodBeginTracked.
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
        // The map key is the request returned by Servlet3ReflectionUtil, not the raw payload.
        Object actualServletRequest = Servlet3ReflectionUtil.getActualServletRequest(payload);
        try {
            AsyncTransactionContext atc = stashTransactionContextWithPayload(actualServletRequest, btContext);
            // The async flag is set before processing. If processing throws, later calls on this
            // transaction still stop at the isAsyncTransaction guard, and the stashed context
            // stays in the map.
            ctc.setAsyncTransaction(true);
            transactionUtil.processCurrentTransactionAsStartOfAsync(atc, ctc, btContext);
        } catch (Exception e) {
            rateLimitLogger.info("could not mark entry as async, will continue as a sync transaction. Exception message is " + e.getMessage());
        }
    }
}
