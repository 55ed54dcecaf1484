package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;

public interface InterceptorStatusMediatorStrategy extends IBTDataLifecycleListener {
    void safeReportStatus(boolean success, String className, String methodName,
                          int transformationId, Class clazz);

    /**
     * @param success true if an error did not occur during the type of invocation being reported.
     * @param env     MethodExecutionEnvironment/
     */
    void safeReportStatus(boolean success, MethodExecutionEnvironment env);
}
