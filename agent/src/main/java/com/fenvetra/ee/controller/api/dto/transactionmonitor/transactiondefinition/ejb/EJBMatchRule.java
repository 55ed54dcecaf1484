/*
 * Holds the conditions that select EJB invocations as a mutable bean: the no-argument constructor
 * leaves every field null and setters fill them one by one. equals and hashCode first defer to the
 * superclass through sameRuleSettings and ruleSettingsHash, then cover this class's six fields, so
 * two rules are equal only when both parts agree. Arrays are stored and returned by reference,
 * with no copying.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Selects EJB invocations: every condition set must hold (bean type, bean name, class, superclass, business interface, method).
 */
public class EJBMatchRule extends AMatchPointRule {

    private static final long serialVersionUID = 1L;

    private EJBType ejbType;
    private StringMatch ejbName;
    private StringMatch className;
    private StringMatch extendsFromClass;
    private StringMatch businessIntf;
    /**
     * Compared element by element in order, so a null array and an empty array are not equal, and
     * their hashes differ (0 versus 1).
     */
    private StringMatch[] methodMatchData;

    public EJBMatchRule() {
    }

    public EJBType getEjbType() {
        return ejbType;
    }

    public void setEjbType(EJBType ejbType) {
        this.ejbType = ejbType;
    }

    public StringMatch getEjbName() {
        return ejbName;
    }

    public void setEjbName(StringMatch ejbName) {
        this.ejbName = ejbName;
    }

    public StringMatch getClassName() {
        return className;
    }

    public void setClassName(StringMatch className) {
        this.className = className;
    }

    public StringMatch getExtendsFromClass() {
        return extendsFromClass;
    }

    public void setExtendsFromClass(StringMatch extendsFromClass) {
        this.extendsFromClass = extendsFromClass;
    }

    public StringMatch getBusinessIntf() {
        return businessIntf;
    }

    public void setBusinessIntf(StringMatch businessIntf) {
        this.businessIntf = businessIntf;
    }

    /**
     * Returns the stored array itself, so writing into it changes this rule's equals and hashCode;
     * a rule already held in a hash set or as a map key then cannot be found under its old hash.
     */
    public StringMatch[] getMethodMatchData() {
        return methodMatchData;
    }

    public void setMethodMatchData(StringMatch[] methodMatchData) {
        this.methodMatchData = methodMatchData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact runtime classes, so an instance of a subclass never equals an
        // EJBMatchRule even with identical fields, which keeps equals symmetric.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        EJBMatchRule that = (EJBMatchRule) o;
        return sameRuleSettings(that)
                && java.util.Objects.equals(ejbType, that.ejbType)
                && java.util.Objects.equals(ejbName, that.ejbName)
                && java.util.Objects.equals(className, that.className)
                && java.util.Objects.equals(extendsFromClass, that.extendsFromClass)
                && java.util.Objects.equals(businessIntf, that.businessIntf)
                && java.util.Arrays.equals(methodMatchData, that.methodMatchData);
    }

    @Override
    public int hashCode() {
        // Seeded from ruleSettingsHash, the counterpart of the sameRuleSettings check in equals;
        // each field is then folded in as 31 * result + its hash, where a null field contributes
        // 0.
        int result = ruleSettingsHash();
        result = 31 * result + java.util.Objects.hashCode(ejbType);
        result = 31 * result + java.util.Objects.hashCode(ejbName);
        result = 31 * result + java.util.Objects.hashCode(className);
        result = 31 * result + java.util.Objects.hashCode(extendsFromClass);
        result = 31 * result + java.util.Objects.hashCode(businessIntf);
        result = 31 * result + java.util.Arrays.hashCode(methodMatchData);
        return result;
    }

    @Override
    public String toString() {
        // Prints only this class's fields, not the superclass settings, and uses Arrays.toString
        // so array contents rather than array identities appear.
        return "EJBMatchRule{" + "ejbType=" + ejbType + ", ejbName=" + ejbName + ", className=" + className + ", extendsFromClass=" + extendsFromClass + ", businessIntf=" + businessIntf + ", methodMatchData=" + java.util.Arrays.toString(methodMatchData) + "}";
    }
}
