package com.fenvetra.ee.controller.api.dto;

/**
 * Which percentiles of response times are reported (e.g. 50, 95, 99).
 */
public class PercentileConfiguration implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private float[] percentileValues;

    public PercentileConfiguration() {
    }

    public float[] getPercentileValues() {
        return percentileValues;
    }

    public void setPercentileValues(float[] percentileValues) {
        this.percentileValues = percentileValues;
    }

    @Override
    public String toString() {
        return "PercentileConfiguration{" + "percentileValues=" + java.util.Arrays.toString(percentileValues) + "}";
    }
}
