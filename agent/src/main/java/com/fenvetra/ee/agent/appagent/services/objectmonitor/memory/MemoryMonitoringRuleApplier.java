/*
 * Turns the custom cache configurations sent by the controller into live monitoring. Method and
 * constructor configurations become BCI match rules that route to the two memory interceptors.
 * Static field configurations become a list of class#field names handed to a FieldReflector, whose
 * FieldListener callback registers each field value for size monitoring. Every configuration,
 * enabled or not, is also recorded in MemoryConfigCache. The constructor binds the interceptor
 * classes, applyRules replaces the whole rule set in one start/finish pass, and removeRules clears
 * it.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.BCIMatchRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MemoryConfigCache;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.InstrumentationPointUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.rule.reflect.FieldReflector;
import com.fenvetra.ee.agent.util.rule.reflect.IFieldListener;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ClassFieldDefinition;
import com.fenvetra.ee.controller.api.dto.POJOObjectConfiguration;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ObjectDataTransformer;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.dtoconvert.POJOMatchConverter;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MemoryMonitoringRuleApplier {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.MemoryMonitoringRuleApplier");

    /**
     * Owns the set of currently applied BCI rules. Each start/finish pass replaces that set as a
     * whole.
     */
    BCIRuleApplier bciRuleApplier;
    /**
     * Watches the configured static fields and reports their values to FieldListener.
     */
    FieldReflector fieldReflector;

    /**
     * The injected logger goes to BCIRuleApplier, while errors in this class go to the static
     * logger. Both interceptor classes are bound by name so that rules naming them can be
     * resolved.
     */
    public MemoryMonitoringRuleApplier(IADLogger logger, IBCIEngineService bciEngine, IAgentScheduledExecutorService scheduler) {
        this.bciRuleApplier = new BCIRuleApplier(logger, bciEngine);
        this.fieldReflector = new FieldReflector(bciEngine, scheduler, new FieldListener());
        InterceptorClassRegistryBoot.bindClass(MemoryMonitorConstructorInterceptor.class.getName(), MemoryMonitorConstructorInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(ObjectMonitorMethodInterceptor.class.getName(), ObjectMonitorMethodInterceptor.class);
    }

    /**
     * When disabled, configurations are only recorded in MemoryConfigCache, with no
     * instrumentation and no field watching. This keeps the cache in step so a later enable can
     * proceed.
     */
    public void applyRules(final CustomCacheConfiguration[] cacheConfigurations, boolean disabled) {
        if (disabled) {
            final Set<Long> newConfigIds = new HashSet<Long>(cacheConfigurations.length);
            for (CustomCacheConfiguration cacheConfiguration : cacheConfigurations) {
                final long configId = cacheConfiguration.getId();
                newConfigIds.add(configId);
                POJOObjectConfiguration pojoObjectConfiguration = cacheConfiguration.getCacheObject();
                // Method and constructor configurations are cached by id alone. Static field
                // configurations are also indexed by class and field name, which FieldListener
                // later uses to look them up.
                if (pojoObjectConfiguration.isMethod() || pojoObjectConfiguration.isConstructor()) {
                    MemoryConfigCache.addConfigInfo(new ConfigurationInfo(configId, cacheConfiguration.isEnabled(), cacheConfiguration.isEnabled(),
                                                                          ConfigurationInfo.Type.MEMORY_STRUCTURE, cacheConfiguration));
                } else if (pojoObjectConfiguration.isStaticField()) {
                    ClassFieldDefinition field = pojoObjectConfiguration.getClassField();
                    MemoryConfigCache.addConfigInfo(new ConfigurationInfo(configId, cacheConfiguration.isEnabled(), cacheConfiguration.isEnabled(),
                                                                          ConfigurationInfo.Type.MEMORY_STRUCTURE, cacheConfiguration), field.getClassName(),
                                                    field.getStaticFieldName());
                }
            }
            // Receives every id seen in this call, so the cache can be reconciled against exactly
            // the current configuration set.
            MemoryConfigCache.updateConfigCache(newConfigIds, ConfigurationInfo.Type.MEMORY_STRUCTURE);
            return;
        }
        applyRules(cacheConfigurations);
    }

    /**
     * Every enabled method or constructor rule is applied between startApplyingNewSet and
     * finishApplyingNewSet, so the rules of this call form the new complete set. Only after finish
     * are the field names, the config cache and the get/set class resolution updated.
     */
    private void applyRules(final CustomCacheConfiguration[] cacheConfigurations) {
        final Set<Long> newConfigIds = new HashSet<Long>(cacheConfigurations.length);
        try {
            bciRuleApplier.startApplyingNewSet();
            StringBuilder fieldNames = new StringBuilder();
            // Empty for the first entry and ", " afterwards. For example, two enabled fields yield
            // "com.A#x, com.B#y" with no leading separator.
            String delimiter = "";
            for (CustomCacheConfiguration cacheConfiguration : cacheConfigurations) {
                final long configId = cacheConfiguration.getId();
                newConfigIds.add(configId);
                POJOObjectConfiguration pojoObjectConfiguration = cacheConfiguration.getCacheObject();
                if (pojoObjectConfiguration.isMethod() || pojoObjectConfiguration.isConstructor()) {
                    if (cacheConfiguration.isEnabled()) {
                        Class<? extends AMethodInterceptor> interceptor;
                        // A configuration that is a constructor (not a method) goes to the
                        // constructor interceptor, which tracks the new instance. Methods go to
                        // the method interceptor, which tracks the return value.
                        if (!pojoObjectConfiguration.isMethod()) {
                            // This is a constructor
                            interceptor = MemoryMonitorConstructorInterceptor.class;
                        } else {
                            interceptor = ObjectMonitorMethodInterceptor.class;
                        }
                        POJOMethodDefinition pojo = pojoObjectConfiguration.getPojoMethod();
                        BCIMatchRule bciMatchRule = new BCIMatchRule(POJOMatchConverter.getPOJOMatchTypeBoot(pojo.getMatchType()), pojo.getClassName(), pojo.getMethodName(),
                                                                     pojo.getMethodParameterTypes(), interceptor);
                        // The rule context carries the identifying name, the config id and the
                        // configuration's get/set method definitions to the interceptors.
                        bciMatchRule.setRuleContext(new MemoryMonitorRuleContext(pojoObjectConfiguration.getIdentifyingName(),
                                                                                 "Custom Memory Data Structure", cacheConfiguration.getId(), cacheConfiguration));
                        bciRuleApplier.applyInterceptor(bciMatchRule);
                    }
                    // Recorded even when disabled, so the cache reflects every configuration
                    // received, not just the instrumented ones.
                    MemoryConfigCache.addConfigInfo(new ConfigurationInfo(configId, cacheConfiguration.isEnabled(), cacheConfiguration.isEnabled(),
                                                                          ConfigurationInfo.Type.MEMORY_STRUCTURE, cacheConfiguration));
                } else if (pojoObjectConfiguration.isStaticField()) {
                    ClassFieldDefinition field = pojoObjectConfiguration.getClassField();
                    // Only enabled static fields reach the FieldReflector. Disabled ones are
                    // cached but never watched.
                    if (cacheConfiguration.isEnabled()) {
                        fieldNames.append(delimiter);
                        fieldNames.append(field.getClassName()).append('#').append(field.getStaticFieldName());
                        delimiter = ", ";
                    }
                    MemoryConfigCache.addConfigInfo(new ConfigurationInfo(configId, cacheConfiguration.isEnabled(), cacheConfiguration.isEnabled(),
                                                                          ConfigurationInfo.Type.MEMORY_STRUCTURE, cacheConfiguration), field.getClassName(),
                                                    field.getStaticFieldName());
                }
            }
            bciRuleApplier.finishApplyingNewSet();
            fieldReflector.setFieldNames(fieldNames.toString());
            MemoryConfigCache.updateConfigCache(newConfigIds, ConfigurationInfo.Type.MEMORY_STRUCTURE);

            // Runs last, after the config cache holds the new configurations, so that the get/set
            // method classes are resolved against the current set.
            ObjectMonitoringService.getOperationsManager()
                    .getLeakDetectionService()
                    .getRuleApplier()
                    .resolveClassForGetAndSetMethods();
        } catch (final UnableToRetransformException e) {
            e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
        }
    }

    /**
     * An empty start/finish pass replaces the applied set with nothing, which removes every memory
     * rule. The field reflector and the config cache are left untouched.
     */
    public void removeRules() {
        try {
            bciRuleApplier.startApplyingNewSet();
            bciRuleApplier.finishApplyingNewSet();
        } catch (final UnableToRetransformException e) {
            e.sendError(logger, getClass().getSimpleName() + ".removeRules()");
        }
    }

    /**
     * Only the field reflector is paused or resumed. BCI rules stay in place, and the interceptors
     * check MIDSManager.disabled themselves.
     */
    public void hotDisable() {
        fieldReflector.hotDisable();
    }

    public void hotEnable() {
        fieldReflector.hotEnable();
    }

    /**
     * Callback from FieldReflector that receives the current value of a watched static field.
     * Values whose class and field name have no cached config id are ignored.
     */
    private class FieldListener implements IFieldListener {
        public void setFieldValue(Object field, String className, String fieldName) {
            final Map<String, String> props = new HashMap<String, String>(1);
            props.put("SUB_TYPE", "TYPE_CUSTOM");
            final Long configId = MemoryConfigCache.getConfigIdForClassNameAndFieldName(className, fieldName);
            if (null != configId) {
                final ConfigurationInfo info = MemoryConfigCache.getConfigInfo(configId);
                // The configuration's get/set method definitions are matched against the runtime
                // class of the field value, not the declared field type.
                final CustomCacheConfiguration config = info.getCustomMemoryStructureConfig();
                ObjectMonitoringService.getOperationsManager()
                        .getLeakDetectionService()
                        .getRuleApplier()
                        .identifyClassContainingGetFromAndSetToMethods(config.getGetFromCacheMethods(),
                                                                       config.getSetToCacheMethods(),
                                                                       field.getClass());
                final ObjectDataTransformer transformer = info.getCustomMemoryStructureConfig().getCacheObject().getIdentifyingName();
                String name = InstrumentationPointUtil.transform(field, transformer);
                // An empty or null identifying name falls back to the value's simple class name.
                // For example, a HashMap value is named "HashMap" and a warning is logged.
                if (StringOperations.isEmpty(name)) {
                    name = field.getClass().getSimpleName();
                    logger.warn("The identifying name is empty or NULL. Will default to using the simple class name [" + name + "]");
                }
                // The resolved name serves as both uniqueKey and name, and the config id links the
                // record back to its configuration.
                ObjectMonitoringService.getObjectRegistry().monitorSize(new MemoryInfo(field, name, name, "Custom Memory Data Structure", props, configId,
                                                                                       ApplicationDiagnosticDataType.MEMORY));
            }
        }
    }
}
