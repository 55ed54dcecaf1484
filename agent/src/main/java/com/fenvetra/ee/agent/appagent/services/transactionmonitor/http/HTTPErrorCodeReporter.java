/*
 * Decides whether an intercepted HTTP status code is reported as an error and, when URL capture is
 * on, counts it per scrubbed URI. reportHTTPErrorCode skips the report in several cases: the code
 * is 200 or outside the optional min/max range, controller communication is down, the current
 * transaction already has an error code set, or the thread is already inside an HTTP error
 * context. Otherwise it marks that context and picks a matching config. closeErrorReport clears
 * the context and is expected after each report call. Counts live in a bounded map of error-code
 * keys, each holding its own map of URI counters, which getAllErrorURLs exposes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.URIExtractor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HTTPErrorCodeReporter
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.HTTPErrorCodeInterceptorHelper");
    private static final String UNKNOWN_URL = "Uncategorized";
    private static final int HTTP_SUCCESS = 200;

    /**
     * Optional bounds from setMinMaxErrors; null leaves that side of the range unchecked. Volatile
     * so request threads see new values without locking.
     */
    private volatile ADInteger minError = null;
    private volatile ADInteger maxError = null;

    // http error codes and their respective urls
    private final ADConcurrentHashMap<HttpErrorCodeKey, HttpErrorCodeKey> httpErrorCounters;
    private final IConfigurationChannel configChannel;
    private final SensitiveDataScrubber sensitiveDataScrubber;
    private final Lazy<ErrorMonitor> errorMonitor;
    private final Lazy<TransactionMonitoringService> tms;

    @Inject
    public HTTPErrorCodeReporter(Lazy<ErrorMonitor> errorMonitor, Lazy<TransactionMonitoringService> tms, IConfigurationChannel configChannel, SensitiveDataScrubber sensitiveDataScrubber)
    {
        this.errorMonitor = errorMonitor;
        this.tms = tms;
        this.configChannel = configChannel;
        this.sensitiveDataScrubber = sensitiveDataScrubber;
        // The bounded map caps the number of distinct error-code keys at 500.
        this.httpErrorCounters = new BoundedConcurrentHashMap<HttpErrorCodeKey, HttpErrorCodeKey>(500, "TransactionMonitoringService", "HTTPErrorCodeInterceptorHelper-httpErrorCounters-limit");
    }

    public void reportHTTPErrorCode(int errorCode, Object requestObject, URIExtractor uriExtractor){
    	// Example: with min 400 and max 599, the codes 200 and 302 return here while 404
    	// continues.
    	if ((errorCode == HTTP_SUCCESS) || (this.minError != null && errorCode < this.minError.get()) || (this.maxError != null && errorCode > this.maxError.get())){
        	return;
    	}

    	// if we're not communicating right now, don't bother reporting an error as we can't report anything anyway.
        if (!configChannel.isControllerCommunicationActive()){
            return;
        }
        // A null transaction is allowed; a report is stopped here only when the transaction is
        // non-null and its error code is already set.
        ICurrentTransactionContext currentTxContext =
            tms.get().getTransactionMonitorInstance().getCurrentTransaction();
        if (currentTxContext != null && currentTxContext.isErrorCodeSet())
        {
            return;
        }
        // Guards against nested reports: the flag set on the next line stays on until
        // closeErrorReport runs from the interceptor's end hook, even when a later return leaves
        // this method early.
        if (tms.get().getTransactionMonitorInstance().getBTContext().isInHttpErrorContext()){
            return;
        }
        tms.get().getTransactionMonitorInstance().getBTContext().setInHttpErrorContext(true);
        if (logger.isDebugEnabled())
        {
            logger.debug("reporting HTTP error code from error code interceptor [" + errorCode + "]");
        }
        HttpErrorCodeConfig errorConfigToReport = null;
        boolean isTxError = false;
        boolean shouldCaptureURL = false;
        HttpErrorCodeConfig[] errorCodeConfigs = errorMonitor.get().getHttpErrorCodes();
        // The first matching config wins. A matching config that is disabled ends the whole
        // report, including the default-code fallback and URL capture.
        for (HttpErrorCodeConfig codeConfig : errorCodeConfigs)
        {
            if (codeConfig.isError(errorCode))
            {
                if (codeConfig.isDisabled())
                {
                    return;
                }
                isTxError = true;
                errorConfigToReport = codeConfig;
                shouldCaptureURL = codeConfig.isCaptureURL();
                break;
            }
        }


        // the error code to report if "report default errors" is true
        if (tms.get().getTransactionMonitorInstance().isEnableDefaultHTTPErrorCode() &&
                errorConfigToReport == null)
        {
            // static internal configurations
            errorConfigToReport = HttpErrorCodeConfig.getStaticErrorCode(errorCode);
            // Falls back only when no configured code matched and default codes are enabled.
            // getStaticErrorCode may return null, and then nothing is reported.
            if (errorConfigToReport != null)
            {
                isTxError = true;
                shouldCaptureURL = errorConfigToReport.isCaptureURL();
            }
        }

        // capturing error urls if appropriate
        if (tms.get().getTransactionMonitorInstance().isCaptureErrorURLs() &&
                shouldCaptureURL)
        {
            // URL counting happens before the error object is built, so it still runs when the
            // factory returns no error object.
            captureErrorURLs(errorCode, requestObject, logger, uriExtractor);
        }

        // now report the error code
        if (errorConfigToReport != null)
        {
            IErrorObject error = ErrorObjectFactory.getErrorObject(errorConfigToReport, String.valueOf(errorCode));
            if (error != null)
            {
                error.setErrorCode(errorCode);
                error.setIsTransactionError(isTxError);
                errorMonitor.get().reportError(error);

                // Marking the transaction makes later status codes in the same transaction stop at
                // the isErrorCodeSet check above.
                if (currentTxContext != null)
                {
                    currentTxContext.setErrorCodeSet(true);
                }
            }
        }
    }

    /**
     * Clears the flag set in reportHTTPErrorCode so that a later status code can be considered.
     */
    public void closeErrorReport(){
        tms.get().getTransactionMonitorInstance().getBTContext().setInHttpErrorContext(false);
    }

    /**
     * Either argument may be null to leave that side unbounded.
     */
    public void setMinMaxErrors(ADInteger min, ADInteger max){
    	minError = min;
    	maxError = max;
    }

    /**
     * Business URL/error code monitoring code
     *
     * @param errorCode error code
     * @param servletResponse servlet response for getting servlet request
     */
    private void captureErrorURLs(int errorCode, Object servletResponse, IADLogger logger, URIExtractor uriExtractor)
    {
        // A URI stored on this thread through HTTPInfo takes priority. The extractor reading the
        // response object is the fallback; if it also returns null, nothing is counted.
        String uri = HTTPInfo.getRequestURI();
        if (uri != null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Found URI from HTTPInfo: [" + errorCode + "] " + uri);
            }
        }
        else
        {
            uri = uriExtractor.getUri(logger, servletResponse);
            if (logger.isDebugEnabled())
            {
                logger.debug("Found URI from ServletResponse: [" + errorCode + "] " + (uri != null ? uri : "unknown"));
            }
        }
        if (uri != null)
        {
            // The freshly built key is used only to probe the map. The stored key object is the
            // one that carries the per-URI map.
            HttpErrorCodeKey tempKey = new HttpErrorCodeKey(errorCode);
            HttpErrorCodeKey counterKey = httpErrorCounters.get(tempKey);
            ADConcurrentHashMap<String, IAgentAtomicInteger> mapOfURIs = ((counterKey != null) ? counterKey.getValue() : null);
            if (mapOfURIs == null)
            {
                // no current info, we need to try to add this error code
                counterKey = errorMonitor.get().getHttpErrorCodeKey(errorCode);
                // putIfAbsent settles races: if another thread stored a key first, its inner map
                // is used, so both threads count into the same counters.
                HttpErrorCodeKey oldCounterKey = httpErrorCounters.putIfAbsent(counterKey, counterKey);
                if (oldCounterKey != null)
                {
                    // we were interrupted however we know that an existing value now is available
                    mapOfURIs = oldCounterKey.getValue();
                }
                else
                {
                    // now we own this key and our inner map
                    mapOfURIs = counterKey.getValue();
                }
            }

            // Scrubbing happens before the lookup, so counters are keyed by the scrubbed URI.
            uri = sensitiveDataScrubber.scrubURI(uri, uri);
            IAgentAtomicInteger countForThisUri = mapOfURIs.get(uri);

            // in case we have exceeded the capacity of the map, switch to using the UNKNOWN_URL key
            if (countForThisUri == null)
            {
                // Once a code's map holds the configured maximum of URIs, new URIs are counted
                // under "Uncategorized". Example: with a limit of 3 and three URIs stored, a
                // fourth URI creates or increments that bucket, which can bring the size to 4.
                if (mapOfURIs.size() >= errorMonitor.get().getMaxUrlsKeptPerErrorCode())
                {
                    // have the count go to the special bucket
                    uri = UNKNOWN_URL;
                    countForThisUri = mapOfURIs.get(uri);
                }

                if (countForThisUri == null)
                {
                    countForThisUri = new AgentAtomicIntegerImpl(0);
                    // Uses the same putIfAbsent pattern as the error-code key, so concurrent first
                    // hits on one URI share a single counter.
                    IAgentAtomicInteger oldCount = mapOfURIs.putIfAbsent(uri, countForThisUri);
                    if (oldCount != null)
                    {
                        // we were interrupted, but we now have access to a count
                        countForThisUri = oldCount;
                    }
                }
            }
            countForThisUri.incrementAndGet();
        }
    }

    /**
     * Returns the live map itself, so callers see increments as they happen.
     */
    public ADConcurrentHashMap<HttpErrorCodeKey, HttpErrorCodeKey> getAllErrorURLs()
    {
        return httpErrorCounters;
    }
}
