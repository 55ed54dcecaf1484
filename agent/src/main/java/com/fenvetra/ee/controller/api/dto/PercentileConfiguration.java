/*
 * Holds an on/off switch and the percentile values as a float array. Equality and hashing combine
 * both fields.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * Whether percentiles of response times are reported, and which (e.g. 50, 95, 99).
 */
public class PercentileConfiguration implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as true, so a freshly built configuration is enabled even though percentileValues is
     * still null.
     */
    private boolean enabled = true;
    private float[] percentileValues;

    public PercentileConfiguration() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public float[] getPercentileValues() {
        return percentileValues;
    }

    public void setPercentileValues(float[] percentileValues) {
        this.percentileValues = percentileValues;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        PercentileConfiguration that = (PercentileConfiguration) o;
        // Arrays.equals on floats compares bit patterns: NaN equals NaN, but 0.0f and -0.0f
        // differ. Array order matters too.
        return enabled == that.enabled
                && java.util.Arrays.equals(percentileValues, that.percentileValues);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Example: the default object (enabled, null array) hashes to 31*17+1231 = 1758, then
        // 31*1758+0 = 54498.
        result = 31 * result + java.util.Objects.hashCode(enabled);
        result = 31 * result + java.util.Arrays.hashCode(percentileValues);
        return result;
    }

    @Override
    public String toString() {
        return "PercentileConfiguration{" + "enabled=" + enabled + ", percentileValues=" + java.util.Arrays.toString(percentileValues) + "}";
    }
}
