/*
 * Holds two arrays of conditions, one of class conditions and one of data conditions, with
 * equality and hashing that look at their elements in order.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.custom.activity;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataMatchCondition;

/**
 * Further conditions an instrumented invocation must meet: every class condition and every data condition.
 */
public class ValidatorConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private ClassMatchCondition[] classMatchConditions;
    private MethodInvocationDataMatchCondition[] dataMatchConditions;

    public ValidatorConfig() {
    }

    public ClassMatchCondition[] getClassMatchConditions() {
        return classMatchConditions;
    }

    /**
     * Stored by reference, so edits to the array after it is set change this object's equality and
     * hash.
     */
    public void setClassMatchConditions(ClassMatchCondition[] classMatchConditions) {
        this.classMatchConditions = classMatchConditions;
    }

    public MethodInvocationDataMatchCondition[] getDataMatchConditions() {
        return dataMatchConditions;
    }

    public void setDataMatchConditions(MethodInvocationDataMatchCondition[] dataMatchConditions) {
        this.dataMatchConditions = dataMatchConditions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ValidatorConfig that = (ValidatorConfig) o;
        // A null array and an empty array are not equal here, so a validator whose list is unset
        // and one whose list is explicitly empty are unequal.
        return java.util.Arrays.equals(classMatchConditions, that.classMatchConditions)
                && java.util.Arrays.equals(dataMatchConditions, that.dataMatchConditions);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Arrays.hashCode is 0 for null and 1 for an empty array, so two null arrays give 31 * 527
        // = 16337, while two empty arrays give 31 * 528 + 1 = 16369.
        result = 31 * result + java.util.Arrays.hashCode(classMatchConditions);
        result = 31 * result + java.util.Arrays.hashCode(dataMatchConditions);
        return result;
    }

    @Override
    public String toString() {
        return "ValidatorConfig{" + "classMatchConditions=" + java.util.Arrays.toString(classMatchConditions) + ", dataMatchConditions=" + java.util.Arrays.toString(dataMatchConditions) + "}";
    }
}
