/*
 * Holds the two stall thresholds as plain ints with getters, setters and value-style equality.
 * Neither value is checked, so zero or negative settings pass through unchanged to whatever reads
 * them.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * When a request counts as stalled: after absoluteTimeInSecs, or after btSLAViolationMultiplier times its SLA threshold.
 */
public class StallConfiguration implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields start at 0 after the no-argument constructor and stay there until their setters
     * run.
     */
    private int absoluteTimeInSecs;
    private int btSLAViolationMultiplier;

    public StallConfiguration() {
    }

    public int getAbsoluteTimeInSecs() {
        return absoluteTimeInSecs;
    }

    public void setAbsoluteTimeInSecs(int absoluteTimeInSecs) {
        this.absoluteTimeInSecs = absoluteTimeInSecs;
    }

    public int getBtSLAViolationMultiplier() {
        return btSLAViolationMultiplier;
    }

    public void setBtSLAViolationMultiplier(int btSLAViolationMultiplier) {
        this.btSLAViolationMultiplier = btSLAViolationMultiplier;
    }

    /**
     * Equal only for the exact same runtime class with both thresholds matching.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        StallConfiguration that = (StallConfiguration) o;
        return absoluteTimeInSecs == that.absoluteTimeInSecs
                && btSLAViolationMultiplier == that.btSLAViolationMultiplier;
    }

    /**
     * Combines both ints in declaration order. For example, absoluteTimeInSecs 10 and multiplier 3
     * give 17*31+10 = 537, then 537*31+3 = 16650.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(absoluteTimeInSecs);
        result = 31 * result + java.util.Objects.hashCode(btSLAViolationMultiplier);
        return result;
    }

    @Override
    public String toString() {
        return "StallConfiguration{" + "absoluteTimeInSecs=" + absoluteTimeInSecs + ", btSLAViolationMultiplier=" + btSLAViolationMultiplier + "}";
    }
}
