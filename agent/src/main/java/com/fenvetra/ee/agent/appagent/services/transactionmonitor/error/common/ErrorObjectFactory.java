/*
 * Turns raw error sources into IErrorObject instances for transaction monitoring. getErrorObject
 * picks a path by runtime type. A Throwable is first screened by the registered
 * ErrorRegistryConfig, then wrapped with scrubbing filters in a ProxyErrorObject and marked as a
 * transaction error or not using the ignore-exceptions configuration. HTTP error code configs are
 * cached per context, error page configs are masked, and agent internal errors pass through
 * unchanged. All state is static and shared across threads: the setters swap configuration through
 * atomic references, and the data scrubber is created lazily on the first getErrorObject call.
 * registerErrorRegistryConfig must run before any Throwable is passed in.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AgentInternalError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorPageConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorPageObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.HttpErrorCodeObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.ThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.agent.util.scrub.SensitiveMessageConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicReferenceImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;
import com.fenvetra.ee.util.spi.IAgentAtomicReference;

import java.util.Set;

/**
 * This is a factory class for various types of error objects
 */
public class ErrorObjectFactory {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.ErrorObjectFactory");

    /*
     * the data scrubber manager for all errors
     */
    private static SensitiveDataScrubber sensitiveDataScrubber = null;

    /*
     * a cache of known ErrorObjects
     */
    private static ADConcurrentHashMap<String, HttpErrorCodeObject> httpErrorCodeCache = new BoundedConcurrentHashMap<String, HttpErrorCodeObject>(500, "TransactionMonitoringService",
            "ErrorObjectFactory-httpErrorCodeCache-limit");

    // The current configuration of exceptions to ignore
    private static IAgentAtomicReference<IgnoreExceptionsConfiguration> ignoreExceptionConfigurationAtomicReference = new AgentAtomicReferenceImpl<IgnoreExceptionsConfiguration>();

    // Logger messages matching one of these patterns are ignored
    private static IAgentAtomicReference<StringMatch[]> ignoreLoggerMsgPatternSet = new AgentAtomicReferenceImpl<StringMatch[]>();

    /**
     * Stays null until registerErrorRegistryConfig is called; getErrorObject dereferences it for
     * every Throwable.
     */
    private static IAgentAtomicReference<ErrorRegistryConfig> errorRegistryConfig;

    /**
     * Every member is static, so instances are never needed.
     */
    private ErrorObjectFactory() {

    }

    /**
     * Builds a complete new configuration and publishes it with one atomic set, so a concurrent
     * ignore call sees either the old or the new configuration, never a mix.
     */
    public static void setIgnoreExceptions(String[] ignoredExceptionClassNames,
                                           StringMatch[] ignoredMsgPatterns) {

        // ignoredExceptionClassNames: Must exactly match the exception classname OR * must be used as wildcard to match any

        IgnoreExceptionsConfiguration newIgnoreExceptionsConfiguration = new IgnoreExceptionsConfiguration(ignoredExceptionClassNames, ignoredMsgPatterns);

        ignoreExceptionConfigurationAtomicReference.set(newIgnoreExceptionsConfiguration);
    }

    /**
     * Replaces the whole pattern array at once; passing null or an empty array makes
     * isMessageIgnored return false for every message.
     */
    public static void setIgnoreLoggerMsgPatterns(StringMatch[] ignoreLoggerMsgPatterns) {
        ignoreLoggerMsgPatternSet.set(ignoreLoggerMsgPatterns);
    }

