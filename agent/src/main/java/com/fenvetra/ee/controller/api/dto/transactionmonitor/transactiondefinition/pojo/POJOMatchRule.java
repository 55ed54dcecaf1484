/*
 * Carries a POJO match rule as settable fields, plus a constructor for the three core conditions:
 * how the class is matched, the class pattern and the method patterns. The module pattern, split
 * configs and excludes stay null, and the background flag stays false, until set. equals and
 * hashCode combine the inherited rule settings with every field here and compare the two arrays
 * element by element. toString prints only the fields declared in this class.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Selects POJO method invocations: the class (matched as matchClassType says), one of the methods, optionally the module; names may be split further by splitConfig, and names matching excludes are dropped.
 */
public class POJOMatchRule extends AMatchPointRule {

    private static final long serialVersionUID = 1L;

    private POJOMatchType matchClassType;
    private StringMatch classMatch;
    /**
     * Array order is significant for equality: with Arrays.equals, method patterns {a, b} and {b,
     * a} make different rules.
     */
    private StringMatch[] methodMatch;
    private StringMatch moduleMatch;
    private SplitConfig[] splitConfig;
    private StringMatch excludes;
    /**
     * False after either constructor until setBackgroundTask is called.
     */
    private boolean backgroundTask;

    public POJOMatchRule() {
    }

    /**
     * Leaves moduleMatch, splitConfig and excludes null and backgroundTask false. The methodMatch
     * array is stored by reference, so later edits by the caller to that array show up in this
     * rule.
     */
    public POJOMatchRule(POJOMatchType matchClassType, StringMatch classMatch, StringMatch[] methodMatch) {
        this.matchClassType = matchClassType;
        this.classMatch = classMatch;
        this.methodMatch = methodMatch;
    }

    public POJOMatchType getMatchClassType() {
        return matchClassType;
    }

    public void setMatchClassType(POJOMatchType matchClassType) {
        this.matchClassType = matchClassType;
    }

    public StringMatch getClassMatch() {
        return classMatch;
    }

    public void setClassMatch(StringMatch classMatch) {
        this.classMatch = classMatch;
    }

    public StringMatch[] getMethodMatch() {
        return methodMatch;
    }

    /**
     * Stores the caller's array reference, and getMethodMatch hands out that same array. Edits
     * through either side change this rule's equality and hash, which matters once it sits in a
     * hash-based collection.
     */
    public void setMethodMatch(StringMatch[] methodMatch) {
        this.methodMatch = methodMatch;
    }

    public StringMatch getModuleMatch() {
        return moduleMatch;
    }

    public void setModuleMatch(StringMatch moduleMatch) {
        this.moduleMatch = moduleMatch;
    }

    public SplitConfig[] getSplitConfig() {
        return splitConfig;
    }

    public void setSplitConfig(SplitConfig[] splitConfig) {
        this.splitConfig = splitConfig;
    }

    public StringMatch getExcludes() {
        return excludes;
    }

    public void setExcludes(StringMatch excludes) {
        this.excludes = excludes;
    }

    public boolean isBackgroundTask() {
        return backgroundTask;
    }

    public void setBackgroundTask(boolean backgroundTask) {
        this.backgroundTask = backgroundTask;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        POJOMatchRule that = (POJOMatchRule) o;
        // After the same-class check this compares the inherited settings, then each field in
        // turn, with the primitive flag compared by == last.
        return sameRuleSettings(that)
                && java.util.Objects.equals(matchClassType, that.matchClassType)
                && java.util.Objects.equals(classMatch, that.classMatch)
                && java.util.Arrays.equals(methodMatch, that.methodMatch)
                && java.util.Objects.equals(moduleMatch, that.moduleMatch)
                && java.util.Arrays.equals(splitConfig, that.splitConfig)
                && java.util.Objects.equals(excludes, that.excludes)
                && backgroundTask == that.backgroundTask;
    }

    @Override
    public int hashCode() {
        int result = ruleSettingsHash();
        result = 31 * result + java.util.Objects.hashCode(matchClassType);
        result = 31 * result + java.util.Objects.hashCode(classMatch);
        result = 31 * result + java.util.Arrays.hashCode(methodMatch);
        result = 31 * result + java.util.Objects.hashCode(moduleMatch);
        result = 31 * result + java.util.Arrays.hashCode(splitConfig);
        result = 31 * result + java.util.Objects.hashCode(excludes);
        // Objects.hashCode boxes the boolean, so this step adds Boolean.hashCode: 1231 for true,
        // 1237 for false.
        result = 31 * result + java.util.Objects.hashCode(backgroundTask);
        return result;
    }

    @Override
    public String toString() {
        return "POJOMatchRule{" + "matchClassType=" + matchClassType + ", classMatch=" + classMatch + ", methodMatch=" + java.util.Arrays.toString(methodMatch) + ", moduleMatch=" + moduleMatch + ", splitConfig=" + java.util.Arrays.toString(splitConfig) + ", excludes=" + excludes + ", backgroundTask=" + backgroundTask + "}";
    }
}
