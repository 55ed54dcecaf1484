package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

/**
 * This strategy allows the interception execution error status to be reported. The failure ratio for each
 * interceptor is tracked and, once it is greater than the default, the problem interceptor is deactivated.
 */
class FailureRatioStrategy extends FailureCountStrategy {
    private ErrorRatioTracker ratioTracker;

    public FailureRatioStrategy(Neutralizer neutralizer, ErrorSafetyConfiguration errorSafetyConfiguration) {
        super(neutralizer, errorSafetyConfiguration);
        this.ratioTracker = new ErrorRatioTracker();
    }

    @Override
    protected void handleFailure(String className, String methodName, int transformationId, Class clazz) {
        // Negative ids are ignored and never tracked or blacklisted.
        if (transformationId < 0) {
            return;
        }
        ratioTracker.reportFailure(transformationId);
        handleRatioCheck(className, methodName, transformationId);
    }

    /**
     * Called by safeReportStatus inherited from the parent for each success.
     */
    protected void handleSuccess(String className, String methodName, int transformationId) {
        ratioTracker.reportSuccess(transformationId);
    }

    private void handleRatioCheck(String className, String methodName, int transformationId) {
        // Blacklisting is decided per id from its own success and failure counts.
        if (ratioTracker.isRatioGreaterThanDefault(transformationId)) {
            neutralizer.blacklistInstrumentationPoint(className, methodName, transformationId);
        }
    }

    @Override
    public void onTransactionMonitorHotDisable() {
        ratioTracker.onTransactionMonitorHotDisable();
    }

    @Override
    public void onTransactionMonitorHotEnable() {
        ratioTracker.onTransactionMonitorHotEnable();
    }
}
