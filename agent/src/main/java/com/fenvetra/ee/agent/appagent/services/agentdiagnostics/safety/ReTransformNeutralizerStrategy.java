/*
 * Neutralizes faulty instrumentation on JVMs that support re-transform.
 * blacklistInstrumentationPoint looks up the transformation info for an id, adds the class, method
 * and descriptor to the blacklist filter of each matching rule, and queues the class with a
 * BatchReTransformer. A ReTransformCounter caps these re-transforms per minute; when it reports
 * being over the limit, rule suppression is switched off in ErrorSafetyConfiguration instead of
 * queuing. revertAllInstrumentationNeutralization clears every rule's blacklist, purges the error
 * trackers of the freed transformation ids and re-queues the classes that had been excluded.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.bciengine.TimeoutWaitingForLockException;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodExcludeFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.ArrayUtils;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.List;
import java.util.Set;

class ReTransformNeutralizerStrategy extends ANeutralizerStrategy {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.errorsafety.ReTransformNeutralizerStrategy");

    private BatchReTransformer batchReTransformer;
    private final ReTransformCounter reTransformCounter;

    ReTransformNeutralizerStrategy() {
        batchReTransformer = new BatchReTransformer();

        // The counter's per-minute reset runs on the agent-wide global scheduler.
        IAgentScheduledExecutorService scheduler = AgentSchedulerManager.getAgentGlobalScheduler();
        reTransformCounter = new ReTransformCounter(scheduler);
    }

    /**
     * Disables the faulty instrumentation point.
     */
    public void blacklistInstrumentationPoint(String className, String methodName, int transformationId) {
        TransformationInfo transformationInfo = getTransformationInfo(transformationId);
        // An unknown id is only logged; nothing is blacklisted or counted.
        if (transformationInfo == null) {
            logger.warn("TransformationInfo not found for transformation id: " +  transformationId);
            return;
        }

        // Without matching rules there is no filter to record the exclusion in, so the call ends
        // here.
        if (transformationInfo.getMatchingTransformationRules() == null || transformationInfo.getMatchingTransformationRules().length == 0) {
            logger.warn("No matching transformation rules found with TransformationInfo, id=" +  transformationId);
            return;
        }
        String methodDescriptor = transformationInfo.getMethodInfo().getDesc();
        for (AClassTransformationRule matchingRule : transformationInfo.getMatchingTransformationRules()) {
            // Ensure class is not blacklisted already
            String internalClassName = ClassMethodExcludeFilter.convertToSlashNotation(className);
            // Points already excluded for this rule are skipped, so a repeated error for the same
            // point neither queues another re-transform nor counts toward the limit.
            if (!matchingRule.getBlackListedClassMethodFilter().excludeClassAndMethodCall(internalClassName, methodName, methodDescriptor)) {
                // The exclusion is recorded before the limit check, so it stays in the filter even
                // when the limit blocks the re-transform and suppression is disabled instead.
                matchingRule.getBlackListedClassMethodFilter().addClassMethodPairToExclude(className, methodName, methodDescriptor, transformationId);
                if (!reTransformCounter.isWithinLimits()) {
                    logger.warn("Neutralization limit of [" + reTransformCounter.getMax() + "] hit! Disabling instrumentation neutralization.");
                    ErrorSafetyConfiguration.getInstance().disableRuleSuppression();
                }
                else {
                    batchReTransformer.queueForReTransform(className, methodName, methodDescriptor, transformationId);
                    // The count rises only after a re-transform is queued, so exclusions refused
                    // by the limit are not counted.
                    reTransformCounter.getCounterTracker().getCountThisMinute().incrementAndGet();
                }
            }
        }
    }

    public void revertAllInstrumentationNeutralization() {
        try {
            Set<AClassTransformationRule> rules = getBciEngineService().geTransformationRuleEngine().getTransformationRules();
            for (AClassTransformationRule rule : rules) {
                // The excluded class names are read before the reset below clears them; afterwards
                // they could no longer be found for re-transforming.
                String[] classNameArray = rule.getBlackListedClassMethodFilter().getExcludedClassNameArray();
                //
                // Reverts all exclusions made for this rule by resetting its BlacklistedClassMethodFilter.
                //
                List<ADInteger> associatedTransformationIds = rule.getBlackListedClassMethodFilter().reset();
                // reset returns the transformation ids whose exclusions were removed, and their
                // error trackers are purged so counting starts again from scratch.
                getAgentErrorProcessor().purgeTrackers(associatedTransformationIds);
                // Rules with no exclusions need no re-transform.
                if (classNameArray != null && classNameArray.length > 0) {
                    logger.info("Re-enabling instrumentation for " + ArrayUtils.arrayFriendlyToString(classNameArray));
                    //Re-transform all classes that were excluded
                    batchReTransformer.queueForReTransform(classNameArray);
                }
            }
        } catch (TimeoutWaitingForLockException e) {
            // A lock timeout ends the whole loop, so rules not yet reached keep their exclusions.
            logger.error(String.format("%s caught in revertAllInstrumentationNeutralization", e), e);
        }
    }

    private IBCIEngineService getBciEngineService() {
        return TransactionMonitoringService.getTransactionMonitor().getBciEngine();
    }

    /**
     * Nothing is cleared here: exclusions, queued re-transforms and the per-minute count all stay
     * as they are.
     */
    public void reset() {
        //do nothing
    }

    @Override
    public void onTransactionMonitorHotDisable() {
        // The hot-disable notice is passed on to the batch re-transformer.
        if (batchReTransformer != null) {
            batchReTransformer.onTransactionMonitorHotDisable();
        }
    }

    /**
     * Hot enable needs no work here.
     */
    public void onTransactionMonitorHotEnable() { /*Do nothing*/ }
}
