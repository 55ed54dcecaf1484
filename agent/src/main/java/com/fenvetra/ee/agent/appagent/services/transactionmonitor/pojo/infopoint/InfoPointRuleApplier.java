/*
 * Turns POJO information point configurations into bytecode transformation rules and passes them
 * to the BCI engine through a BCIRuleApplier. Construction binds one
 * POJOInformationPointInterceptor, sharing the injected rate limit manager, as the fast
 * interceptor instance. Each applyRules call opens a rule set, builds one rule per POJO config,
 * keeps existing rules whose context reports that no new transformation is needed, removes every
 * other existing information point rule, then finishes the set. The contexts of newly applied
 * rules are registered as enable/disable listeners with the life cycle manager.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.BCIMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.AClassTransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.builtin.basicclasssfilters.ModuleNameMatchClassFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.InfoPointGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;
import com.fenvetra.ee.util.dtoconvert.POJOMethodDefinitionConvert;

import dagger.CustomImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Apply the POJO information point rules to the IBCIEngineService
 */
@CustomImpl
@Singleton
public class InfoPointRuleApplier {
    private final static IADLogger logger = ADLoggerFactory.getLogger(
            "com.fenvetra.tm.InfoPointRuleApplier");


    private final IBCIEngineService bciEngine;
    private final ILifeCycleManager lifeCycleManager;

    private final BCIRuleApplier bciRuleApplier;

    private final IJava9Util java9Util;

    /**
     * Stays true until the first applyRules call reaches finishApplyingNewSet; if that call throws
     * first, the next call starts a new set again.
     */
    private boolean isNewBCIRuleApplier;
    
    @Inject
    public InfoPointRuleApplier(IBCIEngineService bciEngineService,
                                AgentKernel agentKernel,
                                IJava9Util java9Util,
                                InfoPointRateLimitManager rateLimitManager,
                                InformationPointConfiguration informationPointConfiguration) {
        this.bciEngine = bciEngineService;
        this.bciRuleApplier = new BCIRuleApplier(logger, bciEngineService);
        this.lifeCycleManager = agentKernel.getLifeCycleManager();
        this.java9Util = java9Util;

        // The interceptor gets the same InfoPointRateLimitManager that
        // InformationPointConfiguration updates, so rate limit property changes reach intercepted
        // calls.
        POJOInformationPointInterceptor interceptor = new POJOInformationPointInterceptor(rateLimitManager);

        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(interceptor);
        isNewBCIRuleApplier = true;
    }



    /**
     * Gets all of the POJO information points from the passed in {@link InfoPointGathererConfig}s and applies them
     * using whatever information point injector is specified in the rule for injecting
     * appropriately.
     * @param infoPointConfigs all the information point configurations to apply
     */
    public void applyRules(Collection<InfoPointGathererConfig> infoPointConfigs) {
        try {
            if(isNewBCIRuleApplier) {
                bciRuleApplier.startApplyingNewSet();
            }else {
                bciRuleApplier.startModifyingCurrentSet();    
            }            
            // Existing information point rules keyed by context. Matched entries are removed in
            // the loop, so what is left at the end is the set of rules to drop. The lookup depends
            // on a freshly built context being equal to the stored one.
            Map<InformationPointRuleContext, AClassTransformationRule> mapOfExistingRules = getMapOfIPContextToTransformationRule(
                    bciRuleApplier.getCurrentTransformationRules());

            for (InfoPointGathererConfig infoPointConfig : infoPointConfigs) {
                // Configs with a JSON definition are skipped here; if an existing rule has a
                // context equal to theirs, it stays in the map and is removed below.
                if (infoPointConfig.getJsonDefinition() != null) {
                    continue;
                }
                logger.info("Applying InfoPointGathererConfig [ " + infoPointConfig.getId() + " , " + infoPointConfig.getName() + " , " + infoPointConfig.getMethodDefinition() + " ]");

                // The context key is the config id as a string, for example id 42 becomes "42".
                InformationPointRuleContext infoPointRuleContext = new InformationPointRuleContext(
                        String.valueOf(infoPointConfig.getId()));
                infoPointRuleContext.setName(infoPointConfig.getName());
                infoPointRuleContext.setMethodDefinition(infoPointConfig.getMethodDefinition());
                infoPointRuleContext.setCustomMetrics(infoPointConfig.getMetricDefinitions());
                BCIMatchRule bciMatchRule = BCIMatchRule.fromPOJOMethodDefinition(
                        POJOMethodDefinitionConvert.getPOJOMethodDefinitionBoot(infoPointConfig.getMethodDefinition()),
                        POJOInformationPointInterceptor.class.getName());

                bciMatchRule.setRuleContext(infoPointRuleContext);

                String className = infoPointConfig.getMethodDefinition().getClassName();
                // A class on the system exclude list gets an exact-name override so the engine
                // will still transform it for this information point.
                if(bciEngine.geTransformationRuleEngine().isSystemExclude(className)){
                    bciEngine.geTransformationRuleEngine().overrideSystemExclude(
                            new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS, className))
                    );
                }

                AClassTransformationRule newRule = bciRuleApplier.getTransformationRuleForBCIMatchRule(bciMatchRule);

                String moduleName = infoPointConfig.getMethodDefinition().getModuleName();
                // With no module name the rule matches classes from any module; otherwise an
                // exact-match module filter narrows it.
                if (moduleName != null) {
                    StringMatchBoot stringMatchBoot = new StringMatchBoot(StringMatchBootType.EQUALS, moduleName);
                    ModuleNameMatchClassFilter moduleFilter = new ModuleNameMatchClassFilter(stringMatchBoot, java9Util);
                    newRule.addModuleNameFilter(moduleFilter);
                }
                // True means no existing rule or a changed one, so the new rule is applied; false
                // means the existing rule was updated in place and kept.
                if (matchTransformationRulesByContext(newRule, mapOfExistingRules)) {
                    bciRuleApplier.applyInterceptor(newRule);
                    this.registerAsDisableListener(infoPointRuleContext);
                }
            }

