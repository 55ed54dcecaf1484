/*
 * Installs bytecode interception rules for exit points: caller-supplied definitions go through one
 * rule applier and built-in (OOTB) definitions through a second, so the two rule sets are started
 * and finished separately. Both apply paths bind the lazily created interceptor instances once,
 * open a new rule set, and build one BCIMatchRule per definition with a rule context carrying its
 * id and type. Each definition is then registered with the shared CustomExitPointDefinitionManager
 * before the set is closed. Turbo definitions instead get a TurboExitPointRuleContext, which is
 * also stored in the manager's turbo-context map. Changes to two TransactionMonitoringService
 * properties re-run the OOTB path, and construction schedules a TurboCacheCleaner every 30
 * seconds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IFastMethodInterceptor;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.BCIMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBGenericExitInterceptor;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.CustomExitPointDefinition;
import com.fenvetra.ee.transactiondefinition.config.OOTBCustomExitPoints;
import com.fenvetra.ee.util.dtoconvert.POJOMethodDefinitionConvert;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.string.StringOperations;

import dagger.CustomImpl;
import dagger.IncludeDependency;
import dagger.Lazy;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@CustomImpl
public class ExitPointRuleApplier implements IServicePropertyListener
{
    /**
     * Custom rules log under this category; the OOTB applier below gets its own category, so the
     * two rule sets can be told apart in the logs.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ExitPointRuleApplier");
    private static final IADLogger ootbLogger = ADLoggerFactory.getLogger("com.fenvetra.tm.OOTBCustomExitPointRuleApplier");

    /**
     * Used as both the initial delay and the period of the TurboCacheCleaner schedule, in seconds.
     */
    private static final int CACHE_CLEANUP_INTERVAL_IN_SECS = 30;

    /**
     * Holds the rule set rebuilt by applyRules; ootbCustomRuleApplier holds the one rebuilt by
     * applyOOTBRules, and each has its own start/finish cycle.
     */
    private final BCIRuleApplier bciRuleApplier;
    private final BCIRuleApplier ootbCustomRuleApplier;
    private final CustomExitPointDefinitionManager customExitPointDefinitionManager;

    /**
     * Null means no OOTB group is disabled; servicePropertyChanged turns an empty parse result
     * into null, so an empty set is never kept here.
     */
    private Set<String> disabledExitPoints;
    /**
     * When true, applyOOTBRules installs only the non-turbo OOTB exit points.
     */
    private boolean disableOOTBTurboInterceptors = false;
    private final TurboExitPropertyListener turboExitPropertyListener;
    /**
     * Lazy wrappers, so no interceptor instance is created until bindFastInterceptorInstance first
     * calls get().
     */
    private final Lazy<CustomExitPointInterceptor> customExitPointInterceptor;
    private final Lazy<CustomAsyncExitPointInterceptor> customAsyncExitPointInterceptor;
    private final Lazy<CustomOOTBExitPointInterceptor> customOOTBExitPointInterceptor;
    private final Lazy<TurboCustomExitPointInterceptor> turboCustomExitPointInterceptor;
    private final Lazy<OSBGenericExitInterceptor> osbGenericExitInterceptor;
    /**
     * Set once by bindFastInterceptorInstance so the five instances are bound only on the first
     * apply call.
     */
    private boolean interceptorsBound = false;


    /**
     * Builds both rule appliers over the same engine service, subscribes this object to the two
     * properties handled in servicePropertyChanged, and starts the turbo cache cleaner.
     */
    @Inject
    public ExitPointRuleApplier(IBCIEngineService bciEngineService,
                                @IncludeDependency IConfigManager configManager,
                                IAgentSchedulerManager agentSchedulerManager,
                                @IncludeDependency CustomExitPointDefinitionManager customExitPointDefinitionManager,
                                Lazy<CustomExitPointInterceptor> customExitPointInterceptor,
                                Lazy<CustomAsyncExitPointInterceptor> customAsyncExitPointInterceptor,
                                Lazy<CustomOOTBExitPointInterceptor> customOOTBExitPointInterceptor,
                                Lazy<TurboCustomExitPointInterceptor> turboCustomExitPointInterceptor,
                                Lazy<OSBGenericExitInterceptor> osbGenericExitInterceptor,
                                TurboExitPropertyListener turboExitPropertyListener)
    {
        this.bciRuleApplier = new BCIRuleApplier(logger, bciEngineService);
        this.ootbCustomRuleApplier = new BCIRuleApplier(ootbLogger, bciEngineService);
        this.customExitPointDefinitionManager = customExitPointDefinitionManager;
        this.turboExitPropertyListener = turboExitPropertyListener;
        configManager.registerConfigPropertyChangeListener(
                "TransactionMonitoringService",
                new String[] {"disable-custom-exit-points-for",
                              "disable-ootb-turbo-interceptors"},
                              this);

        this.customExitPointInterceptor = customExitPointInterceptor;
        this.customAsyncExitPointInterceptor = customAsyncExitPointInterceptor;
        this.customOOTBExitPointInterceptor = customOOTBExitPointInterceptor;
        this.turboCustomExitPointInterceptor = turboCustomExitPointInterceptor;
        this.osbGenericExitInterceptor = osbGenericExitInterceptor;

        // The cleaner first runs 30 seconds after construction and then every 30 seconds.
        agentSchedulerManager.getAgentGlobalScheduler()
                .scheduleAtFixedRate(new CustomExitPointDefinitionManager.TurboCacheCleaner(), CACHE_CLEANUP_INTERVAL_IN_SECS, CACHE_CLEANUP_INTERVAL_IN_SECS, AgentTimeUnit.SECONDS);
    }


    /**
     * Takes ready-made appliers and registers no property listener and no cleaner, so property
     * changes reach this instance only through direct calls to servicePropertyChanged.
     */
    protected ExitPointRuleApplier(BCIRuleApplier bciRuleApplier, BCIRuleApplier ootbCustomRuleApplier, CustomExitPointDefinitionManager customExitPointDefinitionManager, TurboExitPropertyListener turboExitPropertyListener, Lazy<CustomExitPointInterceptor> customExitPointInterceptor,
                                   Lazy<CustomAsyncExitPointInterceptor> customAsyncExitPointInterceptor,
                                   Lazy<CustomOOTBExitPointInterceptor> customOOTBExitPointInterceptor,
                                   Lazy<TurboCustomExitPointInterceptor> turboCustomExitPointInterceptor,
                                   Lazy<OSBGenericExitInterceptor> osbGenericExitInterceptor) {
        this.bciRuleApplier = bciRuleApplier;
        this.ootbCustomRuleApplier = ootbCustomRuleApplier;
        this.customExitPointDefinitionManager = customExitPointDefinitionManager;
        this.turboExitPropertyListener = turboExitPropertyListener;
        this.customExitPointInterceptor = customExitPointInterceptor;
        this.customAsyncExitPointInterceptor = customAsyncExitPointInterceptor;
        this.customOOTBExitPointInterceptor = customOOTBExitPointInterceptor;
        this.turboCustomExitPointInterceptor = turboCustomExitPointInterceptor;
        this.osbGenericExitInterceptor = osbGenericExitInterceptor;
    }


    /**
     * Hands all five interceptor instances to FastInterceptorClassRegistryBoot; the get() calls
     * create them here. Both applyRules and applyOOTBRules call this first, so whichever runs
     * first does the binding.
     */
    private void bindFastInterceptorInstance() {
        // bind only once
        if (!interceptorsBound) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance((IFastMethodInterceptor)customExitPointInterceptor.get());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance((IFastMethodInterceptor)customAsyncExitPointInterceptor.get());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance((IFastMethodInterceptor)customOOTBExitPointInterceptor.get());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance((IFastMethodInterceptor)turboCustomExitPointInterceptor.get());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance((IFastMethodInterceptor)osbGenericExitInterceptor.get());
            interceptorsBound = true;
        }
    }

    /**
     * Replaces the custom rule set with the given definitions. Manager entries with ids above zero
     * are pruned first, except custom-activity definitions. If UnableToRetransformException is
     * thrown at any point, the error is sent and finishApplyingNewSet is not reached.
     */
    public void applyRules(Collection<CustomExitPointDefinition> customExitPointDefinitions)
    {
        logger.info("Applying new custom exit point definitions");

        try
        {
            // bind fast interceptor instances.
            bindFastInterceptorInstance();

            bciRuleApplier.startApplyingNewSet();

            // remove existing non custom activity entries
            Iterator<Map.Entry<Long, TurboExitPointRuleContext>> turboIterator = customExitPointDefinitionManager.getTurboExitContexts().entrySet().iterator();
            // Every turbo context with a positive key is dropped, custom activity or not; for keys
            // -3, 0 and 7 only 7 is removed.
            while (turboIterator.hasNext()) {
                Map.Entry<Long, TurboExitPointRuleContext> entry = turboIterator.next();
                if (entry.getKey() > 0) {
                    turboIterator.remove();
                }
            }
            Iterator<Map.Entry<Long,CustomExitPointDefinition>> customExitIterator = customExitPointDefinitionManager.getExitPointIdVsDefinition().entrySet().iterator();
            while (customExitIterator.hasNext()) {
                Map.Entry<Long,CustomExitPointDefinition> entry = customExitIterator.next();
                Long exitPointId = entry.getKey();
                // keep custom activity related entries
                if (exitPointId > 0 && !customExitPointDefinitionManager.getCustomActivityExitPointIds().contains(exitPointId)) {
                    customExitIterator.remove();
                }
            }
            // add new entries
            for (CustomExitPointDefinition customExitPointDefinition : customExitPointDefinitions)
            {
                // The caller's definition object is changed in place: id 42 gets the string
                // definition id "42".
                long customExitId = customExitPointDefinition.getId();
                // Set the custom exit point definition id from the numeric id
                customExitPointDefinition.setExitPointDefinitionId(Long.toString(customExitId));

                logger.info("Applying CustomExitPointDefinition [ id=" + customExitPointDefinition.getId() + ", name=" + customExitPointDefinition
                        .getName() + ", turboExit=" + customExitPointDefinition.isTurboExit() + " ]");

                // Populate a rule.
                String interceptorName;
                ExitPointRuleContext exitPointRuleContext;
                if (customExitPointDefinition.isTurboExit()) {
                    // Turbo definitions lose their exit point identifiers before the context is
                    // built and the definition is stored.
                    sanitizeTurboExit(customExitPointDefinition);
                    interceptorName = TurboCustomExitPointInterceptor.class.getName();
                    exitPointRuleContext = new TurboExitPointRuleContext(customExitId, customExitPointDefinition.getType(), turboExitPropertyListener);
                    customExitPointDefinitionManager.putTurboExitContext(customExitId, (TurboExitPointRuleContext) exitPointRuleContext);
                } else {
                    interceptorName = CustomExitPointInterceptor.class.getName();
                    exitPointRuleContext = new ExitPointRuleContext(customExitId, customExitPointDefinition.getType());
                }

                // The match rule comes from the instrumentation point's method definition and
                // names the interceptor class that will handle matching methods.
                BCIMatchRule bciMatchRule = BCIMatchRule.fromPOJOMethodDefinition(POJOMethodDefinitionConvert.getPOJOMethodDefinitionBoot(customExitPointDefinition.getInstrumentationPoint()
                        .getMethodDefinition()), interceptorName);
                bciMatchRule.setRuleContext(exitPointRuleContext);

                bciRuleApplier.applyInterceptor(bciMatchRule);
                // Registration happens after applyInterceptor, so a definition whose rule throws
                // is not added to the manager.
                customExitPointDefinitionManager.addCustomExitPointDefinition(customExitPointDefinition);
            }

            bciRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e)
        {
            e.sendError(logger, this.getClass().getSimpleName() + ".applyRules()");
        }
    }

    /**
     * Rebuilds the whole OOTB rule set on every call: normal OOTB points always, turbo points
     * unless disableOOTBTurboInterceptors is set, skipping groups listed in disabledExitPoints.
     * rulesEnabled collects the group names that got rules, for the log line.
     */
    public void applyOOTBRules()
    {
        try
        {   // bind fast interceptor instances.
            bindFastInterceptorInstance();

            ootbCustomRuleApplier.startApplyingNewSet();
            Set<String> rulesEnabled = new HashSet<String>();
            applyOOTBTypeExitsHelper(OOTBCustomExitPoints.getOOTBCustomExitPoints(), rulesEnabled, false);
            if (!disableOOTBTurboInterceptors) {
                applyOOTBTypeExitsHelper(OOTBCustomExitPoints.getOOTBTurboExitPoints(), rulesEnabled, true);
            }
            logger.info("Adding rules for exit point type [" + rulesEnabled + "]");

            ootbCustomRuleApplier.finishApplyingNewSet();
        } catch (UnableToRetransformException e)
        {
            e.sendError(logger, this.getClass().getSimpleName() + ".applyOOTBRules()");
        }
    }

    /**
     * Walks each map of group name to definitions; applyTurbo picks the turbo context and
     * interceptor instead of the normal ones.
     */
    private void applyOOTBTypeExitsHelper(List<Map<String, List<CustomExitPointDefinition>>> ootbCustomExitPoints, Set<String> rulesEnabled, boolean applyTurbo) {
        for (Map<String, List<CustomExitPointDefinition>> exitPoints : ootbCustomExitPoints) {
            exitPointsLabel:
            for (String exitPointGroupName : exitPoints.keySet())
            {
                if (disabledExitPoints != null)
                {
					// A listed group is skipped whole, so none of its definitions get a rule or
					// are registered.
					if (disabledExitPoints.contains(exitPointGroupName)) {
						logger.info("Not adding rules for exit point type [" + exitPointGroupName + "]");
						continue exitPointsLabel;
					}
				}

                // Populate the rules
                for (CustomExitPointDefinition customExitPointDefinition : exitPoints.get(exitPointGroupName))
                {
                    // Added inside the inner loop, so a group whose list is empty never appears in
                    // rulesEnabled.
                    rulesEnabled.add(exitPointGroupName);

                    ExitPointRuleContext exitPointRuleContext;
                    String interceptorName;
                    long customExitId = customExitPointDefinition.getId();

                    if (applyTurbo) {
                        sanitizeTurboExit(customExitPointDefinition);
                        exitPointRuleContext = new TurboExitPointRuleContext(customExitId, customExitPointDefinition.getType(), turboExitPropertyListener);
                        // Same turbo handling as applyRules: the context is kept in the manager's
                        // turbo map under the definition id.
                        customExitPointDefinitionManager.putTurboExitContext(customExitId, (TurboExitPointRuleContext)exitPointRuleContext);
                        interceptorName = TurboCustomExitPointInterceptor.class.getName();
                    } else {
                        exitPointRuleContext = new ExitPointRuleContext(customExitId, customExitPointDefinition.getType());
                        // the OSB generic exit uses its own interceptor
                        if ("OSB Exit".equals(customExitPointDefinition.getName())) {
                            interceptorName = OSBGenericExitInterceptor.class.getName();
                        } else {
                            interceptorName = CustomOOTBExitPointInterceptor.class.getName();
                        }
                    }

                    BCIMatchRule bciMatchRule = BCIMatchRule.fromPOJOMethodDefinition(POJOMethodDefinitionConvert.getPOJOMethodDefinitionBoot(customExitPointDefinition.getInstrumentationPoint().getMethodDefinition()), interceptorName);
                    bciMatchRule.setRuleContext(exitPointRuleContext);

                    // Goes into the OOTB applier's set, leaving the custom set from applyRules
                    // untouched.
                    ootbCustomRuleApplier.applyInterceptor(bciMatchRule);
                    customExitPointDefinitionManager.addCustomExitPointDefinition(customExitPointDefinition);
                }
            }
        }
    }

    /**
     * Reacts to the two properties registered in the constructor; other names are logged and
     * ignored.
     */
    @Override
    public void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue)
    {
        logger.info("ExitPointRuleApplier property " + propertyName +  " value [" + newPropertyValue + "]");
        if (propertyName.equals("disable-custom-exit-points-for")) {
            Set<String> backup = disabledExitPoints;
            // A missing or empty value disables nothing, and so does a value that parses to an
            // empty set, via the next check; null stays the only "nothing disabled" state, which
            // the change test relies on.
            disabledExitPoints = StringOperations.isEmpty(newPropertyValue) ? null : StringOperations.parseCommaSeparatedStringAsSet(newPropertyValue);
            if (disabledExitPoints != null && disabledExitPoints.size() == 0) {
                disabledExitPoints = null;
            }

            // optimize by only doing interesting work if something has changed.
            if ((backup == null && disabledExitPoints != null) ||
                (backup != null && disabledExitPoints == null) ||
                (backup != null && disabledExitPoints != null && !backup.equals(disabledExitPoints))) {
                // Reached only when the set really changed: null to a set, a set to null, or one
                // set to a different one; resending the same list does nothing.
                applyOOTBRules();
            }
        } else if (propertyName.equals("disable-ootb-turbo-interceptors")) {
            // A value that can't be parsed as a boolean is read as false. This property reapplies
            // the OOTB rules every time, even if the value is unchanged.
            disableOOTBTurboInterceptors = StringOperations.safeParseBoolean(newPropertyValue, false);
            applyOOTBRules();
        }
    }

    /**
     * Clears the identifiers on the definition object itself, which is the same object later
     * stored in the manager.
     */
    private void sanitizeTurboExit(CustomExitPointDefinition exitPointDefinition) {
        // turbo exits carry no exit point identifiers
        exitPointDefinition.setExitPointIdentifiers(null);
    }

    /**
     * Delegates to the same manager call that applyRules uses when pruning turbo contexts.
     */
    protected Map<Long, TurboExitPointRuleContext> getTurboExitContexts() {
        return customExitPointDefinitionManager.getTurboExitContexts();
    }
}
