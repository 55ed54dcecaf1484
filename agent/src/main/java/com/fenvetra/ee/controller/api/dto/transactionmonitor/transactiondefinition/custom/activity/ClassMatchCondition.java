/*
 * Describes one class condition as a match type, a pattern and an optional data gatherer, with
 * value equality over all three fields so conditions configured alike compare equal.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchType;

/**
 * A condition on the class of an object taken from an invocation (by dataGathererConfig, the invoked object when unset): matched against matchPattern as matchType says.
 */
public class ClassMatchCondition implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private POJOMatchType matchType;
    private String matchPattern;
    private MethodInvocationDataGathererConfig dataGathererConfig;

    public ClassMatchCondition() {
    }

    /**
     * Leaves dataGathererConfig null; a caller that needs a specific source must set it
     * afterwards.
     */
    public ClassMatchCondition(POJOMatchType matchType, String matchPattern) {
        this.matchType = matchType;
        this.matchPattern = matchPattern;
    }

    public POJOMatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(POJOMatchType matchType) {
        this.matchType = matchType;
    }

    public String getMatchPattern() {
        return matchPattern;
    }

    public void setMatchPattern(String matchPattern) {
        this.matchPattern = matchPattern;
    }

    public MethodInvocationDataGathererConfig getDataGathererConfig() {
        return dataGathererConfig;
    }

    public void setDataGathererConfig(MethodInvocationDataGathererConfig dataGathererConfig) {
        this.dataGathererConfig = dataGathererConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes keeps equals symmetric if a subclass is ever introduced.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ClassMatchCondition that = (ClassMatchCondition) o;
        // Objects.equals treats two nulls as equal, so two conditions with every field unset are
        // equal, while a null pattern differs from an empty one.
        return java.util.Objects.equals(matchType, that.matchType)
                && java.util.Objects.equals(matchPattern, that.matchPattern)
                && java.util.Objects.equals(dataGathererConfig, that.dataGathererConfig);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Each null field adds 0, so with all three fields null the result is ((17 * 31) * 31) *
        // 31 = 506447.
        result = 31 * result + java.util.Objects.hashCode(matchType);
        result = 31 * result + java.util.Objects.hashCode(matchPattern);
        result = 31 * result + java.util.Objects.hashCode(dataGathererConfig);
        return result;
    }

    @Override
    public String toString() {
        return "ClassMatchCondition{" + "matchType=" + matchType + ", matchPattern=" + matchPattern + ", dataGathererConfig=" + dataGathererConfig + "}";
    }
}
