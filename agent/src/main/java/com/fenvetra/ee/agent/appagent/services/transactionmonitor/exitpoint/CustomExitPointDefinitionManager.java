/*
 * Keeps the custom exit-point definitions known to the agent, keyed by definition id, and marks
 * which of them were registered as custom activity exit points. It also looks up transformation
 * information through the BCI engine's rule engine. It holds a registry of
 * TurboExitPointRuleContext objects whose caches TurboCacheCleaner empties when run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CustomExitPointDefinitionManager {

    private final ADConcurrentHashMap<Long, CustomExitPointDefinition> customExitPointIdVsDefinition =
            new ADConcurrentHashMap<Long, CustomExitPointDefinition>();


    /**
     * Ids registered through addCustomActivityExitPointDefinition; those definitions are also in
     * the id map, so this set only tags a subset of it.
     */
    private final Set<Long> customActivityExitPointId = new HashSet<Long>();

    private final ITransformationRuleEngine transformationEngine;

    /**
     * Static, so every manager instance and the static cleaner share one context registry; a later
     * put for the same exit id replaces the earlier context.
     */
    private static final ADConcurrentHashMap<Long, TurboExitPointRuleContext> turboExitContexts =
            new ADConcurrentHashMap<Long, TurboExitPointRuleContext>();

    @Inject
    public CustomExitPointDefinitionManager(IBCIEngineService bciEngine) {
        // The rule engine is fetched once at construction and reused for every transformation
        // lookup.
        this.transformationEngine = bciEngine.geTransformationRuleEngine();
    }

    /**
     * Returns the live map itself, so callers see later registrations and can change it.
     */
    public ADConcurrentHashMap<Long, CustomExitPointDefinition> getExitPointIdVsDefinition() {
        return this.customExitPointIdVsDefinition;
    }

    public Set<Long> getCustomActivityExitPointIds() {
        return customActivityExitPointId;
    }

    public CustomExitPointDefinition getCustomExitPointDefinitionForId(long id) {
        return this.customExitPointIdVsDefinition.get(id);
    }

    public void addCustomActivityExitPointDefinition(CustomExitPointDefinition customExitPointDefinition) {
        customActivityExitPointId.add(customExitPointDefinition.getId());
        customExitPointIdVsDefinition.put(customExitPointDefinition.getId(), customExitPointDefinition);
    }

    public void addCustomExitPointDefinition(CustomExitPointDefinition customExitPointDefinition) {
        // A definition whose id is already present replaces the earlier one; the activity set is
        // left as it is.
        customExitPointIdVsDefinition.put(customExitPointDefinition.getId(), customExitPointDefinition);
    }

    protected TransformationInfo getTransformationInfo(int transformationId) {
        return transformationEngine.getTransformationInfo(transformationId);
    }

    public ADConcurrentHashMap<Long, TurboExitPointRuleContext> getTurboExitContexts() {
        return turboExitContexts;
    }

    public void putTurboExitContext(long exitId, TurboExitPointRuleContext exitPointRuleContext) {
        turboExitContexts.put(exitId, exitPointRuleContext);
    }

    protected static class TurboCacheCleaner implements IAgentRunnable {
        @Override
        public void run() {
            // Each context's cache is cleared but the context itself stays registered.
            Collection<TurboExitPointRuleContext> turboExitContextCollection = CollectionHelper.getAllValues(turboExitContexts);
            for (TurboExitPointRuleContext turboExitPointRuleContext : turboExitContextCollection) {
                turboExitPointRuleContext.clearCache();
            }
        }
    }
}
