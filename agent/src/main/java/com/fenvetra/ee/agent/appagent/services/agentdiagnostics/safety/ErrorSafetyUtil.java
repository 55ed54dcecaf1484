package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

/**
 * Utility methods for making error safety operations simpler
 */
class ErrorSafetyUtil {

    /**
     * Returns the transformation id currently being executed. The id from FastMethodInterceptorDelegatorBoot is
     * used first; if that is 0, the one from MethodInterceptorDelegatorBoot; if that is 0 as well,
     * Integer.MAX_VALUE.
     */
    public static int getTransformationId() {

        int transformationId = FastMethodInterceptorDelegatorBoot.getTransformationId();
        // Zero means no id is set on that path, so the other boot delegator is tried next.
        if(transformationId == 0) {
            transformationId = MethodInterceptorDelegatorBoot.getTransformationId();
            if(transformationId == 0) {
                // Integer.MAX_VALUE marks "no current transformation" so callers never see 0.
                transformationId = Integer.MAX_VALUE;
            }
        }
        return transformationId;
    }

    /**
     * Each step of this chain is dereferenced without a null check, so it must only be called once
     * the transaction monitor is up.
     */
    public static AgentErrorProcessor getAgentErrorProcessor() {
        return TransactionMonitoringService.getTransactionMonitor().getErrorMonitor().getErrorRegistry().getAgentErrorProcessor();
    }
}
