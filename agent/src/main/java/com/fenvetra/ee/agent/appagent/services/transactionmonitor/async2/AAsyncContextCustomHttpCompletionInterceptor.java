/*
 * Ends an asynchronous originating transaction like its parent and also carries that transaction's
 * EUM cookies and headers into the HTTP response. When EUM is enabled and a reflector exists, the
 * ending step first reads the cookie/header data store from the originating context and stages
 * both maps in the reflector. It then lets the parent end the transaction, and only afterwards
 * writes the maps to the response object that a subclass returns from getHttpResponseObject. If no
 * response object is available, the header data store is moved onto the thread's current
 * transaction context instead. The reflector's thread-local state is cleared after each write
 * attempt.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config.AgentEUMConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;

/**
 * Completion interceptor that also writes the EUM cookies and headers of the originating transaction
 * into the HTTP response once the originating transaction has ended.
 */
public abstract class AAsyncContextCustomHttpCompletionInterceptor extends AAsyncContextCompletionInterceptor{

    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.AAsyncContextCustomHttpCompletionInterceptor");
    
    /**
     * May be null, in which case EUM staging and the response update are both skipped and the
     * transaction is ended only by the parent.
     */
    private final AAsyncCustomHttpResponseReflector aAsyncCustomHttpResponseReflector;
    private final ThreadLocalManager threadLocalManager;

    public AAsyncContextCustomHttpCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil, AAsyncCustomHttpResponseReflector aAsyncCustomHttpResponseReflector, ThreadLocalManager threadLocalManager) {
        super(asyncPayloadContextMap, transactionUtil);
        this.aAsyncCustomHttpResponseReflector = aAsyncCustomHttpResponseReflector;
        this.threadLocalManager = threadLocalManager;
        
    }

    /**
     * Reports end segment of the originating call's start segment. It ends the transaction and then injects cookie and header into the response object.
     *
     * @param invokedObject invoked object
     * @param paramValues   argument values to extract
     * @param atc The asynchronous CTC.
     */
    @Override
    protected void endOriginatingTransaction(Object invokedObject, Object[] paramValues, AsyncTransactionContext atc) {
        // Both stay null unless EUM is enabled, so the later response update writes nothing in
        // that case.
        Map<String, RequestCookie> cookies = null;
        Map<String, String> headers = null;
        if (AgentEUMConfiguration.getInstance().isEnabled() && aAsyncCustomHttpResponseReflector != null) {
            logger.debug("Eum is enabled");
            // Cookies must be read before headers, because the cookie step only reads the data
            // store while the header step removes it from the context; reversing the two would
            // leave the cookie step finding nothing.
            cookies = updateEUMCookiesOnEnd(invokedObject, paramValues, atc);
            headers = updateEUMHeadersOnEnd(invokedObject, paramValues, atc);
        }

        super.endOriginatingTransaction(invokedObject, paramValues, atc);

        //now update the response
        if(aAsyncCustomHttpResponseReflector != null) {
            // update the response object here after ending the transaction and removing ctc from the thread
            updateCookiesAndHeaderOnResponse(invokedObject, paramValues, cookies, headers);
        }

    }

    /**
     * Cookies are written whenever they are non-null, even if empty, while headers need at least
     * one entry. A null response writes neither, but cleanup still runs so the staged maps do not
     * stay on this thread.
     */
    private void updateCookiesAndHeaderOnResponse(Object invokedObject, Object[] paramValues, Map<String, RequestCookie> cookies, Map<String, String> headers) {
         Object httpResponse = getHttpResponseObject(invokedObject, paramValues);
        if(httpResponse != null) {
            if(cookies != null) {
                logger.debug("Setting cookies in response");
                aAsyncCustomHttpResponseReflector.addCookiesToResponse(cookies, httpResponse);
            }
            if(headers != null && !headers.isEmpty()) {
                logger.debug("Setting headers in response");
                aAsyncCustomHttpResponseReflector.addHeadersToResponse(headers, httpResponse);
            }
        }
        aAsyncCustomHttpResponseReflector.cleanup();
    }

    private Map<String, RequestCookie> updateEUMCookiesOnEnd(Object invokedObject, Object[] paramValues, AsyncTransactionContext atc) {
        
        // Reads without removing, which leaves the store in place for updateEUMHeadersOnEnd.
        CookieHeaderMapDataStore cookieMapDataStore = (CookieHeaderMapDataStore) atc.getCtc().getRequestDataStoreMetadata(RequestDataStoreMetadataType.COOKIE_HEADER_MAP);
        if(cookieMapDataStore != null) {
            Map<String, RequestCookie> cookies = cookieMapDataStore.getCookieMap();
            logger.debug("Updating cookies in response reflector");
            // The cookies are staged in the reflector even when this method goes on to return null
            // because there is no response object.
            aAsyncCustomHttpResponseReflector.setCookies(cookies);
            // Returning null here keeps updateCookiesAndHeaderOnResponse from adding cookies. With
            // the default getHttpResponseObject, which returns null, this branch is always taken.
            if(getHttpResponseObject(invokedObject, paramValues) == null) {
                return null;
            }
            return cookies;
        }
        
        return null;
    }

    private Map<String, String> updateEUMHeadersOnEnd(Object invokedObject, Object[] paramValues, AsyncTransactionContext atc) {
        // Removes the store from the originating context, so it is detached before the parent ends
        // that transaction.
        CookieHeaderMapDataStore headerMapDataStore = (CookieHeaderMapDataStore) atc.getCtc().removeRequestDataStoreMetadataKey(RequestDataStoreMetadataType.COOKIE_HEADER_MAP);
        if(headerMapDataStore != null) {
            Map<String, String> headers = headerMapDataStore.getHeaderMap();

            logger.debug("Updating EUM headers in response reflector");
            aAsyncCustomHttpResponseReflector.setHeaders(headers);
            if(getHttpResponseObject(invokedObject, paramValues) == null) {
                // response is not available, so the datastore is put back on the current ctc
                storeCookieHeaderMapInCtc(headerMapDataStore);
                return null;
            }
            
            return headers;
        }
        
        return null;
    }

    private void storeCookieHeaderMapInCtc(CookieHeaderMapDataStore cookieHeaderMapDataStore) {
        // The target context is the thread's current business transaction. If there is none, the
        // removed store is not set on any context.
        ICurrentTransactionContext ctc = threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction();
        if (ctc != null) {
            ctc.setRequestDataStoreMetadata(RequestDataStoreMetadataType.COOKIE_HEADER_MAP, cookieHeaderMapDataStore);
            logger.debugParams("Copied cookie map to current ctc = {}", new Object[]{ctc.getRequestDataStoreMetadata(RequestDataStoreMetadataType.COOKIE_HEADER_MAP)});
        }
    }

    /**
     * Called up to three times per ending: once in each update method and once when writing. An
     * override returning different objects across these calls would let the staging and the
     * writing disagree.
     */
    protected Object getHttpResponseObject(Object invokedObject, Object[] paramValues) {
        //implementing agents will override the response object extractor
        return null;
    }
    
}
