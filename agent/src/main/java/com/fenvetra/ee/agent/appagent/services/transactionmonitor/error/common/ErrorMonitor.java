/*
 * Reports errors for transaction monitoring: error objects go to the error registry, and
 * Throwables or descriptions mark the current OpenTelemetry span as failed. configure takes an
 * ErrorConfiguration, skips it when its string form equals the last one applied, and otherwise
 * pushes logger rules, HTTP error code ranges and error pages into the registry, stack trace
 * helpers, logger interceptor and HTTP error code reporter. Single service properties arrive
 * through servicePropertyChanged after the constructor registers this instance for them.
 * Configuration arrays live in volatile fields and are replaced whole, so readers see either the
 * old array or the new one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.appdynamics.opentelemetry.NoopOtelSDK;
import com.appdynamics.opentelemetry.api.OtelSdk;
import com.appdynamics.opentelemetry.api.OtelSpan;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.StackTraceGenerator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorPageConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeKey;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ALoggerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggerRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.stringmatch.StringMatchUtil;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorRedirectPage;
import com.fenvetra.ee.controller.api.dto.HttpErrorReturnCode;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ErrorMonitor implements IBTDataLifecycleListener, IServicePropertyListener, IErrorMonitor {
    static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.ErrorMonitor");

    /**
     * Property key for the stack trace line limit; the same key is used when registering this
     * listener and when dispatching changes.
     */
    public static final String STACK_TRACE_LINE_LIMIT = "stack-trace-line-limit";
    public static final String DONT_CAPTURE_URLS_FOR_USER_DEFINED_ERRORS = "dont-capture-urls-for-user-errors";
    /**
     * Errors raised on threads whose names start with either prefix are not reported to the
     * registry.
     */
    public static final String MULTI_TENANT_AGENT_PREFIX = "Cisco-Multi-";
    public static final String ARGENTO_TENANT_PREFIX = "Cisco-Argento-";
    
    private final LoggerRuleApplier loggerRuleApplier;

    private final ErrorRegistry errorRegistry;
    private final HTTPErrorCodeReporter errorCodeInterceptorHelper;
	private final StackTraceGenerator stackTraceGenerator;
    private final StackTraceHelper stackTraceHelper;

	private final OtelSdk otelSdk;

    /**
     * Both arrays start empty in the constructor and are swapped as whole arrays by the
     * configuration methods.
     */
    private volatile HttpErrorCodeConfig[] httpErrorCodeConfigs;
    private volatile ErrorPageConfig[] errorPageConfigs;
    /**
     * Stays true until a configuration supplies the flag.
     */
    private volatile boolean markTransactionAsErrorOnErrorMessageLog = true;
    /**
     * Derived by setCapturingErrorURLs from the HTTP error code configs and a static default, and
     * recomputed in the constructor and after each HTTP code update.
     */
    private volatile boolean capturingErrorURLs;
    /**
     * Keeps 50 until the max-urls-per-error-code property changes it.
     */
    private volatile int maxUrlsKeptPerErrorCode = 50;
    /**
     * Null at start, so the first non-null configuration never matches it and is always applied.
     */
    private volatile String lastErrorConfigAsString;

    /**
     * Dependencies come through injection, while the stack trace generator is a shared instance
     * taken from StackTraceGenerator.getInstance.
     */
    @Inject
    public ErrorMonitor(IConfigManager configManager, StackTraceHelper stackTraceHelper, HTTPErrorCodeReporter httpErrorCodeReporter, ErrorRegistry errorRegistry, LoggerRuleApplier loggerRuleApplier) {
    	errorCodeInterceptorHelper = httpErrorCodeReporter;
        this.loggerRuleApplier = loggerRuleApplier;
        httpErrorCodeConfigs = new HttpErrorCodeConfig[0];
        errorPageConfigs = new ErrorPageConfig[0];
        stackTraceGenerator = StackTraceGenerator.getInstance();
        this.stackTraceHelper = stackTraceHelper;
        this.errorRegistry = errorRegistry;

		// Without a LifeCycleManager injector a no-op SDK is used, so getCurrentOrParentSpan can
		// call otelSdk without a null check.
		if (LifeCycleManager.getInjector() != null) {
			otelSdk = LifeCycleManager.getInjector().getOpenTelemetryModule().getOtelSdk();
		} else {
			otelSdk = NoopOtelSDK.INSTANCE;
		}

		// Later changes to these four TransactionMonitoringService properties are delivered to
		// servicePropertyChanged.
		configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", STACK_TRACE_LINE_LIMIT, this);
        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", DONT_CAPTURE_URLS_FOR_USER_DEFINED_ERRORS, this);
        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", "max-error-add-registration-limit", this);
        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", "max-urls-per-error-code", this);
		// The configs are still empty arrays here, so the result depends only on the static
		// HttpErrorCodeConfig default.
		setCapturingErrorURLs();
    }

    /**
     * The setter is static on ALoggerInterceptor, so the excluded names apply process-wide, not
     * per ErrorMonitor.
     */
    private static void setExcludeLoggerNames(String[] excludeLoggerNames) {
	    ALoggerInterceptor.setExcludeLoggerNames(excludeLoggerNames);
    }

    /**
     * Hot disable is passed to the error registry, which holds the reported error state.
     */
    public void onTransactionMonitorHotDisable() {
		errorRegistry.onTransactionMonitorHotDisable();
    }

    /**
     * Nothing is restored on hot enable in this class.
     */
    public void onTransactionMonitorHotEnable() {
    }

    /**
     * Skip error collection for multi-tenant and Argento agent threads.
     * @return Returns True if the current thread name starts with the multi-tenant or Argento prefix.
     */
    private boolean isArgentoError() {
        return (Thread.currentThread().getName().startsWith(MULTI_TENANT_AGENT_PREFIX) || Thread.currentThread().getName().startsWith(ARGENTO_TENANT_PREFIX));
    }

    /**
     * Drops null errors and errors on multi-tenant or Argento threads; the rest reach the registry
     * with no transaction context.
     */
    public void reportError(IErrorObject errorObject) {
        if (errorObject == null)
            return;

        if (isArgentoError()) {
            return;
        }

        errorRegistry.report(errorObject, null);
    }

    /**
     * Same filtering as the single-argument form, but hands the caller's transaction context to
     * the registry.
     */
    public void reportError(IErrorObject errorObject, ICurrentTransactionContext ctc) {
        if (errorObject == null)
            return;

        if (isArgentoError()) {
            return;
        }

        errorRegistry.report(errorObject, ctc);
    }

    /**
     * Records the throwable on the span found by getCurrentOrParentSpan; does nothing if no span
     * is found or the throwable is null, and applies no thread-name filtering.
     */
    public void reportSpanError(Throwable throwable, ICurrentTransactionContext ctc) {
        OtelSpan otelSpan = getCurrentOrParentSpan(ctc);
        if (otelSpan != null && throwable != null) {
            otelSpan.recordSpanError(throwable);
        }
    }

    /**
     * Sets error status with the given description; a null description or a missing span leaves
     * every span untouched.
     */
    public void reportSpanError(String errorDescription, ICurrentTransactionContext ctc) {
        OtelSpan otelSpan = getCurrentOrParentSpan(ctc);
        if (otelSpan != null && errorDescription != null) {
            otelSpan.setSpanErrorStatus(errorDescription);
        }
    }

    /**
     * Prefers the span returned by the SDK's peekSpan, falls back to the span on the transaction's
     * identification context only when that is null, and returns null if neither exists.
     */
    private OtelSpan getCurrentOrParentSpan(ICurrentTransactionContext ctc) {
        OtelSpan otelSpan = otelSdk.peekSpan();
        if (otelSpan == null && ctc != null && ctc.getTransactionIdentificationContext() != null) {
            otelSpan = ctc.getTransactionIdentificationContext().getOtelSpan();
        }
        return otelSpan;
    }

    public HTTPErrorCodeReporter getErrorCodeInterceptorHelper() {
        return errorCodeInterceptorHelper;
    }

    public HttpErrorCodeConfig[] getHttpErrorCodes() {
        return httpErrorCodeConfigs;
    }

    public ErrorPageConfig[] getErrorPages() {
        return errorPageConfigs;
    }

    /**
     * Logger settings are applied first, then HTTP codes, then error pages. The stored string
     * changes only after all three return, so if one throws, the same configuration is applied
     * again on the next call.
     */
    public void configure(final ErrorConfiguration errorConfig) {
        if (errorConfig == null)
            return;

        final String errorConfigStringRepresentation = errorConfig.toString();

        if (!errorConfigStringRepresentation.equals(lastErrorConfigAsString)) {
            applyLoggerConfiguration(errorConfig);
            applyHttpErrorCodeConfiguration(errorConfig);
            applyErrorPageConfiguration(errorConfig);

            this.lastErrorConfigAsString = errorConfigStringRepresentation;
        }
    }

    /**
     * A null or empty array returns early and keeps the previous pages; otherwise the enabled
     * pages replace them, even when none are enabled.
     */
    private void applyErrorPageConfiguration(final ErrorConfiguration errorConfig) {
        final ErrorRedirectPage[] redirectPages = errorConfig.getErrorRedirectPages();
        if (redirectPages == null || redirectPages.length == 0) {
            return;
        }
        final List<ErrorPageConfig> list = new ArrayList<>();
        for (final ErrorRedirectPage redirectPage : redirectPages) {
            if (!redirectPage.isDisable()) {
                list.add(new ErrorPageConfig(redirectPage.getName(), redirectPage.getMatch()));
            }
        }
        if (list.size() > 0) {
            logger.info("Error page set to " + list);
        }
        this.errorPageConfigs = (ErrorPageConfig[]) CollectionHelper.collectionToArray(list, new ErrorPageConfig[list.size()]);
    }

    /**
     * Finds the lowest lower bound and highest upper bound over all enabled codes, seeded with the
     * static default range when default HTTP error codes are enabled. Example with defaults off:
     * enabled codes 500 to 599 and 404 to 404 give min 404 and max 599. A disabled 300 to 399
     * entry would not widen that range.
     */
    private void applyHttpErrorCodeConfiguration(final ErrorConfiguration errorConfig) {
        HttpErrorReturnCode[] codes = errorConfig.getHttpErrorReturnCodes();
        ADInteger minError = null;
        ADInteger maxError = null;

        TransactionMonitor transactionMonitor = TransactionMonitoringService.getTransactionMonitor();
        if (transactionMonitor.isEnableDefaultHTTPErrorCode()) {
            minError = new ADInteger(HttpErrorCodeConfig.getStaticErrorRange().getLowerBound());
            maxError = new ADInteger(HttpErrorCodeConfig.getStaticErrorRange().getUpperBound());
        }

        final List<HttpErrorCodeConfig> list = new ArrayList<>();
        if (codes != null) {
            for (HttpErrorReturnCode code : codes) {
                if (!code.isDisable()) {
                    // A null bound means nothing has been seen yet, so the first enabled code sets
                    // it.
                    if (minError == null || code.getLowerBound() < minError.get()) {
                        minError = new ADInteger(code.getLowerBound());
                    }
                    if (maxError == null || code.getUpperBound() > maxError.get()) {
                        maxError = new ADInteger(code.getUpperBound());
                    }
                }
                // Disabled codes still enter the list with their disable flag; only the min and
                // max skip them.
                list.add(new HttpErrorCodeConfig(code.getName(), code.getLowerBound(), code.getUpperBound(), code.isDisable()));
            }
        }
        this.httpErrorCodeConfigs = (HttpErrorCodeConfig[]) CollectionHelper.collectionToArray(list, new HttpErrorCodeConfig[list.size()]);

        // Both bounds stay null when defaults are off and the controller sends no enabled code.
        this.errorCodeInterceptorHelper.setMinMaxErrors(minError, maxError);

        // Recomputed because the config array was just replaced.
        setCapturingErrorURLs();

        if (list.size() > 0) {
            logger.info("HTTP Error codes set to " + list);
        }
    }

    private void applyLoggerConfiguration(final ErrorConfiguration errorConfig) {
        String[] ignoreExceptions = errorConfig.getIgnoreExceptions();
        String names = CollectionHelper.arrayToString(ignoreExceptions);
        logger.info("Setting ignore exceptions to :" + names);

        StringMatch[] ignoreMsgPatterns = errorConfig.getIgnoreExceptionMsgPatterns();
        names = CollectionHelper.arrayToString(ignoreMsgPatterns);
        logger.info("Setting ignore message patterns to :" + names);

        errorRegistry.setIgnoreExceptions(ignoreExceptions, ignoreMsgPatterns);

        int maxFramesInRootCause = errorConfig.getMaxFramesInRootCause();
        stackTraceHelper.setMaxFramesInRootCause(maxFramesInRootCause);
        logger.info("Setting max frames in root cause to :" + maxFramesInRootCause);

        int stackTraceLineLimit = errorConfig.getStackTraceLineLimit();
        // The stack-trace-line-limit property sets the same value, so whichever arrives last takes
        // effect.
        stackTraceGenerator.setStackTraceLineLimit(stackTraceLineLimit);
        logger.info("Setting stack trace line limit to :" + stackTraceLineLimit);

        loggerRuleApplier.applyCustomRules(errorConfig.getCustomerLoggerDefinitions());

        String[] excludeLoggerNames = errorConfig.getIgnoreLoggerNames();
        names = CollectionHelper.arrayToString(excludeLoggerNames);
        logger.info("Setting excluded logger names to : " + names);
        setExcludeLoggerNames(excludeLoggerNames);

        ErrorMonitorHelper.setDisableLoggerInterceptors(errorConfig);

        // Ignore patterns for logger messages are updated only while error and fatal logger
        // capture is on; otherwise the registry keeps its earlier patterns. The array goes through
        // sortByIncreasingCost before it is logged and set.
        if (errorConfig.isCaptureLoggerErrorAndFatalMessages()) {
            StringMatch[] loggerMsgPatternArray = errorConfig.getIgnoreLoggerMsgPatterns();
            StringMatchUtil.sortByIncreasingCost(loggerMsgPatternArray);
            String loggerMsgPatterns = CollectionHelper.arrayToString(loggerMsgPatternArray);
            logger.info("Setting ignore logger msg patters to : " + loggerMsgPatterns);
            errorRegistry.setIgnoreLoggerMsgPatterns(loggerMsgPatternArray);
        }

        this.markTransactionAsErrorOnErrorMessageLog = errorConfig.isMarkTransactionAsErrorOnErrorMessageLog();
    }

    public ErrorRegistry getErrorRegistry() {
        return this.errorRegistry;
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        logger.info("Setting Error Property [" + propertyName + "] to [" + newPropertyValue + "]");
        if (propertyName.equals(STACK_TRACE_LINE_LIMIT)) {
            stackTraceGenerator.setStackTraceLineLimit(StringOperations.safeParseInteger(newPropertyValue, stackTraceGenerator.getStackTraceLineLimit()));
        }
        else if (propertyName.equals(DONT_CAPTURE_URLS_FOR_USER_DEFINED_ERRORS)) {
            // A null or empty value is ignored and the static URL-capture default is left as it
            // is.
            if (newPropertyValue != null && newPropertyValue.length() > 0) {
                HttpErrorCodeConfig.setDefaultDontCaptureURL(StringOperations.safeParseBoolean(newPropertyValue, HttpErrorCodeConfig.getDefaultDontCaptureURL()));
            }
        }
        else if (propertyName.equals("max-urls-per-error-code")) {
            maxUrlsKeptPerErrorCode = StringOperations.safeParseInteger(newPropertyValue, maxUrlsKeptPerErrorCode);
        }
        else if (propertyName.equals("max-error-add-registration-limit")) {
            if (!StringOperations.isEmpty(newPropertyValue)) {
                // An empty value is skipped. 500 is the fallback passed to the parser, and a
                // result of zero or below is rejected with a warning before any limit is set.
                int newErrorADDRegLimit = StringOperations.safeParseInteger(newPropertyValue, 500);
                if (newErrorADDRegLimit <= 0) {
                    logger.warn("max-error-add-registration-limit must be GT 0. Configuration will be ignored");
                    return;
                }

                // The limit is set through a static method on ErrorProcessor rather than on this
                // instance.
                ErrorProcessor.setErrorADDRegistrationLimit(newErrorADDRegLimit);
            }
        }
        else {
            logger.warn("Unknown property [" + propertyName + "] - Ignored");
        }
    }

    public boolean isMarkTransactionAsErrorOnErrorMessageLog() {
        return this.markTransactionAsErrorOnErrorMessageLog;
    }

    public int getMaxUrlsKeptPerErrorCode() {
        return maxUrlsKeptPerErrorCode;
    }

    public boolean isCapturingErrorURLs() {
        return capturingErrorURLs;
    }

    /**
     * URL capture is on when any configured HTTP error code asks for URLs, and the loop stops at
     * the first one that does. Otherwise the static HttpErrorCodeConfig setting decides.
     */
    private void setCapturingErrorURLs() {
        boolean newCapturingErrorURLs = false;
        if (httpErrorCodeConfigs != null) {
            for (HttpErrorCodeConfig nextConfig : httpErrorCodeConfigs) {
                if (nextConfig.isCaptureURL()) {
                    newCapturingErrorURLs = true;
                    break;
                }
            }
        }
        if (!newCapturingErrorURLs) {
            newCapturingErrorURLs = HttpErrorCodeConfig.isCapturingErrorURLs();
        }
        this.capturingErrorURLs = newCapturingErrorURLs;
    }

    public HttpErrorCodeKey getHttpErrorCodeKey(int errorCode) {
        return this.errorRegistry.getHttpErrorCodeKey(errorCode);
    }

    public LoggerRuleApplier getLoggerRuleApplier() {
        return this.loggerRuleApplier;
    }
}
