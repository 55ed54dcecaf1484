/*
 * A mutable threshold bean that keeps settings for all three evaluation types at the same time.
 * Only evaluationType says which of them applies, and nothing here clears or checks the settings
 * that are not in use. A fresh instance evaluates by standard deviation, with a factor of 3 over a
 * window of 120 minutes. equals(), hashCode() and toString() cover all five fields.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A slow (or very slow) request threshold: a fixed time, or a deviation above the moving average of the last percentageThresholdEvaluationMinutes minutes (standard deviations or percent).
 */
public class RequestThreshold implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to STANDARD_DEVIATION, so a threshold built with no setters already has a usable
     * mode, together with the defaults below.
     */
    private ThresholdEvaluationType evaluationType = com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ThresholdEvaluationType.STANDARD_DEVIATION;
    /**
     * Stays at 0 until it is set, even though only the STATIC mode reads it.
     */
    private int staticThresholdInMillis;
    /**
     * Defaults to 3, as in three standard deviations above the average.
     */
    private float standardDeviationThreshold = 3;
    /**
     * Defaults to 0, so a PERCENTAGE_DEVIATION threshold should have this set explicitly.
     */
    private int percentageThreshold;
    /**
     * Defaults to 120 minutes. Despite its name it is the averaging window described for the class
     * as a whole, not only for percentages.
     */
    private int percentageThresholdEvaluationMinutes = 120;

    public RequestThreshold() {
    }

    public ThresholdEvaluationType getEvaluationType() {
        return evaluationType;
    }

    public void setEvaluationType(ThresholdEvaluationType evaluationType) {
        this.evaluationType = evaluationType;
    }

    public int getStaticThresholdInMillis() {
        return staticThresholdInMillis;
    }

    public void setStaticThresholdInMillis(int staticThresholdInMillis) {
        this.staticThresholdInMillis = staticThresholdInMillis;
    }

    public float getStandardDeviationThreshold() {
        return standardDeviationThreshold;
    }

    public void setStandardDeviationThreshold(float standardDeviationThreshold) {
        this.standardDeviationThreshold = standardDeviationThreshold;
    }

    public int getPercentageThreshold() {
        return percentageThreshold;
    }

    public void setPercentageThreshold(int percentageThreshold) {
        this.percentageThreshold = percentageThreshold;
    }

    public int getPercentageThresholdEvaluationMinutes() {
        return percentageThresholdEvaluationMinutes;
    }

    public void setPercentageThresholdEvaluationMinutes(int percentageThresholdEvaluationMinutes) {
        this.percentageThresholdEvaluationMinutes = percentageThresholdEvaluationMinutes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        RequestThreshold that = (RequestThreshold) o;
        // The float is compared with ==, so 0.0f and -0.0f count as equal, and a NaN threshold
        // makes two separate instances unequal even when every field matches.
        return java.util.Objects.equals(evaluationType, that.evaluationType)
                && staticThresholdInMillis == that.staticThresholdInMillis
                && standardDeviationThreshold == that.standardDeviationThreshold
                && percentageThreshold == that.percentageThreshold
                && percentageThresholdEvaluationMinutes == that.percentageThresholdEvaluationMinutes;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(evaluationType);
        result = 31 * result + java.util.Objects.hashCode(staticThresholdInMillis);
        // Boxing the float makes Float.hashCode use its bit pattern, so 0.0f and -0.0f hash
        // differently even though equals() treats them as the same.
        result = 31 * result + java.util.Objects.hashCode(standardDeviationThreshold);
        result = 31 * result + java.util.Objects.hashCode(percentageThreshold);
        result = 31 * result + java.util.Objects.hashCode(percentageThresholdEvaluationMinutes);
        return result;
    }

    @Override
    public String toString() {
        return "RequestThreshold{" + "evaluationType=" + evaluationType + ", staticThresholdInMillis=" + staticThresholdInMillis + ", standardDeviationThreshold=" + standardDeviationThreshold + ", percentageThreshold=" + percentageThreshold + ", percentageThresholdEvaluationMinutes=" + percentageThresholdEvaluationMinutes + "}";
    }
}
