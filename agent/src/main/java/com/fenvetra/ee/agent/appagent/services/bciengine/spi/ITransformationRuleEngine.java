/*
 * Declares the registry the transformation engine works from: transformation and class
 * identification rules, the exclude lists that keep classes out of processing, lookups from int
 * method ids back to rule data, and a transformer-disabled switch. Rules are added and removed
 * singly or in sets, with IfAbsent and IfPresent variants next to the plain ones. The byte-code
 * filter check takes the rules applied so far and returns an array of the same type.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.TimeoutWaitingForLockException;
import com.fenvetra.ee.agent.appagent.services.bciengine.TranformationInfoCache;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.BasicClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ByteCodeClassInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.RuntimeClassInfo;

import java.util.Set;

public interface ITransformationRuleEngine {
	 void registerTransformationRulesIfAbsent(Set<? extends AClassTransformationRule> rules);

    void unregisterTransformationRulesIfPresent(Set<? extends AClassTransformationRule> rules);

    void registerTransformationRule(AClassTransformationRule methodTransformationRule) throws IllegalArgumentException;

    void registerTransformationRuleIfAbsent(AClassTransformationRule methodRule) throws IllegalArgumentException;

    void unregisterTransformationRule(AClassTransformationRule transRule) throws IllegalArgumentException;

    void registerClassIdentificationRule(ClassIdentificationRule classIdentificationRule);

    void unregisterClassIdentificationRule(ClassIdentificationRule classRule);

    /**
     * Overloaded on a Class object or an internal name, each paired with the class loader to judge
     * it in.
     */
    boolean excludeFromProcessing(Class clazz, ClassLoader classLoader);

    /**
     * Takes a slash-separated internal name, the same form SystemExcludeOverride converts its
     * pattern into.
     */
    boolean excludeFromProcessing(String internalClassName, ClassLoader clineClassContext);

    void overrideSystemExclude(SystemExcludeOverride sysExcludeOverrideBoot);

    void overrideSystemExcludes(Set<SystemExcludeOverride> sysExcludeOverridesBootSet);

    void removeSystemExcludeOverride(SystemExcludeOverride sysExcludeOverrideBoot);

    void removeSystemExcludeOverrides(Set<SystemExcludeOverride> sysExcludeOverrideBootSet);

    void addCustomExclude(CustomExclude customExclude);

    void removeCustomExclude(CustomExclude customExclude);

    TransformationInfo getTransformationInfo(int methodIdentifier);

    TranformationInfoCache getTranformationInfoCache();

    TransformationRule getRuleFromMidMethodId(int midMethodId);

    /**
     * Returns true if this rule is already present in the list of rules.
     *
     * @param rule   the rule to check for
     * @return true if this rule is already present, false otherwise
     */
    boolean containsRule(AClassTransformationRule rule) throws TimeoutWaitingForLockException;

    /**
     * Declares TimeoutWaitingForLockException, like containsRule, so callers of either must catch
     * or propagate it.
     */
    Set<AClassTransformationRule> getTransformationRules() throws TimeoutWaitingForLockException;

    Set<ClassIdentificationRule> getClassIdentificationRules();

    boolean isSystemExclude(String classNameAsInternalName);

    boolean isOverrideSystemExclude(SystemExcludeOverride overrideBoot);

    void setTransformerDisabled(boolean disable);

    /**
     * The two overloads differ only in the array type of appliedRules, so the argument's static
     * type picks which one runs.
     */
    AClassTransformationRule[] checkByteCodeClassFilters(
            BasicClassInfo bci,
            RuntimeClassInfo rci,
            ByteCodeClassInfo byteCodeClassInfo,
            AClassTransformationRule[] appliedRules);

    TransformationRule[] checkByteCodeClassFilters(
            BasicClassInfo bci,
            RuntimeClassInfo rci,
            ByteCodeClassInfo byteCodeClassInfo,
            TransformationRule[] appliedRules);

    boolean isTransformerDisabled();
}