            // loop remaining contexts, remove those not applied
            for (AClassTransformationRule nextRule : mapOfExistingRules.values()) {
                // Rules left here had no matching config or were superseded by a new rule because
                // their context required a new transformation.
                bciRuleApplier.removeTransformationRule(nextRule);
            }
            bciRuleApplier.finishApplyingNewSet();
            // Set only after a successful finish, so later calls modify the current set instead of
            // starting over.
            isNewBCIRuleApplier = false;
            // Metrics are deleted only after the new set is finished, and only for contexts of
            // removed or superseded rules.
            for (InformationPointRuleContext nextContext : mapOfExistingRules.keySet()) {
                nextContext.deleteAllMetrics();
            }
        } catch (UnableToRetransformException e) {
            // The exception reports itself; the removal and metric deletion steps are skipped and
            // isNewBCIRuleApplier keeps its value.
            e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
        }
    }

    /**
     * Collects only rules whose context is an InformationPointRuleContext; other rules in the
     * current set never enter the map, so applyRules never removes them. The map is presized to
     * the number of rules.
     */
    private Map<InformationPointRuleContext, AClassTransformationRule> getMapOfIPContextToTransformationRule(
            Set<AClassTransformationRule> setOfRules) {

        // preallocate to the size of the set of rules
        Map<InformationPointRuleContext, AClassTransformationRule> returnMap =
                new HashMap<InformationPointRuleContext, AClassTransformationRule>(setOfRules.size());

        for (AClassTransformationRule nextRule : setOfRules) {
            ATransformationRuleContext context = nextRule.getTransformationRuleContext();
            if (context instanceof InformationPointRuleContext) {
                returnMap.put((InformationPointRuleContext) context, nextRule);
            }
        }
        return returnMap;
    }

    /**
     * Remove an entry by context from the mapOfRules if a matching entry exists for the newRule. If the context is an
     * InformationPointRuleContext then the isNewTransformationNecessary() must return false for the entry to
     * be removed from the mapOfRules.
     *
     * @param newRule the rule to be applied
     * @param mapOfExistingRules the rules that currently exist
     * @return a boolean value.
     *         true if the new BCI rule needs to be applied else false if nothing changed
     */
    private boolean matchTransformationRulesByContext(AClassTransformationRule newRule,
                                                      Map<InformationPointRuleContext, AClassTransformationRule> mapOfExistingRules) {
        // Defaults to true, so a rule without an information point context, or with no existing
        // match, is always applied.
        boolean bReturn = true;
        ATransformationRuleContext context = newRule.getTransformationRuleContext();
        if (context instanceof InformationPointRuleContext) {
            InformationPointRuleContext newIpRuleContext = (InformationPointRuleContext) context;
            AClassTransformationRule existingRule = mapOfExistingRules.get(newIpRuleContext);

            if (existingRule != null) {
                InformationPointRuleContext oldIpRuleContext = (InformationPointRuleContext)
                        existingRule.getTransformationRuleContext();
                // When no new transformation is needed, the old context takes the new settings and
                // its map entry is removed, so the old rule survives the cleanup loop and the new
                // rule is discarded.
                if (!oldIpRuleContext.isNewTransformationNecessary(newIpRuleContext)) {
                    oldIpRuleContext.updateFrom(newIpRuleContext);
                    mapOfExistingRules.remove(oldIpRuleContext);
                    bReturn = false;
                }
            }
        }
        return bReturn;
    }

    /**
     * Gets the life cycle manager from the AgentKernel obtained directly through
     * {@link com.fenvetra.ee.agent.appagent.kernel.JavaAgent#getInstance}.
     *
     * @return the instance of the lifeCycleManager, may be null if something went wrong so check the logs
     */
    private static ILifeCycleManager locateLifeCycleManager() {
        try {
            return JavaAgent.getInstance().getKernel().getLifeCycleManager();
        } catch (Throwable t) {
            logger.error(String.format("%s caught in locateLifeCycleManager()", t), t);
        }
        return null;
    }

    /**
     * Contexts are passed as java.util.Observer to the life cycle manager taken from the kernel in
     * the constructor.
     */
    private void registerAsDisableListener(Observer observer) {
        lifeCycleManager.registerEnableDisableListeners(observer);
    }
}