    /**
     * Decides only whether an error counts as a transaction error; getErrorObject still returns it
     * when this is true. A "*" entry is tried first and matches on message alone. Then the entry
     * for the exact class name is used. For example, if IOException is configured with only a
     * message pattern, an IOException("timeout") that has no cause is ignored when the pattern
     * matches, but the same exception carrying a cause is not.
     */
    private static boolean ignore(Throwable t) {

        boolean isTraceEnabled = logger.isTraceEnabled();

        IgnoreExceptionsConfiguration ignoreExceptionsConfiguration = (IgnoreExceptionsConfiguration) ignoreExceptionConfigurationAtomicReference.get();

        if (ignoreExceptionsConfiguration != null) {

            // The wildcard does not end the check when its message fails to match; the exact
            // class-name lookup below still runs.
            if (ignoreExceptionsConfiguration.allExceptionsWildcardPresentField) {

                IgnoreExceptionConfig ignoreExceptionConfig = ignoreExceptionsConfiguration.ignoredExceptions.get("*");

                if (ignoreExceptionConfig.patternMatchFoundInMessage(t)) {
                    return Boolean.TRUE;
                } else {
                    if (isTraceEnabled) logger.trace("Wild card * present in exception class but did not match");
                }
            }

            // The lookup uses the throwable's own class name, so a subclass is not matched by an
            // entry for its superclass.
            final String exceptionClassName = ReflectionUtilityCommon.getName(t.getClass());

            IgnoreExceptionConfig ignoreExceptionConfig = ignoreExceptionsConfiguration.ignoredExceptions.get(exceptionClassName);

            if (ignoreExceptionConfig != null) {
                // A class-name entry with neither message nor cause configured ignores every
                // exception of that class.
                if (!ignoreExceptionConfig.causeConfigured && !ignoreExceptionConfig.msgPatternConfigured) {
                    return Boolean.TRUE;  // this exception is configured with no message or cause, so ignore regardless
                } else {
                    if (ignoreExceptionConfig.msgPatternConfigured) {
                        // When both message and cause are configured and the combined match fails,
                        // the else branch still ignores the exception if it has no real cause and
                        // its message matches.
                        if (ignoreExceptionConfig.causeConfigured && ignoreExceptionConfig.messageAndCauseMatchFoundInException(t)  // if both msg and cause have been configured
                                ) {
                            return Boolean.TRUE;
                        } else {
                            Throwable cause = t.getCause();

                            if (isTraceEnabled && !ignoreExceptionConfig.causeConfigured && cause != null && cause != t) {
                                logger.trace("Cause not configured but cause in exception is not empty.");
                            }

                            // A cause equal to the throwable itself is treated the same as no
                            // cause.
                            if ((cause == null || cause == t) &&
                                    ignoreExceptionConfig.patternMatchFoundInMessage(t)) {
                                return Boolean.TRUE;
                            }
                        }
                    } else if (isTraceEnabled) {
                        // A cause configured without a message pattern never leads to an ignore.
                        logger.trace("The ignore message pattern is not configured while the cause is configured.  So unable to ignore the exception");
                    }
                }
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Called at the start of every getErrorObject, so the scrubber exists before any filters or
     * masking are requested. It uses the injected scrubber when the injector is available;
     * otherwise it logs an error and falls back to a default SensitiveDataScrubber.
     */
    private static void initializeDataScrubber() {
        // init the data scrubber manager
        if (sensitiveDataScrubber == null) {
            ServiceComponent dagger = LifeCycleManager.getInjector();
            synchronized(ErrorObjectFactory.class) {
                if(dagger != null){
                    sensitiveDataScrubber = LifeCycleManager.getInjector().getSensitiveDataScrubber();
                }  else {
                    // The RuntimeException is passed only so the log records a stack trace showing
                    // where the scrubber was first needed.
                    logger.error("SensitiveDataScrubber was not properly initialized, data will not be properly masked.", new RuntimeException());
                    sensitiveDataScrubber = new SensitiveDataScrubber();
                }
            }
        }
    }

    /**
     * @param errorObject - the source object for creating the actual error object
     * @param context the error context
     * @return the appropriate error object, or <code>null</code> if the throwable is to be ignored
     */
    public static IErrorObject getErrorObject(Object errorObject, String context) {

        // Must run before either branch that touches sensitiveDataScrubber (Throwable and
        // ErrorPageConfig).
        initializeDataScrubber();

        if (errorObject instanceof Throwable) {
            // ErrorRegistryConfig.ignoreException drops the error entirely and returns null.
            // ErrorObjectFactory.ignore, further down, only clears the transaction-error flag on
            // an error that is still reported.
            Throwable t = (Throwable) errorObject;

            //discard the error object if it refers to something we want to ignore
            if (errorRegistryConfig.get().ignoreException(t)) {
                return null;
            }

            // get the transaction monitor
            ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();

            // get the current transaction context
            ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();

            // The filters are looked up for the raw object and handed to the proxy, which applies
            // them rather than changing the wrapped object.
            ThrowableErrorObject throwableErrorObject = new ThrowableErrorObject(t, context);
            //Get possible filters
            Set<SensitiveMessageConfig> filters = sensitiveDataScrubber.getFiltersForObject(throwableErrorObject);
            //wrap the throwable error object within the proxy
            ProxyErrorObject proxy = new ProxyErrorObject(throwableErrorObject, filters);

            //set application error if the error is outside the context of a transaction
            if (ctc == null) {
                proxy.setApplicationErrorEvent(true);
            }

            // Both branches set the flag explicitly, so the proxy's value never depends on its
            // default.
            if (ErrorObjectFactory.ignore(t)) {
                proxy.setIsTransactionError(false);
            } else {
                proxy.setIsTransactionError(true);
            }

            return proxy;
        } else if (errorObject instanceof HttpErrorCodeConfig) {
            HttpErrorCodeConfig hec = (HttpErrorCodeConfig) errorObject;
            // A config that already carries its own error object bypasses the cache.
            if (hec.getHttpErrorCodeObject() != null) {
                return hec.getHttpErrorCodeObject();
            }
            // The cache is keyed by context alone, so later configs with the same context reuse
            // the object built for the first one. The map is constructed with a bound of 500.
            HttpErrorCodeObject httpErrorCodeObject = httpErrorCodeCache.get(context);
            if (httpErrorCodeObject == null) {
                httpErrorCodeObject = new HttpErrorCodeObject(hec, context);
                httpErrorCodeCache.put(context, httpErrorCodeObject);
            }
            return httpErrorCodeObject;
        } else if (errorObject instanceof ErrorPageConfig) {
            ErrorPageConfig ep = (ErrorPageConfig) errorObject;
            // A new ErrorPageObject is built on every call and then run through the scrubber's
            // masking.
            return sensitiveDataScrubber.maskErrorObjectIfSensitive(new ErrorPageObject(ep, context));
        } else if (errorObject instanceof AgentInternalError) {
            return (IErrorObject) errorObject;
        } else {
            // A null errorObject also ends up here, because instanceof is false for null.
            throw new IllegalArgumentException(errorObject + " is not an supported error object type");
        }
    }

    /**
     * Returns true on the first pattern that matches and false when no patterns are set. The
     * message is passed to each StringMatch as given.
     */
    public static boolean isMessageIgnored(String message){

        StringMatch[] ignoreLoggerMsgPatterns = (StringMatch[]) ignoreLoggerMsgPatternSet.get(); // will be null if not yet set

        if(ignoreLoggerMsgPatterns != null &&ignoreLoggerMsgPatterns.length > 0){
            for(StringMatch match : ignoreLoggerMsgPatterns){
                if(match.matchString(message)){
                    return true;
                }
            }
        }

        return false;
    }
    

    /**
     * Replaces the reference holder itself rather than calling set on it, so each registration
     * installs a fresh atomic reference.
     */
    public static void registerErrorRegistryConfig(ErrorRegistryConfig config) {
        ErrorObjectFactory.errorRegistryConfig = new AgentAtomicReferenceImpl<ErrorRegistryConfig>(config);
    }
}
