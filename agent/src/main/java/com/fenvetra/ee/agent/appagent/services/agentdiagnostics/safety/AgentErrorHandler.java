package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.IAgentErrorHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.IAgentLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.reflect.ReflectionUtilityCommon;

/**
 * Routes agent errors to the logger. When error safety is active, it also counts each error per
 * logger and exception class, may silence repeated logging, and raises a per-thread flag once rule
 * suppression is reached.
 */
public class AgentErrorHandler implements IAgentErrorHandler, DoNotObfuscate
{
    private static String CLASS_NAME = "AgentErrorHandler";

    private static AgentAtomicLongImpl debugErrorCount = new AgentAtomicLongImpl(0);
    /**
     * This is set on the current thread when the error rule suppression threshold has been reached.
     */
    private final static ThreadLocal<Boolean> ruleSuppressionReachedTracker = new ThreadLocalWithInitialVal<Boolean>(false);
    /**
     * Keeps track of the fact that the error handler was already called. This is to avoid reentrant code, such as when
     * logging an error.
     */
    private final static ThreadLocal<Boolean> reentrantCheck = new ThreadLocalWithInitialVal<Boolean>(false);

    private IAgentLogger logger;

    private AgentErrorHandler() {
        // cannot be used.
    }

    public AgentErrorHandler(IAgentLogger logger) {
        this.logger = logger;
    }

    public void safeHandleError(Object message, Throwable t, ADLevel level)
    {
        try
        {
            // Marks this thread as inside the handler so safeIsHandleErrorAlreadyCalled can detect
            // reentry, for example an error raised while logging. The finally block always clears
            // it, including on the early return.
            reentrantCheck.set(Boolean.TRUE);

            // Counted before any check, so errors passed straight to the logger are included too.
            debugErrorCount.incrementAndGet();
            if (logger.isDebugEnabled())
            {
                StringBuilder sb = new StringBuilder();
                sb.append("!AgentErrorProcessor.isInitialized() : ").append(!AgentErrorProcessor.isInitialized()).append("\n");
                sb.append("!isLogErrorSuppressionEnabled() : ").append(!isLogErrorSuppressionEnabled()).append("\n");
                sb.append("!isRuleErrorSuppressionEnabled() : ").append(!isRuleErrorSuppressionEnabled()).append("\n");
                sb.append("isLoggerOmittedFromTracking() : ").append(isLoggerOmittedFromTracking()).append("\n");
                sb.append("t == null : ").append(t == null);
            }

            // If error safety is off just pass it up to the logger.
            if (!AgentErrorProcessor.isInitialized() || // if the processor is not initialized then it can't possible
                    // work
                    (!isLogErrorSuppressionEnabled() && !isRuleErrorSuppressionEnabled()) || // if neither is enabled
                                                                                             // no point
                    isLoggerOmittedFromTracking() || // in case we're processing an ADD error.
                    t == null)
            {

                logger.log(level, message, t);
                return;
            }

            // Only reached on the tracking path. Errors handled by plain logging never mark the
            // mediator.
            InterceptorStatusMediator.setErrorOccurred(true);

            // The logger name serves as the install class, so errors are grouped by logger plus
            // exception class.
            String installClassCanonicalName = logger.getName();

            String detectedClassCanonicalName = ReflectionUtilityCommon.getClassCanonicalName(t.getClass());
            ErrorClassKey key = new ErrorClassKey(installClassCanonicalName, detectedClassCanonicalName);

            int transformationId = ErrorSafetyUtil.getTransformationId();
            // report the error and obtain the flags.
            short flags = reportError(key, transformationId, level);
            // Logs when log suppression is off, or when the returned flags still have the log bit
            // (bit 0) set.
            if (!isLogErrorSuppressionEnabled() || isLogErrorSuppressionEnabled() && AgentErrorProcessor.isLoggable(flags))
            {
                logger.log(level, message, t);
            }
            if (logger.isDebugEnabled())
            {
                StringBuilder sb = new StringBuilder();
                sb.append("isRuleErrorSuppressionEnabled() : ").append(isRuleErrorSuppressionEnabled());
                sb.append("!AgentErrorProcessor.isRuleEnabled(flags) : ").append(!AgentErrorProcessor.isRuleEnabled(flags));

                logger.debug(sb.toString());
            }
            // Raises only the per-thread flag. It stays set until
            // safeResetRuleSuppressionThresholdFlag clears it.
            if (isRuleErrorSuppressionEnabled() && !AgentErrorProcessor.isRuleEnabled(flags))
            {
                ruleSuppressionReachedTracker.set(Boolean.TRUE);
            }
        }
        catch (Exception innerThrowable)
        {

            // A failure while tracking must not lose the original error, so the internal failure
            // and the original message are both logged. Any Throwable from logging is swallowed,
            // so this method never throws.
            if (logger != null)
            {
                try
                {
                    logger.log(ADLevel.ERROR, "Error occurred in " + CLASS_NAME + ".handleError", innerThrowable);

                    // Do this again. Just in case it fails to get logged in the next level it would at least be logged
                    // here.
                    logger.log(level, message, t);
                }
                catch (Throwable e)
                {
                    // Ok we are dead in the water here. For some reason we aren't even able to the log to the file.
                    // Let's just make sure we don't throw any exceptions.
                }
            }
        }
        finally
        {
            if (reentrantCheck != null)
            {
                reentrantCheck.set(Boolean.FALSE);
            }
        }
    }

