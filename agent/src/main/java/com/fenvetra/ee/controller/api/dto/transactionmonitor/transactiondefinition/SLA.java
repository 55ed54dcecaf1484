/*
 * A small mutable bean that ties a set of request thresholds to an enabled flag; a new instance is
 * enabled but has no thresholds. equals() and hashCode() cover both fields.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * Service level of a business transaction: the thresholds its requests are held to.
 */
public class SLA implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set, and nothing here fills in a default, so readers must handle the missing
     * case.
     */
    private BTRequestThresholds requestThresholds;
    /**
     * Defaults to true, so an SLA built with the no-argument constructor is active.
     */
    private boolean enabled = true;

    public SLA() {
    }

    public BTRequestThresholds getRequestThresholds() {
        return requestThresholds;
    }

    public void setRequestThresholds(BTRequestThresholds requestThresholds) {
        this.requestThresholds = requestThresholds;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        SLA that = (SLA) o;
        // Two SLAs with the same thresholds but different enabled flags are not equal.
        return java.util.Objects.equals(requestThresholds, that.requestThresholds)
                && enabled == that.enabled;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(requestThresholds);
        // Objects.hashCode adds 1231 for true and 1237 for false.
        result = 31 * result + java.util.Objects.hashCode(enabled);
        return result;
    }

    @Override
    public String toString() {
        return "SLA{" + "requestThresholds=" + requestThresholds + ", enabled=" + enabled + "}";
    }
}
