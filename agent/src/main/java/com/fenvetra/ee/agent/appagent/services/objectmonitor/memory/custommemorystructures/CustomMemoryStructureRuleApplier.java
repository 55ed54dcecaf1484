/*
 * Works out which class actually declares each get and set method named by a custom memory
 * structure configuration. It then turns those results into transformation rules that attach the
 * get and set interceptors, and retransforms the affected classes. Resolution writes the declaring
 * class name into each POJOMethodDefinition; applyGetAndSetMethodInstrumentation and
 * removeGetAndSetMethodInstrumentation later read it back and skip definitions that have none, so
 * resolution has to run first. Each object class is resolved once until
 * resolveClassForGetAndSetMethods clears that record. Applying and removing build the same rule
 * and override sets from the configurations of the given ADD ids; they differ only in which engine
 * calls they make and in what order.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.custommemorystructures;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ATransformationRuleContext;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.SystemExcludeOverride;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.ObjectMonitoringService;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.ConfigurationInfo;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.MemoryConfigCache;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.MemoryMonitorRuleContext;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.ObjectRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.memory.CustomCacheConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.POJOMethodDefinition;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CustomMemoryStructureRuleApplier
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.objectmonitor.CustomMemoryStructureRuleApplier");
    private final IBCIEngineService bciEngine;
    private ObjectRegistry objRegistry;
    /**
     * Classes already resolved. The value is a placeholder because ConcurrentHashMap does not
     * accept null values.
     */
    private ConcurrentMap<Class,Object> alreadyAttemptedToResolve = new ConcurrentHashMap<Class, Object>(1);
    /**
     * Shared placeholder value for alreadyAttemptedToResolve; only whether a key is present
     * matters.
     */
    private static Object NULL = new Object();

    /**
     * Registers an instance of the get and set interceptors with the fast interceptor registry
     * when the applier is created, before any rule naming their classes is registered.
     */
    public CustomMemoryStructureRuleApplier(IBCIEngineService bciEngineService)
    {
        bciEngine = bciEngineService;
        objRegistry = ObjectMonitoringService.getObjectRegistry();
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CustomMemoryStructureGetMethodInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new CustomMemoryStructureSetMethodInterceptor());

    }

    /**
     * Entry point for an intercepted object. The method definitions come from the object's own
     * configuration when it is registered, meaning it has an ADD id. Otherwise they come from each
     * MemoryMonitorRuleContext among the rules that matched the given transformation id.
     */
    public void identifyClassContainingGetFromAndSetToMethods(Object obj, int transformationRuleId)
    {

        // The class is marked before resolving, so repeated or concurrent calls for other
        // instances of the same class return at once.
        if(alreadyAttemptedToResolve(obj.getClass())) return;
        Long addId = ObjectMonitoringService.getObjectRegistry().getADDIdForObject(obj);
        if (null != addId)
        {
            // The ADD id leads to a config id, and the config id to the cached configuration that
            // holds the structure's get and set definitions.
            Long configId = ObjectMonitoringService.getObjectRegistry().getConfigIdForAddId(addId);
            ConfigurationInfo configInfo = MemoryConfigCache.getConfigInfo(configId);
            CustomCacheConfiguration config = configInfo.getCustomMemoryStructureConfig();
            Class root = obj.getClass();
            identifyClassContainingGetFromAndSetToMethods(config.getGetFromCacheMethods(),
                    config.getSetToCacheMethods(), root);
        }
        else
        {
            TransformationInfo transformationInfo =
                    bciEngine.geTransformationRuleEngine().getTransformationInfo(transformationRuleId);
            TransformationRule[] transformationRules = transformationInfo.getMatchingTransformationRules();
            // Several matching rules may carry memory contexts; each one resolves its own
            // definitions against the same root class.
            for (TransformationRule transformationRule : transformationRules)
            {
                ATransformationRuleContext context =
                        transformationRule.getTransformationRuleContext();
                if (context instanceof MemoryMonitorRuleContext)
                {
                    MemoryMonitorRuleContext memCtx = (MemoryMonitorRuleContext) context;
                    Class root = obj.getClass();
                    identifyClassContainingGetFromAndSetToMethods(memCtx.getGetFromCacheMethods(),
                                                        memCtx.getSetToCacheMethods(),root);
                }
            }
        }
    }

    /**
     * Resolves the get definitions and then the set definitions, each against the same root class
     * and independently of the other.
     */
    public void identifyClassContainingGetFromAndSetToMethods(POJOMethodDefinition[] getMethods,
                                                              POJOMethodDefinition[] setMethods, Class root)
    {

        findAncestorClassContainingMethod(root, getMethods);
        findAncestorClassContainingMethod(root, setMethods);

    }

    /**
     * For each definition, stores the name of the class declaring the first public method that
     * matches walking up from root, or null when none does.
     */
    private void findAncestorClassContainingMethod(Class root, POJOMethodDefinition[] methods)
    {
        for (POJOMethodDefinition method : methods)
        {
            // Builds the Class array for getMethod from the configured parameter type names. A
            // null name array leaves the array empty, so a no-argument method is looked up.
            String[] types = method.getMethodParameterTypes();
            Class[] paramTypes = new Class[0];
            if (null != types)
            {
                paramTypes = new Class[types.length];
                int i = 0;
                for (String type : types)
                {


                    try
                    {
                        // Primitive names are mapped to their class literals because class loaders
                        // and Class.forName cannot load primitive type names. For example, types
                        // int and java.lang.String become int.class and String.class.
                        if(type.equals("int"))
                        {
                            paramTypes[i++] = int.class;
                        }
                        else if(type.equals("double"))
                        {
                            paramTypes[i++] = double.class;
                        }
                        else if(type.equals("float"))
                        {
                            paramTypes[i++] = float.class;
                        }
                        else if(type.equals("boolean"))
                        {
                            paramTypes[i++] = boolean.class;
                        }
                        else if(type.equals("short"))
                        {
                            paramTypes[i++] = short.class;
                        }
                        else if(type.equals("long"))
                        {
                            paramTypes[i++] = long.class;
                        }
                        else if(type.equals("char"))
                        {
                            paramTypes[i++] = char.class;
                        }
                        else if(type.equals("byte"))
                        {
                            paramTypes[i++] = byte.class;
                        }
                        else {
                            // Reference types are loaded through the root class's loader so they
                            // resolve as that class sees them. A null loader means root came from
                            // the bootstrap loader, so Class.forName is used instead.
                            ClassLoader cl = root.getClassLoader();
                            if (null != cl) {
                                paramTypes[i++] = cl.loadClass(type);
                            } else {
                                paramTypes[i++] = Class.forName(type);
                            }
                        }
                    }
                    catch (ClassNotFoundException e)
                    {
                        // A type that cannot be loaded is only logged, and the loop carries on
                        // with the next type name.
                        logger.warn("Unable to load class - "+e);
                    }
                }
            }
            // m stays null only if no class in the chain yields the method, which is the case
            // reported below.
            Method m = null;
            // walk up from the root class separately for each method
            Class current = root;
            // getMethod throws NoSuchMethodException when the method is missing, which moves the
            // search to the superclass. The loop ends after Object, whose superclass is null.
            while (null != current)
            {
                try
                {
                    m = current.getMethod(method.getMethodName(), paramTypes);
                    // Records the declaring class, which may be a superclass of root; the
                    // instrumentation rules later match on this name. For example, a get method
                    // inherited from a base class records the base class name.
                    method.setClassName(m.getDeclaringClass().getName());
                    break;
                }
                catch (NoSuchMethodException e)
                {
                    current = current.getSuperclass();
                }
            }
            if(null==m) {
                logger.warn("Unable to load the method for custom memory structure - "+method.getMethodName());
                // Clearing the name makes the apply and remove steps skip this definition.
                method.setClassName(null);
            }
        }
    }

    /**
     * Returns false only to the caller whose putIfAbsent first inserts the class. The preceding
     * get is a cheap check for the common already-seen case, and putIfAbsent settles races between
     * threads.
     */
    private boolean alreadyAttemptedToResolve(Class root)
    {
        if(null==alreadyAttemptedToResolve.get(root))
        {
            return alreadyAttemptedToResolve.putIfAbsent(root, NULL)!=null;
        }
        else
        {
            return true;
        }
    }

    /**
     * Forgets every resolved class, so the next intercepted object of each class is resolved
     * again.
     */
    public void resolveClassForGetAndSetMethods() {
        alreadyAttemptedToResolve.clear();
    }

    /**
     * Reverses applyGetAndSetMethodInstrumentation for the given ADD ids by rebuilding the same
     * rules and overrides. Ids without a config id or a cached configuration are skipped.
     */
    public void removeGetAndSetMethodInstrumentation(Set<Long> customMemoryStructureAddIds) {
        List<String> classNamesToInstrument = new ArrayList<String>();
        Set<TransformationRule> rules= new HashSet<TransformationRule>();
        Set<SystemExcludeOverride> overrides = new HashSet<SystemExcludeOverride>();
        for(Long addId : customMemoryStructureAddIds) {
            Long configId = objRegistry.getConfigIdForAddId(addId);
            if (null != configId)
            {
                ConfigurationInfo configInfo = MemoryConfigCache.getConfigInfo(configId);
                if (null != configInfo)
                {
                    CustomCacheConfiguration config = configInfo.getCustomMemoryStructureConfig();

                    POJOMethodDefinition[] getMethods = config.getGetFromCacheMethods();
                    for (POJOMethodDefinition method : getMethods) {
                        String className = method.getClassName();
                        if (null != className) {
                            // Each resolved get definition adds three things: its class to the
                            // retransform list, a rule sending exact matches of that class and
                            // method name to the get interceptor, and an exclude override for that
                            // class name. Set definitions below do the same with the set
                            // interceptor.
                            classNamesToInstrument.add(className);
                            MatchClassNameFilter filter = new MatchClassNameFilter(className,new StringMatchBoot(StringMatchBootType.EQUALS, method.getMethodName()));
                            TransformationRule rule = new TransformationRule(filter, CustomMemoryStructureGetMethodInterceptor.class);
                            rule.setBCIFixerExclude();
                            rules.add(rule);
                            SystemExcludeOverride overrideRule = new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS,className));
                            overrides.add(overrideRule);
                        }
                    }
                    POJOMethodDefinition[] setMethods = config.getSetToCacheMethods();
                    for (POJOMethodDefinition method : setMethods) {
                        String className = method.getClassName();
                        if (null != className) {
                            classNamesToInstrument.add(className);
                            MatchClassNameFilter filter = new MatchClassNameFilter(className,new StringMatchBoot(StringMatchBootType.EQUALS, method.getMethodName()));
                            TransformationRule rule = new TransformationRule(filter, CustomMemoryStructureSetMethodInterceptor.class);
                            rule.setBCIFixerExclude();
                            rules.add(rule);
                            SystemExcludeOverride overrideRule = new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS,className));
                            overrides.add(overrideRule);
                        }
                    }
                }
            }
        }
        try
        {
            // Rules are unregistered before retransforming so the new class bytes lack the
            // interceptors; the overrides are dropped only afterwards.
            bciEngine.geTransformationRuleEngine().unregisterTransformationRulesIfPresent(rules);
            bciEngine.retransformClassNames(classNamesToInstrument.toArray(new String[classNamesToInstrument.size()]));
            bciEngine.geTransformationRuleEngine().removeSystemExcludeOverrides(overrides);

            if (logger.isDebugEnabled()) {
                logger.debug("Removing custom memory structure get and set method instrumentation");
                logger.debug("Retransforming classes[" + classNamesToInstrument + "]");
            }
        } catch (Exception e) {
            // A failure in any step is logged and not rethrown, and the later steps in the block
            // are skipped.
            logger.warn("Error finding classes [" + classNamesToInstrument + "]", e);
        }
    }


    /**
     * Instruments the resolved get and set methods for the given ADD ids, building the same rules
     * and overrides as the removal path.
     */
    public void applyGetAndSetMethodInstrumentation(Set<Long> customMemoryStructureAddIds)
    {
        List<String> classNamesToInstrument = new ArrayList<String>();
        Set<TransformationRule> rules= new HashSet<TransformationRule>();
        Set<SystemExcludeOverride> overrides = new HashSet<SystemExcludeOverride>();
        for(Long addId : customMemoryStructureAddIds) {
            Long configId = objRegistry.getConfigIdForAddId(addId);
            if (null != configId)
            {
                ConfigurationInfo configInfo = MemoryConfigCache.getConfigInfo(configId);
                if (null != configInfo)
                {
                    CustomCacheConfiguration config = configInfo.getCustomMemoryStructureConfig();

                    POJOMethodDefinition[] getMethods = config.getGetFromCacheMethods();
                    for (POJOMethodDefinition method : getMethods) {
                        String className = method.getClassName();
                        if (null != className) {
                            classNamesToInstrument.add(className);
                            MatchClassNameFilter filter = new MatchClassNameFilter(className,new StringMatchBoot(StringMatchBootType.EQUALS, method.getMethodName()));
                            TransformationRule rule = new TransformationRule(filter, CustomMemoryStructureGetMethodInterceptor.class);
                            rule.setBCIFixerExclude();
                            rules.add(rule);
                            SystemExcludeOverride overrideRule = new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS,className));
                            overrides.add(overrideRule);
                        }
                    }
                    POJOMethodDefinition[] setMethods = config.getSetToCacheMethods();
                    for (POJOMethodDefinition method : setMethods) {
                        String className = method.getClassName();
                        if (null != className) {
                            classNamesToInstrument.add(className);
                            MatchClassNameFilter filter = new MatchClassNameFilter(className,new StringMatchBoot(StringMatchBootType.EQUALS, method.getMethodName()));
                            TransformationRule rule = new TransformationRule(filter, CustomMemoryStructureSetMethodInterceptor.class);
                            rule.setBCIFixerExclude();
                            rules.add(rule);
                            SystemExcludeOverride overrideRule = new SystemExcludeOverride(new StringMatchBoot(StringMatchBootType.EQUALS,className));
                            overrides.add(overrideRule);
                        }
                    }
                }
            }
        }
        try
        {
            // Overrides and rules are registered before retransforming so that the
            // retransformation sees them.
            bciEngine.geTransformationRuleEngine().overrideSystemExcludes(overrides);
            bciEngine.geTransformationRuleEngine().registerTransformationRulesIfAbsent(rules);
            bciEngine.retransformClassNames(classNamesToInstrument.toArray(new String[classNamesToInstrument.size()]));
            if (logger.isDebugEnabled()) {
                logger.debug("Applying custom memory structure get and set method instrumentation");
                logger.debug("Retransforming classes[" + classNamesToInstrument + "]");
            }
        } catch (Exception e) {
            // As on removal, an exception is logged and the remaining steps are skipped.
            logger.warn("Error finding classes [" + classNamesToInstrument + "]", e);
        }
    }
}