    /**
     * Loggers under the errorsafety namespace, such as AgentErrorProcessor's own, bypass tracking.
     * Tracking them would feed the processor's errors back into itself.
     */
    protected boolean isLoggerOmittedFromTracking()
    {
        String loggerName = logger.getName();
        return loggerName.contains("com.fenvetra.errorsafety.");
    }

    public boolean safeIsHandleErrorAlreadyCalled()
    {
        // Stays false if reading the thread-local fails.
        boolean result = false;
        try
        {
            result = getThreadlocalReentrantCheck();
        }
        catch (Throwable t)
        {
            // Ignore exceptions here.
            if (logger != null)
            {
                try
                {
                    logger.log(ADLevel.ERROR, "Error occurred in AgentErrorHandler", t);
                }
                catch (Throwable throwable)
                {
                    // Ignore
                }
            }
        }
        return result;
    }

    /**
     * This is to prevent any error being logged when logging an error.
     */
    private static Boolean getThreadlocalReentrantCheck()
    {
        // Replaces a null value so callers can unbox the result without a NullPointerException.
        if (reentrantCheck.get() == null)
            reentrantCheck.set(Boolean.FALSE);
        return reentrantCheck.get();
    }

    protected short reportError(ErrorClassKey key, int transformationId, ADLevel level)
    {
        return TransactionMonitoringService.getTransactionMonitor().getErrorMonitor().getErrorRegistry().getAgentErrorProcessor().reportError(key, transformationId, level);
    }

    protected boolean isLogErrorSuppressionEnabled()
    {
        return ErrorSafetyConfiguration.getInstance().isLogErrorSuppressionEnabled();
    }

    protected boolean isRuleErrorSuppressionEnabled()
    {
        return ErrorSafetyConfiguration.getInstance().isRuleErrorSuppressionEnabled();
    }

    /**
     * Whether the rule suppression threshold was reached on the current thread.
     */
    public static boolean safeIsErrorFlagRaised()
    {
        boolean result = false;
        try
        {
            // Any failure, including unboxing a null, falls through to the catch and yields false.
            return ruleSuppressionReachedTracker.get();
        }
        catch (Throwable t)
        {
            // Ignore
        }
        return result;
    }

    public static void safeResetRuleSuppressionThresholdFlag()
    {
        try
        {
            ruleSuppressionReachedTracker.set(Boolean.FALSE);
        }
        catch (Throwable t)
        {
            // Ignore
        }
    }

    public static long getDebugErrorCount()
    {
        return debugErrorCount.get();
    }

}
