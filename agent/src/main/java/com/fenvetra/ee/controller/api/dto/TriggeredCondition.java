/*
 * Records one triggered condition as six plain fields with getters and setters, and gives it value
 * semantics through equals, hashCode and toString over all six. Threshold and observed values are
 * both longs, and nothing here compares them. Whether the operator actually holds between them is
 * left to whatever fills the object.
 */
package com.fenvetra.ee.controller.api.dto;

import com.fenvetra.ee.controller.api.constants.ConditionOperator;

/**
 * A policy condition that triggered: its name and id, the comparison, the value function, the threshold and the observed value.
 */
public class TriggeredCondition implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * conditionName and conditionId are kept independently; no code here ties one to the other,
     * and equality needs both to match.
     */
    private String conditionName;
    private long conditionId;
    private ConditionOperator operator;
    /**
     * Both operator and valueFunction are null on a new instance. equals treats two nulls as
     * equal, and hashCode maps null to 0.
     */
    private ConditionValueFunction valueFunction;
    private long thresholdValue;
    /**
     * Defaults to 0, like thresholdValue, until set.
     */
    private long observedValue;

    public TriggeredCondition() {
    }

    public String getConditionName() {
        return conditionName;
    }

    public void setConditionName(String conditionName) {
        this.conditionName = conditionName;
    }

    public long getConditionId() {
        return conditionId;
    }

    public void setConditionId(long conditionId) {
        this.conditionId = conditionId;
    }

    public ConditionOperator getOperator() {
        return operator;
    }

    public void setOperator(ConditionOperator operator) {
        this.operator = operator;
    }

    public ConditionValueFunction getValueFunction() {
        return valueFunction;
    }

    public void setValueFunction(ConditionValueFunction valueFunction) {
        this.valueFunction = valueFunction;
    }

    public long getThresholdValue() {
        return thresholdValue;
    }

    public void setThresholdValue(long thresholdValue) {
        this.thresholdValue = thresholdValue;
    }

    public long getObservedValue() {
        return observedValue;
    }

    public void setObservedValue(long observedValue) {
        this.observedValue = observedValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        TriggeredCondition that = (TriggeredCondition) o;
        return java.util.Objects.equals(conditionName, that.conditionName)
                && conditionId == that.conditionId
                && java.util.Objects.equals(operator, that.operator)
                && java.util.Objects.equals(valueFunction, that.valueFunction)
                && thresholdValue == that.thresholdValue
                && observedValue == that.observedValue;
    }

    /**
     * Folds the six fields in the same order as equals. The three longs go through Long.hashCode,
     * so a threshold of 100 contributes 100, and only values beyond 32 bits mix their high half
     * in.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(conditionName);
        result = 31 * result + java.util.Objects.hashCode(conditionId);
        result = 31 * result + java.util.Objects.hashCode(operator);
        result = 31 * result + java.util.Objects.hashCode(valueFunction);
        result = 31 * result + java.util.Objects.hashCode(thresholdValue);
        result = 31 * result + java.util.Objects.hashCode(observedValue);
        return result;
    }

    @Override
    public String toString() {
        return "TriggeredCondition{" + "conditionName=" + conditionName + ", conditionId=" + conditionId + ", operator=" + operator + ", valueFunction=" + valueFunction + ", thresholdValue=" + thresholdValue + ", observedValue=" + observedValue + "}";
    }
}
