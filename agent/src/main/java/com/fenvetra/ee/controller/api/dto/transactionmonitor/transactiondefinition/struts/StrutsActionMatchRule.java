/*
 * Holds three Struts patterns (action class, action name, method), each null until set. equals
 * requires the exact same class and equal inherited rule settings, then compares the three
 * patterns with the null-tolerant Objects.equals. hashCode builds on the inherited settings hash
 * in the same field order, so it stays consistent with equals.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.struts;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Selects Struts actions by action class, action name and method.
 */
public class StrutsActionMatchRule extends AMatchPointRule {

    private static final long serialVersionUID = 1L;

    private StringMatch actionClassName;
    private StringMatch actionName;
    private StringMatch methodName;

    public StrutsActionMatchRule() {
    }

    public StringMatch getActionClassName() {
        return actionClassName;
    }

    public void setActionClassName(StringMatch actionClassName) {
        this.actionClassName = actionClassName;
    }

    public StringMatch getActionName() {
        return actionName;
    }

    public void setActionName(StringMatch actionName) {
        this.actionName = actionName;
    }

    public StringMatch getMethodName() {
        return methodName;
    }

    public void setMethodName(StringMatch methodName) {
        this.methodName = methodName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class is required, so a subclass with the same patterns is never equal to this
        // rule.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        StrutsActionMatchRule that = (StrutsActionMatchRule) o;
        return sameRuleSettings(that)
                && java.util.Objects.equals(actionClassName, that.actionClassName)
                && java.util.Objects.equals(actionName, that.actionName)
                && java.util.Objects.equals(methodName, that.methodName);
    }

    @Override
    public int hashCode() {
        // Example: with all three patterns null, each step multiplies by 31 and adds 0, giving
        // ruleSettingsHash() * 29791, with int overflow wrapping silently.
        int result = ruleSettingsHash();
        result = 31 * result + java.util.Objects.hashCode(actionClassName);
        result = 31 * result + java.util.Objects.hashCode(actionName);
        result = 31 * result + java.util.Objects.hashCode(methodName);
        return result;
    }

    @Override
    public String toString() {
        // The inherited rule settings are not printed, so equal-looking output may belong to
        // unequal rules.
        return "StrutsActionMatchRule{" + "actionClassName=" + actionClassName + ", actionName=" + actionName + ", methodName=" + methodName + "}";
    }
}
