/*
 * Receives error reports and error configuration for transaction monitoring and passes them to the
 * collaborators that act on them. Reports go through reportError, which drops null objects and
 * anything raised on a thread whose name starts with either tenant prefix, and hands the rest to
 * the ErrorRegistry. Controller configuration arrives through configure. When the configuration's
 * string form has changed, configure pushes logger, HTTP error code and error page settings into
 * the registry, stack trace helpers, logger interceptors and the HTTP error code reporter. Single
 * property changes arrive separately through servicePropertyChanged, for the four names registered
 * in the constructor. Settings read by other threads sit in volatile fields, and the arrays are
 * replaced whole rather than edited.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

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

    /**
     * Package-visible, so ErrorMonitorHelper writes its interceptor decisions to this same log.
     */
    static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.ErrorMonitor");

    /**
     * Registered as a property name in the constructor, so this one setting can change between
     * full configurations.
     */
    public static final String STACK_TRACE_LINE_LIMIT = "stack-trace-line-limit";

    public static final String DONT_CAPTURE_URLS_FOR_USER_DEFINED_ERRORS = "dont-capture-urls-for-user-errors";

    //Prefix for multi-tenant agent thread names. Errors on these threads are not reported.
    public static final String MULTI_TENANT_AGENT_PREFIX = "Cisco-Multi-";

    //Older prefix for the multi-tenant agent thread names.
    public static final String ARGENTO_TENANT_PREFIX = "Cisco-Argento-";

    private final LoggerRuleApplier loggerRuleApplier;
    
    private final ErrorRegistry errorRegistry;

    private final HTTPErrorCodeReporter errorCodeInterceptorHelper;

    private final StackTraceGenerator stackTraceGenerator;
    private final StackTraceHelper stackTraceHelper;

    /**
     * Both arrays are assigned fresh arrays on reconfiguration instead of being modified, so a
     * reader holding an earlier reference keeps a complete array.
     */
    private volatile HttpErrorCodeConfig[] httpErrorCodeConfigs;
    private volatile ErrorPageConfig[] errorPageConfigs;

    /**
     * True until the first applied configuration replaces it with the controller's value.
     */
    private volatile boolean markTransactionAsErrorOnErrorMessageLog = true;

    /**
     * Never set from configuration directly; setCapturingErrorURLs recomputes it after each HTTP
     * error code update.
     */
    private volatile boolean capturingErrorURLs;

    /**
     * Starts at 50 and changes only through the max-urls-per-error-code property; an unparsable
     * value keeps the current number.
     */
    private volatile int maxUrlsKeptPerErrorCode = 50;

    /**
     * Null before the first configure call, so the first non-null configuration is always applied.
     */
    private volatile String lastErrorConfigAsString;

    @Inject
    public ErrorMonitor(IConfigManager configManager, StackTraceHelper stackTraceHelper, HTTPErrorCodeReporter httpErrorCodeReporter,
                        ErrorRegistry errorRegistry, LoggerRuleApplier loggerRuleApplier
    )
    {
        this.errorCodeInterceptorHelper = httpErrorCodeReporter;
        this.loggerRuleApplier = loggerRuleApplier;

        // Empty arrays rather than null before the first configure, so the getters and
        // setCapturingErrorURLs see no entries instead of nothing.
        this.httpErrorCodeConfigs = new HttpErrorCodeConfig[0];
        this.errorPageConfigs = new ErrorPageConfig[0];

        this.stackTraceGenerator = StackTraceGenerator.getInstance();
        this.stackTraceHelper = stackTraceHelper;
        this.errorRegistry = errorRegistry;

        // Every registration names this instance as listener, so servicePropertyChanged must
        // handle each of these four names; any other name falls to its warning branch.
        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService", STACK_TRACE_LINE_LIMIT,
                this);
        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService",
                DONT_CAPTURE_URLS_FOR_USER_DEFINED_ERRORS, this);
        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService",
                "max-error-add-registration-limit", this);
        configManager.registerConfigPropertyChangeListener("TransactionMonitoringService",
                "max-urls-per-error-code", this);

        // Runs while the code array is still empty, so the initial value comes only from
        // HttpErrorCodeConfig.isCapturingErrorURLs.
        setCapturingErrorURLs();
    }

    /**
     * Static, so the names go to ALoggerInterceptor's static setter and are not held by this
     * instance.
     */
    private static void setExcludeLoggerNames(String[] excludeLoggerNames) {
        ALoggerInterceptor.setExcludeLoggerNames(excludeLoggerNames);
    }

    /**
     * Only the registry reacts to a hot disable; a hot enable needs no action here.
     */
    @Override
    public void onTransactionMonitorHotDisable() {
        errorRegistry.onTransactionMonitorHotDisable();
    }

    @Override
    public void onTransactionMonitorHotEnable() {
    }

    /**
     *Check If the error is from Argento. Currently only Multi-tenant agent thread names can be used.
     */
    private boolean isArgentoError() {
        // Depends on the name of the calling thread, not on the error object, so the same error is
        // kept or dropped according to which thread reports it.
        return Thread.currentThread().getName().startsWith(MULTI_TENANT_AGENT_PREFIX) || Thread.currentThread().getName().startsWith(ARGENTO_TENANT_PREFIX);
    }

    /**
     * Same filtering as the two-argument overload, but the error reaches the registry with no
     * transaction context.
     */
    @Override
    public void reportError(IErrorObject errorObject) {
        if (errorObject == null) {
            return;
        }
        if (isArgentoError()) {
            return;
        }
        errorRegistry.report(errorObject, null);
    }

    /**
     * Null objects and errors on tenant-prefixed threads return silently; everything else goes to
     * the registry with the caller's context.
     */
    public void reportError(IErrorObject errorObject, ICurrentTransactionContext ctc) {
        if (errorObject == null) {
            return;
        }
        if (isArgentoError()) {
            return;
        }
        errorRegistry.report(errorObject, ctc);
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
     * Change detection relies on ErrorConfiguration.toString: two configurations with the same
     * string form count as equal, and the second one is not applied.
     */
    public void configure(ErrorConfiguration errorConfig) {
        if (errorConfig == null) {
            return;
        }
        String errorConfigStringRepresentation = errorConfig.toString();
        if (!errorConfigStringRepresentation.equals(this.lastErrorConfigAsString)) {
            // These three steps run in this order, and lastErrorConfigAsString is set only after
            // all three finish, so if one throws, the same configuration is applied in full again
            // on the next call.
            applyLoggerConfiguration(errorConfig);
            applyHttpErrorCodeConfiguration(errorConfig);
            applyErrorPageConfiguration(errorConfig);

            this.lastErrorConfigAsString = errorConfigStringRepresentation;
        }
    }

    private void applyErrorPageConfiguration(ErrorConfiguration errorConfig) {
        ErrorRedirectPage[] redirectPages = errorConfig.getErrorRedirectPages();
        // A missing or empty page list returns early and leaves the pages from any earlier
        // configuration in place, while a list whose entries are all disabled yields an empty
        // array.
        if ((redirectPages == null) || (redirectPages.length == 0)) {
            return;
        }

        List<ErrorPageConfig> list = new ArrayList<ErrorPageConfig>();
        for (ErrorRedirectPage redirectPage : redirectPages) {
            if (!redirectPage.isDisable()) {
                list.add(new ErrorPageConfig(redirectPage.getName(), redirectPage.getMatch()));
            }
        }
        if (list.size() > 0) {
            logger.info("Error page set to " + list);
        }
        this.errorPageConfigs = (ErrorPageConfig[]) CollectionHelper.collectionToArray(list, new ErrorPageConfig[list.size()]);
    }

    private void applyHttpErrorCodeConfiguration(ErrorConfiguration errorConfig) {
        HttpErrorReturnCode[] codes = errorConfig.getHttpErrorReturnCodes();
		TransactionMonitor transactionMonitor = TransactionMonitoringService.getTransactionMonitor();

        // Lowest and highest bounds over the enabled codes, passed to the reporter; null means no
        // bound has been found yet.
        ADInteger minError = null;
        ADInteger maxError = null;

        // When default HTTP error codes are enabled, the static range seeds both bounds, so custom
        // codes can only widen it.
        if (transactionMonitor.isEnableDefaultHTTPErrorCode()) {
            //add the static range values too
            minError = new ADInteger(HttpErrorCodeConfig.getStaticErrorRange().getLowerBound());
            maxError = new ADInteger(HttpErrorCodeConfig.getStaticErrorRange().getUpperBound());
        }

        List<HttpErrorCodeConfig> list = new ArrayList<HttpErrorCodeConfig>();
        if (codes != null) {
            for (HttpErrorReturnCode code : codes) {
                if (!code.isDisable()) {
                    // Example: with defaults off and enabled codes 400–404 and 500–599, minError
                    // ends at 400 and maxError at 599; a disabled 300–399 entry would not lower
                    // the minimum.
                    if ((minError == null) || (code.getLowerBound() < minError.get())) {
                        minError = new ADInteger(code.getLowerBound());
                    }
                    if ((maxError == null) || (code.getUpperBound() > maxError.get())) {
                        maxError = new ADInteger(code.getUpperBound());
                    }
                }

                // Disabled codes still enter the list with their disable flag, even though they do
                // not move the bounds.
                list.add(new HttpErrorCodeConfig(code.getName(), code.getLowerBound(), code.getUpperBound(), code.isDisable()));
            }
        }
        this.httpErrorCodeConfigs = (HttpErrorCodeConfig[]) CollectionHelper.collectionToArray(list, new HttpErrorCodeConfig[list.size()]);
        // With defaults off and no enabled code, both bounds reach the reporter as null.
        errorCodeInterceptorHelper.setMinMaxErrors(minError, maxError);

        // Must come after the array assignment, because it scans httpErrorCodeConfigs for codes
        // that capture URLs.
        setCapturingErrorURLs();

        if (list.size() > 0) {
            logger.info("HTTP Error codes set to " + list);
        }
    }

    private void applyLoggerConfiguration(ErrorConfiguration errorConfig) {
        String[] ignoreExceptions = errorConfig.getIgnoreExceptions();
        String names = CollectionHelper.arrayToString(ignoreExceptions);
        logger.info("Setting ignore exceptions to :" + names);

        StringMatch[] ignoreMsgPatterns = errorConfig.getIgnoreExceptionMsgPatterns();
        names = CollectionHelper.arrayToString(ignoreMsgPatterns);
        logger.info("Setting ignore message patterns to :" + names);

        // Exception-name and message-pattern ignore lists are handed to the registry together in
        // one call.
        errorRegistry.setIgnoreExceptions(ignoreExceptions, ignoreMsgPatterns);

        int maxFramesInRootCause = errorConfig.getMaxFramesInRootCause();
        stackTraceHelper.setMaxFramesInRootCause(maxFramesInRootCause);
        logger.info("Setting max frames in root cause to :" + maxFramesInRootCause);

        int stackTraceLineLimit = errorConfig.getStackTraceLineLimit();
        this.stackTraceGenerator.setStackTraceLineLimit(stackTraceLineLimit);
        logger.info("Setting stack trace line limit to :" + stackTraceLineLimit);

        this.loggerRuleApplier.applyCustomRules(errorConfig.getCustomerLoggerDefinitions());

        String[] excludeLoggerNames = errorConfig.getIgnoreLoggerNames();
        names = CollectionHelper.arrayToString(excludeLoggerNames);
        logger.info("Setting excluded logger names to : " + names);
        setExcludeLoggerNames(excludeLoggerNames);

        // Sets the static flags and interceptor switches in ErrorMonitorHelper from this same
        // configuration.
        ErrorMonitorHelper.setDisableLoggerInterceptors(errorConfig);

        // Ignore patterns for logged messages are updated only when message capture is on;
        // otherwise the registry keeps whatever patterns it already had.
        if(errorConfig.isCaptureLoggerErrorAndFatalMessages()){
            StringMatch[] loggerMsgPatternArray = errorConfig.getIgnoreLoggerMsgPatterns();
            // The array is passed to StringMatchUtil.sortByIncreasingCost, and that same reference
            // is then logged and handed to the registry.
            StringMatchUtil.sortByIncreasingCost(loggerMsgPatternArray);

            String loggerMsgPatterns = CollectionHelper.arrayToString(loggerMsgPatternArray);
            logger.info("Setting ignore logger msg patters to : " + loggerMsgPatterns);
            errorRegistry.setIgnoreLoggerMsgPatterns(loggerMsgPatternArray);
        }

        markTransactionAsErrorOnErrorMessageLog = errorConfig.isMarkTransactionAsErrorOnErrorMessageLog();
    }

    public ErrorRegistry getErrorRegistry() {
        return errorRegistry;
    }

    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        logger.info("Setting Error Property [" + propertyName + "] to [" + newPropertyValue + "]");
        if (propertyName.equals(STACK_TRACE_LINE_LIMIT)) {
            this.stackTraceGenerator.setStackTraceLineLimit(StringOperations.safeParseInteger(newPropertyValue,
                    this.stackTraceGenerator.getStackTraceLineLimit()));
        } else if (propertyName.equals(DONT_CAPTURE_URLS_FOR_USER_DEFINED_ERRORS)) {
            // A null or empty value leaves the default URL-capture setting unchanged.
            if ((newPropertyValue != null) && (newPropertyValue.length() > 0)) {
                HttpErrorCodeConfig.setDefaultDontCaptureURL(StringOperations.safeParseBoolean(newPropertyValue,
                        HttpErrorCodeConfig.getDefaultDontCaptureURL()));
            }
        } else if (propertyName.equals("max-urls-per-error-code")) {
            this.maxUrlsKeptPerErrorCode = StringOperations.safeParseInteger(newPropertyValue, maxUrlsKeptPerErrorCode);
        } else if (propertyName.equals("max-error-add-registration-limit")) {
            // Empty values are ignored and an unparsable value falls back to 500; zero or a
            // negative number, such as "0", logs a warning and leaves the ErrorProcessor limit as
            // it was.
            if (!StringOperations.isEmpty(newPropertyValue)) {
                int newErrorADDRegLimit = StringOperations.safeParseInteger(newPropertyValue, 500);
                if (newErrorADDRegLimit <= 0) {
                    logger.warn("max-error-add-registration-limit must be GT 0. Configuration will be ignored");
                    return;
                }
                ErrorProcessor.setErrorADDRegistrationLimit(newErrorADDRegLimit);
            }
        } else {
            logger.warn("Unknown property [" + propertyName + "] - Ignored");
        }
    }

    public boolean isMarkTransactionAsErrorOnErrorMessageLog() {
        return markTransactionAsErrorOnErrorMessageLog;
    }

    public int getMaxUrlsKeptPerErrorCode() {
        return this.maxUrlsKeptPerErrorCode;
    }

    public boolean isCapturingErrorURLs() {
        return capturingErrorURLs;
    }

    /**
     * Sets capturing error urls to true if any of the HTTP error code configurations are set to capture
     * 
     */
    private void setCapturingErrorURLs() {
        // True as soon as any configured code captures URLs, at which point the loop stops;
        // otherwise the static answer from HttpErrorCodeConfig decides.
        boolean newCapturingErrorURLs = false;

        if (this.httpErrorCodeConfigs != null) {
            for (HttpErrorCodeConfig nextConfig : this.httpErrorCodeConfigs) {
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
    
    /**
     * Lookup is delegated to the registry; this class keeps no code-to-key mapping of its own.
     */
    public HttpErrorCodeKey getHttpErrorCodeKey(int errorCode){
        return this.errorRegistry.getHttpErrorCodeKey(errorCode);
    }
    
    public LoggerRuleApplier getLoggerRuleApplier() {
        return this.loggerRuleApplier;
    }
}
