/*
 * Wraps a tracked servlet method so that its request can be carried on as an async transaction,
 * and optionally saves EUM cookies and headers into the current transaction context. On method
 * begin, the EUM reflector is prepared before the superclass handler runs, and its cookie and
 * header maps are stored after it. The async marking runs at begin or at end, depending on
 * shouldStashAsyncPayloadOnMethodStart. Marking finds the BT context and checks it, then stores an
 * AsyncTransactionContext in the shared AsyncPayloadContextMap, keyed by the actual servlet
 * request. It then flags the transaction as async and passes it to AsyncTransactionUtil. Failures
 * in these steps are logged and not rethrown.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3.Servlet3ReflectionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.AgentEUMConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

import java.util.Map;

public abstract class AAsyncHttpEntryInterceptor extends ServletInterceptor {
    private final IADLogger rateLimitLogger;
    private final AsyncConfiguration asyncConfiguration;
    private final AsyncPayloadContextMap asyncPayloadContextMap;
    private final ThreadLocalManager threadLocalManager;
    private final AsyncTransactionUtil transactionUtil;
    private final AAsyncCustomHttpResponseReflector aAsyncCustomHttpResponseReflector;

    public AAsyncHttpEntryInterceptor(ATEPConstructorArgs args, IConfigManager configManager,
                                      AsyncConfiguration asyncConfiguration,
                                      AsyncPayloadContextMap asyncPayloadContextMap,
                                      AsyncTransactionUtil transactionUtil,
                                      ThreadLocalManager threadLocalManager,
                                      AAsyncCustomHttpResponseReflector aAsyncCustomHttpResponseReflector) {
        super(args, configManager);
        this.asyncConfiguration = asyncConfiguration;
        this.asyncPayloadContextMap = asyncPayloadContextMap;
        this.transactionUtil = transactionUtil;
        this.threadLocalManager = threadLocalManager;
        this.aAsyncCustomHttpResponseReflector = aAsyncCustomHttpResponseReflector;
        // Built on the inherited logger with the fixed arguments 2 and 600000L, and used only for
        // the failure message in markAndProcessAsyncEntry.
        this.rateLimitLogger = ADLoggerFactory.getRateLimitLogger(logger, 2, 600000L);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId) {
        // EUM: Initialize the custom http response reflector on the start of the servlet request
        if (AgentEUMConfiguration.getInstance().isEnabled() && aAsyncCustomHttpResponseReflector != null) {
            // Runs before the superclass begin handler, so the reflector's cookie and header maps
            // are set up before storeCookieMapInCTC reads them below.
            logger.debug("Eum is enabled, initializing cookie and header map");
            aAsyncCustomHttpResponseReflector.initializeCookieAndHeaderMap();
        }
        Object retVal = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        // Throwable is caught so that a failure in EUM storage or async marking is logged and the
        // superclass return value is still returned; the superclass call itself is outside this
        // guard.
        try {
            if(AgentEUMConfiguration.getInstance().isEnabled()){
                storeCookieMapInCTC();
            }
            // Together with the check in onMethodEndTracked, this makes exactly one of the two
            // hooks do the marking, as long as shouldStashAsyncPayloadOnMethodStart returns the
            // same value on both calls.
            if (this.asyncConfiguration.isEnableAsync2ART() && shouldStashAsyncPayloadOnMethodStart()) {
                markAndProcessAsyncEntry(getAsyncPayload(invokedObject, paramValues));
            }
        } catch (Throwable e) {
            logger.error("There was an issue marking and processing async entry for invoked object " + invokedObject);
        }
        return retVal;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

        try {
            // End-side counterpart for subclasses that stash on method end; it runs before the
            // superclass end handler, not after it.
            if (this.asyncConfiguration.isEnableAsync2ART() && !shouldStashAsyncPayloadOnMethodStart()) {
                markAndProcessAsyncEntry(getAsyncPayload(invokedObject, paramValues));
            }
        } catch (Throwable e) {
            logger.error("There was an issue marking and processing async entry for invoked object " + invokedObject);
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    /**
     * Store cookie header map in CTC
     */
    private void storeCookieMapInCTC(){
        // The extract-or-create call can still yield null, and that case ends the method without
        // storing anything.
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        if (btContext == null) {
            logger.debug("BT Context is null, won't be able to save cookies");
            return;
        }
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        // A null reflector means the framework supplies no cookie or header source, so the final
        // branch only logs that EUM correlation is unsupported.
        if (ctc != null && aAsyncCustomHttpResponseReflector != null) {
            Map<String, RequestCookie> cookiesMap = aAsyncCustomHttpResponseReflector.getCookies();
            Map<String,String> headerMap = aAsyncCustomHttpResponseReflector.getHeaders();
            // Both maps are wrapped in one CookieHeaderMapDataStore under the COOKIE_HEADER_MAP
            // key of the transaction context.
            ctc.setRequestDataStoreMetadata(RequestDataStoreMetadataType.COOKIE_HEADER_MAP, new CookieHeaderMapDataStore(cookiesMap, headerMap));
            logger.debugParams("Stored cookies {} and header {} in ctc successfully",cookiesMap,headerMap);
        } else if(ctc == null) {
            logger.debug("CTC is null, won't be able to save cookies and headers");
        } else {
            logger.debugParams("EUM is enabled, but this framework doesn't support EUM Correlation");
        }
    }

    /**
     * Get the payload key which will serve as
     * the key in the async payload context map.
     */
    protected abstract Object getAsyncPayload(Object invokedObject, Object[] paramValues);

    /**
     * In most cases, we will stash async payload context during method start.
     * <p>
     * Subclasses may return false to do so on method end instead.
     */
    protected boolean shouldStashAsyncPayloadOnMethodStart() {
        return true;
    }

    /**
     * Each guard below returns silently, leaving the transaction synchronous, when the payload, BT
     * context or transaction context is missing, already async or unregistered.
     */
    private void markAndProcessAsyncEntry(final Object payload) throws ReflectionException {
        if (payload == null) {
            logger.debug("Payload is null, hence not marking current ctc as async entry.");
            return;
        }

        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        if (btContext == null) {
            logger.debugParams("BT Context for payload [{}] is null, will not mark current segment as async transaction.", payload);
            return;
        }

        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        if (ctc == null) {
            logger.debugParams("Current ctc for payload [{}] is null, will not mark current segment as async transaction.", payload);
            return;
        }

        // Returning here stops a second context from being stashed for a transaction that an
        // earlier call already marked.
        if (ctc.isAsyncTransaction()) {
            logger.debug("Current ctc already marked as async transaction.");
            return;
        }

        if (!ctc.isRegistered()) {
            logger.debug("BT for current ctc is not registered.");
            return;
        }

        // This unwrap is outside the try below, so a ReflectionException reaches the caller's
        // Throwable catch and is logged as an error, not through the rate-limited info message.
        Object actualServletRequest = Servlet3ReflectionUtil.getActualServletRequest(payload);

        try {
            // Order matters: if stashing throws, the async flag is never set; if processing
            // throws, the flag and the map entry are already in place.
            AsyncTransactionContext atc = stashTransactionContextWithPayload(actualServletRequest, btContext);
            ctc.setAsyncTransaction(true);
            transactionUtil.processCurrentTransactionAsStartOfAsync(atc, ctc, btContext);
        } catch (Exception e) {
            rateLimitLogger.info("could not mark entry as async, will continue as a sync transaction. Exception message is " + e.getMessage());
        }
    }

    /**
     * The key is whatever the caller passes, which is the unwrapped servlet request in
     * markAndProcessAsyncEntry. The context captures the BT context's parts plus the span that
     * otelSdk.peekSpan returns. Being protected, subclasses can override how the context is
     * stored.
     */
    protected AsyncTransactionContext stashTransactionContextWithPayload(Object payload, IBTContext btc) {
        // The ternary keeps this trace call from failing when the BT context has no current
        // transaction.
        logger.traceParams("Putting new AsyncTransactionContext with key [{}] and ctc with transaction/requestGUID [{}]",
                payload, btc.getCurrentTransaction() == null ? "null" : btc.getCurrentTransaction().getTransactionIdentifier());
        // Returns the result of the map's putIfAbsent, not necessarily the instance built here.
        return asyncPayloadContextMap.putIfAbsent(payload, new AsyncTransactionContext(btc, otelSdk.peekSpan()));
    }
}
