/*
 * This is the strategy InterceptorStatusMediator starts with. safeReportStatus sends successes to
 * handleSuccess, which is an empty hook here, and failures to handleFailure, which acts only when
 * AgentErrorHandler's error flag is raised. At that point it either hands over to failure-ratio
 * tracking through InterceptorStatusMediator, when the configuration enables it, or blacklists the
 * instrumentation point through the Neutralizer. Subclasses change the behaviour by overriding the
 * two hooks.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/** This strategy allows the interceptor execution error status to be reported. After the number of errors reach
 * a threshold, the error occurring interceptors are disabled.
 */
class FailureCountStrategy implements InterceptorStatusMediatorStrategy {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.errorsafety.FailureCountStrategy");
    protected Neutralizer neutralizer;
    protected ErrorSafetyConfiguration errorSafetyConfiguration;

    public FailureCountStrategy(Neutralizer neutralizer, ErrorSafetyConfiguration errorSafetyConfiguration) {
        this.neutralizer = neutralizer;
        this.errorSafetyConfiguration = errorSafetyConfiguration;
    }

    /**
     * @see InterceptorStatusMediatorStrategy#safeReportStatus(boolean, String, String, int, Class)
     */
    public void safeReportStatus(boolean success, String className, String methodName,
                              int transformationId, Class clazz) {
        // Every Throwable is caught, and a failure while logging is swallowed too, so reporting
        // never throws back into the instrumented code that called it.
        try {
            // Successes are passed to handleSuccess, which does nothing in this strategy.
            if (success) {
                handleSuccess(className, methodName, transformationId);
                return;
            }
            handleFailure(className, methodName, transformationId, clazz);
        } catch (Throwable t) {
            try {
                logger.error("Error occurred while attempting to report Interceptor execution status", t);
            } catch (Throwable t2) {
            }
        }
    }

    protected void handleSuccess(String className, String methodName, int transformationId) {
    }

    protected void handleFailure(String className, String methodName, int transformationId, Class clazz) {
        // Failures reported while the error flag is down are ignored entirely.
        if (!isRuleSuppressionThresholdBreached()) {
            return;
        }
        if (errorSafetyConfiguration.isFailureRatioTrackingEnabled()) {
            // The transition swaps the mediator's strategy; the point that triggered it is not
            // blacklisted by this call.
            transitionToRatioTrackingStrategy();
            return;
        }
        neutralizer.blacklistInstrumentationPoint(className, methodName, transformationId);
    }

    private void transitionToRatioTrackingStrategy() {
        InterceptorStatusMediator.transitionToRatioTrackingStrategy();
    }

    protected boolean isRuleSuppressionThresholdBreached() {
        return AgentErrorHandler.safeIsErrorFlagRaised();
    }

    @Override
    public void safeReportStatus(boolean success, MethodExecutionEnvironment env) {
        // This overload takes the id from ErrorSafetyUtil, which falls back to Integer.MAX_VALUE
        // when neither delegator has one, and passes no class.
        int transformationId = ErrorSafetyUtil.getTransformationId();
        safeReportStatus(success, env.getClassName(), env.getMethodName(), transformationId, null);
    }

    public void setErrorSafetyConfiguration(ErrorSafetyConfiguration errorSafetyConfig) {
        this.errorSafetyConfiguration = errorSafetyConfig;
    }

    void setNeutralizer(Neutralizer neutralizer) {
        this.neutralizer = neutralizer;
    }

    @Override
    public void onTransactionMonitorHotDisable() {
        // Null-guarded because both the constructor and setNeutralizer accept whatever value they
        // are given.
        if (neutralizer != null) {
            neutralizer.onTransactionMonitorHotDisable();
        }
    }

    @Override
    public void onTransactionMonitorHotEnable() {
        //Do nothing
    }
}
