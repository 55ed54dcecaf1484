/*
 * Keeps a thread-shared map from dotted class names to call identification data, fed by two paths:
 * rules handed to the transformation rule engine, whose inner listener records each class the
 * engine reports, and direct addClassMapping calls. Each rule is paired in a second map with the
 * CallType it stands for, so the listener can find the type from the rule the engine passes back.
 * A rule given to the engine but absent from that map yields no mapping, only a debug log. Readers
 * query by dotted class name through hasMappingForClassName and getComponentName.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.classidentification;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ClassIdentificationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IClassIdentificationListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.ITransformationRuleEngine;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;
import com.fenvetra.ee.agent.appagent.services.snapshot.spi.CallIdentificationData;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.util.dtoconvert.CallTypeConverter;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.string.StringOperations;

public class ClassIdentificationCache {

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ClassIdentificationCache");

    /**
     * One listener instance is shared by all rules this cache builds, so every identification
     * arrives at the same callback.
     */
    private final ClassIdentificationListener identificationListener = new ClassIdentificationListener();
    private final ITransformationRuleEngine ruleEngine;

    /**
     * Maps each registered identification rule to the call type it identifies.
     */
    private final ADConcurrentHashMap<ClassIdentificationRule,CallType> componentIdentificationRules = new ADConcurrentHashMap<ClassIdentificationRule,CallType>();

    /**
     * This map uses class names as the key.
     */
    private final ADConcurrentHashMap<String,CallIdentificationData> classNameVsComponentType = new ADConcurrentHashMap<String,CallIdentificationData>();

    public ClassIdentificationCache(ITransformationRuleEngine ruleEngine) {
        this.ruleEngine = ruleEngine;
    }


    /**
     * Wraps the filter in a rule bound to the shared listener, gives it to the engine, then
     * records the call type the listener will store for classes that rule matches.
     */
    public void registerIdentificationRule(ClassFilter classFilter, CallType callType) {
        ClassIdentificationRule rule = new ClassIdentificationRule(classFilter, identificationListener);
        ruleEngine.registerClassIdentificationRule(rule);
        componentIdentificationRules.put(rule, callType);
    }

    /**
     * Builds a fresh rule from the filter, so both the engine and the map can only find the
     * registered rule through ClassIdentificationRule equality with one built from the same filter
     * and listener.
     */
    public void unregisterIdentificationRule(ClassFilter classFilter) {
        ClassIdentificationRule rule = new ClassIdentificationRule(classFilter, identificationListener);
        ruleEngine.unregisterClassIdentificationRule(rule);
        componentIdentificationRules.remove(rule);
    }

    /**
     *
     * @param className name of a class
     * @return true if there is a mapping for the specified class
     */
    public boolean hasMappingForClassName(String className) {
        return classNameVsComponentType.containsKey(className);
    }

    /**
     * Only the first mapping for a class creates an entry; later calls never replace it and at
     * most reset its default name.
     */
    public void addClassMapping(String className, CallType callType, String defaultDisplayName) {
        CallIdentificationData callIdentificationData = classNameVsComponentType.get(className);
        if (callIdentificationData == null) {
            classNameVsComponentType.put(className, new CallIdentificationData(CallTypeConverter.convert(callType), defaultDisplayName));
            if (logger.isDebugEnabled()) {
                logger.debug("Mapped from class: " + className + " to name: " + defaultDisplayName);
            }
        } else {
            // on a name conflict, fall back to the class name as the default name
            if (!callIdentificationData.isDefaultName() && !StringOperations.eqOrNull(callIdentificationData.getIdentificationName(), defaultDisplayName)) {
                callIdentificationData.setDefaultName(className);
                if (logger.isDebugEnabled()) {
                    logger.debug("Found conflict, re-mapped to class name: " + className);
                }
            }
        }
    }

    public CallIdentificationData getComponentName(String className) {
        return classNameVsComponentType.get(className);
    }

    private class ClassIdentificationListener implements IClassIdentificationListener {
        /**
         * Left empty, so identifications reported in this form record no mapping.
         */
        public void identifiedClass(BasicClassInfo basicInfo, RuntimeClassInfo runtimeClassInfo, ByteCodeClassInfo byteCodeInfo, ClassIdentificationRule identificationRule) {
            // shouldn't get called
        }

        public void identifiedClass(BasicClassInfo basicInfo, ClassIdentificationRule identificationRule) {
            String classNameWithSlash = basicInfo.getClassName();

            // A rule the engine reports but this cache never registered, or has removed, takes the
            // else branch and is only logged.
            if (componentIdentificationRules.get(identificationRule) != null) {
                // Engine names use slashes, e.g. com/acme/Foo; the key is stored as com.acme.Foo,
                // the form lookups by class name must use.
                String className = classNameWithSlash.replace('/','.');
                CallType callType = componentIdentificationRules.get(identificationRule);
                // Unlike addClassMapping, this put replaces any existing entry, and the class name
                // itself becomes the identification name.
                classNameVsComponentType.put(className, new CallIdentificationData(CallTypeConverter.convert(callType), className));
            } else {
                logger.debug("did not find rule for " + classNameWithSlash);
            }
        }
    }

}
