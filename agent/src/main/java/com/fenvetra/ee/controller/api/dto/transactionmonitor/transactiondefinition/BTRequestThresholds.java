/*
 * Groups the thresholds that classify a business transaction's requests: slow and extremely slow
 * limits for the node where the transaction starts and, separately, for the nodes that continue
 * it, plus stall and percentile settings. It is a value object whose equals and hashCode cover all
 * six fields, so two threshold sets are equal only when every part is equal by its own equals. Any
 * part can be null; the null-safe Objects helpers treat two nulls as equal and hash a null as 0.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.fenvetra.ee.controller.api.dto.PercentileConfiguration;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.StallConfiguration;

/**
 * The request thresholds of a business transaction: slow, very slow and stall, for the node that starts the transaction and for continuing nodes, and which percentiles are reported.
 */
public class BTRequestThresholds implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * The starting node and the continuing nodes each get their own slow and extremely slow pair,
     * so the limits applied depend on where in the transaction's path the request runs.
     */
    private RequestThreshold startingNodeSlowThreshold;
    private RequestThreshold startingNodeExtremelySlowThreshold;
    private RequestThreshold continuingNodeSlowThreshold;
    private RequestThreshold continuingNodeExtremelySlowThreshold;
    private StallConfiguration stallConfig;
    private PercentileConfiguration percentileConfig;

    public BTRequestThresholds() {
    }

    public RequestThreshold getStartingNodeSlowThreshold() {
        return startingNodeSlowThreshold;
    }

    public void setStartingNodeSlowThreshold(RequestThreshold startingNodeSlowThreshold) {
        this.startingNodeSlowThreshold = startingNodeSlowThreshold;
    }

    public RequestThreshold getStartingNodeExtremelySlowThreshold() {
        return startingNodeExtremelySlowThreshold;
    }

    public void setStartingNodeExtremelySlowThreshold(RequestThreshold startingNodeExtremelySlowThreshold) {
        this.startingNodeExtremelySlowThreshold = startingNodeExtremelySlowThreshold;
    }

    public RequestThreshold getContinuingNodeSlowThreshold() {
        return continuingNodeSlowThreshold;
    }

    public void setContinuingNodeSlowThreshold(RequestThreshold continuingNodeSlowThreshold) {
        this.continuingNodeSlowThreshold = continuingNodeSlowThreshold;
    }

    public RequestThreshold getContinuingNodeExtremelySlowThreshold() {
        return continuingNodeExtremelySlowThreshold;
    }

    public void setContinuingNodeExtremelySlowThreshold(RequestThreshold continuingNodeExtremelySlowThreshold) {
        this.continuingNodeExtremelySlowThreshold = continuingNodeExtremelySlowThreshold;
    }

    public StallConfiguration getStallConfig() {
        return stallConfig;
    }

    public void setStallConfig(StallConfiguration stallConfig) {
        this.stallConfig = stallConfig;
    }

    public PercentileConfiguration getPercentileConfig() {
        return percentileConfig;
    }

    public void setPercentileConfig(PercentileConfiguration percentileConfig) {
        this.percentileConfig = percentileConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a subclass instance never equals this class, which keeps equals
        // symmetric.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        BTRequestThresholds that = (BTRequestThresholds) o;
        // Compares the same six fields that hashCode folds, which keeps equal instances hashing
        // alike; a new field has to be added to both, and to toString.
        return java.util.Objects.equals(startingNodeSlowThreshold, that.startingNodeSlowThreshold)
                && java.util.Objects.equals(startingNodeExtremelySlowThreshold, that.startingNodeExtremelySlowThreshold)
                && java.util.Objects.equals(continuingNodeSlowThreshold, that.continuingNodeSlowThreshold)
                && java.util.Objects.equals(continuingNodeExtremelySlowThreshold, that.continuingNodeExtremelySlowThreshold)
                && java.util.Objects.equals(stallConfig, that.stallConfig)
                && java.util.Objects.equals(percentileConfig, that.percentileConfig);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Folds the fields in declaration order, starting from 17 and multiplying by 31 at each
        // step; reordering the steps changes every hash value but leaves equality unaffected.
        result = 31 * result + java.util.Objects.hashCode(startingNodeSlowThreshold);
        result = 31 * result + java.util.Objects.hashCode(startingNodeExtremelySlowThreshold);
        result = 31 * result + java.util.Objects.hashCode(continuingNodeSlowThreshold);
        result = 31 * result + java.util.Objects.hashCode(continuingNodeExtremelySlowThreshold);
        result = 31 * result + java.util.Objects.hashCode(stallConfig);
        result = 31 * result + java.util.Objects.hashCode(percentileConfig);
        return result;
    }

    @Override
    public String toString() {
        // Relies on each part's own toString, so the output is only as readable as
        // RequestThreshold, StallConfiguration and PercentileConfiguration make it.
        return "BTRequestThresholds{" + "startingNodeSlowThreshold=" + startingNodeSlowThreshold + ", startingNodeExtremelySlowThreshold=" + startingNodeExtremelySlowThreshold + ", continuingNodeSlowThreshold=" + continuingNodeSlowThreshold + ", continuingNodeExtremelySlowThreshold=" + continuingNodeExtremelySlowThreshold + ", stallConfig=" + stallConfig + ", percentileConfig=" + percentileConfig + "}";
    }
}
