/*
 * Holds one naming rule as a priority, a default flag, a payload source and four StringMatch
 * filter arrays, with value equality over all seven fields. The filters are plain arrays, so
 * equality and hashing compare their elements in order: the same filters listed in a different
 * order make two rules unequal. Setters store arrays as given, and nothing here checks that only
 * one rule is marked as the default.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * How a custom activity is named: the value taken by payloadPointerConfig, kept only when its package and name pass the include and exclude filters. Rules with higher priority are tried first; the default rule applies when no other is configured.
 */
public class CustomActivityNamingRule implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at 0 when not set; no range is enforced, so a negative priority is stored as given.
     */
    private int priority;
    private boolean defaultRule;
    private MethodInvocationDataGathererConfig payloadPointerConfig;
    private StringMatch[] includePackagesConfig;
    private StringMatch[] excludePackagesConfig;
    private StringMatch[] includeNames;
    private StringMatch[] excludeNames;

    public CustomActivityNamingRule() {
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isDefaultRule() {
        return defaultRule;
    }

    public void setDefaultRule(boolean defaultRule) {
        this.defaultRule = defaultRule;
    }

    public MethodInvocationDataGathererConfig getPayloadPointerConfig() {
        return payloadPointerConfig;
    }

    public void setPayloadPointerConfig(MethodInvocationDataGathererConfig payloadPointerConfig) {
        this.payloadPointerConfig = payloadPointerConfig;
    }

    public StringMatch[] getIncludePackagesConfig() {
        return includePackagesConfig;
    }

    /**
     * The array is kept by reference; editing it later changes this rule's equals and hashCode,
     * which breaks lookups while the rule is in a hash-based collection.
     */
    public void setIncludePackagesConfig(StringMatch[] includePackagesConfig) {
        this.includePackagesConfig = includePackagesConfig;
    }

    public StringMatch[] getExcludePackagesConfig() {
        return excludePackagesConfig;
    }

    public void setExcludePackagesConfig(StringMatch[] excludePackagesConfig) {
        this.excludePackagesConfig = excludePackagesConfig;
    }

    public StringMatch[] getIncludeNames() {
        return includeNames;
    }

    public void setIncludeNames(StringMatch[] includeNames) {
        this.includeNames = includeNames;
    }

    public StringMatch[] getExcludeNames() {
        return excludeNames;
    }

    public void setExcludeNames(StringMatch[] excludeNames) {
        this.excludeNames = excludeNames;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        CustomActivityNamingRule that = (CustomActivityNamingRule) o;
        // Cheap primitive checks run first, so many unequal rules are rejected before any array is
        // walked; a null filter array never equals an empty one.
        return priority == that.priority
                && defaultRule == that.defaultRule
                && java.util.Objects.equals(payloadPointerConfig, that.payloadPointerConfig)
                && java.util.Arrays.equals(includePackagesConfig, that.includePackagesConfig)
                && java.util.Arrays.equals(excludePackagesConfig, that.excludePackagesConfig)
                && java.util.Arrays.equals(includeNames, that.includeNames)
                && java.util.Arrays.equals(excludeNames, that.excludeNames);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Objects.hashCode boxes the primitives, so priority adds its own int value and
        // defaultRule adds 1231 or 1237, while Arrays.hashCode gives 0 for a null array and 1 for
        // an empty one.
        result = 31 * result + java.util.Objects.hashCode(priority);
        result = 31 * result + java.util.Objects.hashCode(defaultRule);
        result = 31 * result + java.util.Objects.hashCode(payloadPointerConfig);
        result = 31 * result + java.util.Arrays.hashCode(includePackagesConfig);
        result = 31 * result + java.util.Arrays.hashCode(excludePackagesConfig);
        result = 31 * result + java.util.Arrays.hashCode(includeNames);
        result = 31 * result + java.util.Arrays.hashCode(excludeNames);
        return result;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each filter through its own toString in order, or null for an
        // unset array.
        return "CustomActivityNamingRule{" + "priority=" + priority + ", defaultRule=" + defaultRule + ", payloadPointerConfig=" + payloadPointerConfig + ", includePackagesConfig=" + java.util.Arrays.toString(includePackagesConfig) + ", excludePackagesConfig=" + java.util.Arrays.toString(excludePackagesConfig) + ", includeNames=" + java.util.Arrays.toString(includeNames) + ", excludeNames=" + java.util.Arrays.toString(excludeNames) + "}";
    }
}
