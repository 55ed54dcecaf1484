/*
 * Base for neutralizer strategies, giving them shortcuts into the transaction monitor: the agent
 * error processor reached through the error monitor's registry, transformation info looked up by
 * id in the BCI engine's rule engine, and the processor's error values.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import java.util.Collection;

abstract class ANeutralizerStrategy implements NeutralizerStrategy
{
    protected AgentErrorProcessor getAgentErrorProcessor() {
        return TransactionMonitoringService.getTransactionMonitor().getErrorMonitor().getErrorRegistry().getAgentErrorProcessor();
    }

    protected TransformationInfo getTransformationInfo(int transformationId) {
        return TransactionMonitoringService.getTransactionMonitor().getBciEngine().geTransformationRuleEngine().getTransformationInfo(transformationId);
    }

    protected Collection<ErrorValue> getErrorValuesToProcess() {
        // One ErrorValue per ADD name that has reported an error; entries are added in reportError
        // and dropped by purgeTracker and reset.
        Collection<ErrorValue> valuesToProcess = getAgentErrorProcessor().getAddNameVsCounter().values();
        return valuesToProcess;
    }


}
