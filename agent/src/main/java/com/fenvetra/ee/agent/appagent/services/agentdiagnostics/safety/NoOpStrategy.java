/*
 * Supplies an interceptor status mediator that ignores every status report and every hot-enable or
 * hot-disable notice of the transaction monitor, for places that need a strategy object but no
 * error handling.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

public class NoOpStrategy implements InterceptorStatusMediatorStrategy {

    /**
     * The class keeps no state, so this one shared instance can serve every caller.
     */
    public static final NoOpStrategy INSTANCE = new NoOpStrategy();
    
    @Override
    public void safeReportStatus(boolean suspectType, String className,
            String methodName, int transformationIdentifier,
            Class suspectClass) {
        //Do nothing
    }

    @Override
    public void safeReportStatus(boolean suspectType,
            MethodExecutionEnvironment meeEnvironment) {
        //Do nothing
    }

    @Override
    public void onTransactionMonitorHotDisable() {
        //Do nothing
    }

    public void onTransactionMonitorHotEnable() {
        //Do nothing
    }

}
