package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;

public class InterceptorStatusMediator {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.errorsafety.InterceptorStatusMediator");
    protected static volatile Neutralizer neutralizer; // Accessed by InterceptorHealthMediator
    protected static volatile InterceptorStatusMediatorStrategy mediatorStrategy = NoOpStrategy.INSTANCE;
    protected static ErrorSafetyConfiguration errorSafetyConfiguration;
    protected static AgentErrorProcessor errorProcessor;
    protected static volatile boolean useRatioTracking = false;
    protected static volatile boolean errorOccurred = false;

    public static Neutralizer getNeutralizer() {
        return neutralizer;
    }

    static void alertErrorsNeutralized(int errorsNeutralized, ADConcurrentSet<Integer> transformationIds) {
        if (errorProcessor != null) {
            if(errorProcessor.alertErrorsNeutralized(errorsNeutralized, transformationIds)) {
                // The error flag is cleared only if the processor accepts the neutralization.
                errorOccurred = false;
            }
        }
    }

    static void alertErrorNeutralized(int transformationId) {
        if (errorProcessor != null) {
            if (errorProcessor.alertErrorNeutralized(transformationId)) {
                errorOccurred = false;
            }
        }
    }

    /**
     * Reports the interceptor status to the current strategy if an error has occurred: as a failure when the
     * error flag is raised, otherwise as a success when ratio tracking is in use.
     *
     * @param   className           the class of the interceptor that had a problem
     * @param   methodName          the method of the interceptor that had a problem
     * @param   transformationId    the transformation id of the interception point
     * @param   callerClassLoader   the caller class
     *
     * @see #mediatorStrategy
     */
    public static void safeReportStatus(String className, String methodName,
                                        int transformationId, Class callerClassLoader) {

        try {
            // Fast exit: without a pending error, nothing is reported, not even ratio-tracking
            // successes.
            if(!errorOccurred){
                return;
            }
            if (AgentErrorHandler.safeIsErrorFlagRaised()) {
                mediatorStrategy.safeReportStatus(false, className, methodName, transformationId, callerClassLoader);
                // The flag is reset after the failure is handed over, so the next breach needs a
                // fresh error.
                AgentErrorHandler.safeResetRuleSuppressionThresholdFlag();
                return;
            }

            if (useRatioTracking) {
                mediatorStrategy.safeReportStatus(true, className, methodName, transformationId, callerClassLoader);
                return;
            }
        } catch (Throwable t) {
            try {
                logger.error("Error occurred while attempting to report Interceptor execution status", t);
            } catch (Throwable t2) {
            }
        }
    }

    public static void safeReportStatus(MethodExecutionEnvironment env) {
        try {
            // errorOccurred is left set here, so later calls may report again.
            if(!errorOccurred){
                return;
            }
            if (AgentErrorHandler.safeIsErrorFlagRaised()) {
                mediatorStrategy.safeReportStatus(false, env);
                AgentErrorHandler.safeResetRuleSuppressionThresholdFlag();
                return;
            }

            if (useRatioTracking) {
                mediatorStrategy.safeReportStatus(true, env);
                return;
            }
        } catch (Throwable t) {
            try {
                logger.error("Error occurred while attempting to report Interceptor execution status", t);
            } catch (Throwable t2) {
            }
        }
    }

    /**
     * Switches to FailureRatioStrategy unless it is already in use.
     */
    static synchronized void transitionToRatioTrackingStrategy() {
        // Guards against replacing an existing ratio tracker and losing its counts.
        if (!(mediatorStrategy instanceof FailureRatioStrategy)) {
            logger.info("Transitioning to failure ratio tracking");
            useRatioTracking = true;
            mediatorStrategy = new FailureRatioStrategy(neutralizer, errorSafetyConfiguration);
        }
    }

    public static synchronized void setMediatorStrategy(InterceptorStatusMediatorStrategy newMediatorStrategy) {
        mediatorStrategy = newMediatorStrategy;
    }

    public static InterceptorStatusMediatorStrategy getMediatorStrategy() {
        return mediatorStrategy;
    }

    /**
     * Stores the AgentErrorProcessor that receives the interceptor errors/neutralized info, creates the neutralizer
     * and starts with the failure count strategy.
     *
     * @param errorProcessorInstance the error processor to report to
     */
    static synchronized void initialize(AgentErrorProcessor errorProcessorInstance) {
         // Must run before any report; until then the no-op strategy is used and the neutralizer
         // is null.
         errorProcessor = errorProcessorInstance;
         neutralizer = new Neutralizer();
         errorSafetyConfiguration = ErrorSafetyConfiguration.getInstance();
         mediatorStrategy = new FailureCountStrategy(neutralizer, errorSafetyConfiguration);
    }

    /**
     * Switches to an inert strategy that won't do anything until it gets re-enabled.
     */
    public static synchronized void onTransactionMonitorHotDisable() {
        if (neutralizer != null) {
            neutralizer.onTransactionMonitorHotDisable();
        }
        if (mediatorStrategy != null) {
            // The no-op strategy is installed only if a strategy existed, so a null strategy stays
            // null.
            mediatorStrategy = NoOpStrategy.INSTANCE;
        }
        errorOccurred = false;
    }

    public static synchronized void onTransactionMonitorHotEnable() {
        // Ratio tracking is not restored, but useRatioTracking keeps its old value, so successes
        // may reach a count strategy that ignores them.
        mediatorStrategy = new FailureCountStrategy(neutralizer, errorSafetyConfiguration);
    }

    /**
     * Sets the errorOccurred flag from other classes.
     *
     * @param hasErrorOccurred the new flag value
     */
    public static void setErrorOccurred(boolean hasErrorOccurred) {
        errorOccurred = hasErrorOccurred;
    }

    /**
     * Restores the failure count strategy and clears the error flag.
     */
    public static synchronized void reset() {
        // useRatioTracking is left unchanged when no strategy is set.
        if (mediatorStrategy != null) {
            mediatorStrategy = new FailureCountStrategy(neutralizer, errorSafetyConfiguration);
            useRatioTracking = false;
        }
        errorOccurred = false;
    }
}
