/*
 * Holds Spring bean conditions as settable fields: four single patterns and an array of method
 * patterns, all null until set. equals and hashCode combine the inherited rule settings, through
 * sameRuleSettings and ruleSettingsHash, with every field. Rules from separate sources therefore
 * compare by content. toString shows only the fields declared here.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.spring.beans;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.AMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;

/**
 * Selects Spring bean invocations: every condition set must hold (bean id, class, superclass, business interface, method).
 */
public class SpringBeanMatchRule extends AMatchPointRule {

    private static final long serialVersionUID = 1L;

    private StringMatch beanID;
    private StringMatch className;
    private StringMatch extendsFromClass;
    private StringMatch businessIntf;
    /**
     * Arrays.equals and Arrays.hashCode compare position by position, so the order of the method
     * patterns counts, and a null array equals only another null array.
     */
    private StringMatch[] methodMatchData;

    public SpringBeanMatchRule() {
    }

    public StringMatch getBeanID() {
        return beanID;
    }

    public void setBeanID(StringMatch beanID) {
        this.beanID = beanID;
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

    public StringMatch[] getMethodMatchData() {
        return methodMatchData;
    }

    /**
     * Keeps the caller's array reference, so later edits to that array change this rule's equality
     * and hash while it may already be stored in a hash-based collection.
     */
    public void setMethodMatchData(StringMatch[] methodMatchData) {
        this.methodMatchData = methodMatchData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison means a subclass instance never equals a SpringBeanMatchRule,
        // even with the same field values.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        SpringBeanMatchRule that = (SpringBeanMatchRule) o;
        return sameRuleSettings(that)
                && java.util.Objects.equals(beanID, that.beanID)
                && java.util.Objects.equals(className, that.className)
                && java.util.Objects.equals(extendsFromClass, that.extendsFromClass)
                && java.util.Objects.equals(businessIntf, that.businessIntf)
                && java.util.Arrays.equals(methodMatchData, that.methodMatchData);
    }

    @Override
    public int hashCode() {
        // Seeding from the inherited settings hash keeps the hash consistent with equals, which
        // also checks those settings.
        int result = ruleSettingsHash();
        result = 31 * result + java.util.Objects.hashCode(beanID);
        result = 31 * result + java.util.Objects.hashCode(className);
        result = 31 * result + java.util.Objects.hashCode(extendsFromClass);
        result = 31 * result + java.util.Objects.hashCode(businessIntf);
        result = 31 * result + java.util.Arrays.hashCode(methodMatchData);
        return result;
    }

    @Override
    public String toString() {
        // The inherited settings are left out, so identical output does not imply equal rules.
        return "SpringBeanMatchRule{" + "beanID=" + beanID + ", className=" + className + ", extendsFromClass=" + extendsFromClass + ", businessIntf=" + businessIntf + ", methodMatchData=" + java.util.Arrays.toString(methodMatchData) + "}";
    }
}
