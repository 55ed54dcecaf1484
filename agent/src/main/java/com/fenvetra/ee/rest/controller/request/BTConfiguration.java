package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BTRequestThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SLA;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;

import java.io.Serializable;

/**
 * The controller's settings of one business transaction: its SLA, slow/stall thresholds,
 * snapshot collection policy, the data gatherers and async configurations that apply, whether
 * end user monitoring is on for it and the nodes where it runs in development mode.
 */
public class BTConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private SLA sla;
    private BTRequestThresholds requestThresholds;
    private SnapshotCollectionPolicy policy;
    /**
     * None of these fields has a default. The settings objects and id arrays stay null until set,
     * so readers must allow for null.
     */
    private long[] dataGathererIds;
    private long[] asyncTransactionConfigIds;
    private boolean enabledForEUM;
    private long[] originatingNodesIdsInDevMode;

    public BTConfiguration() {
    }

    public SLA getSla() {
        return sla;
    }

    public void setSla(SLA sla) {
        this.sla = sla;
    }

    public BTRequestThresholds getRequestThresholds() {
        return requestThresholds;
    }

    public void setRequestThresholds(BTRequestThresholds requestThresholds) {
        this.requestThresholds = requestThresholds;
    }

    public SnapshotCollectionPolicy getPolicy() {
        return policy;
    }

    public void setPolicy(SnapshotCollectionPolicy policy) {
        this.policy = policy;
    }

    /**
     * Returns the held array itself, so changes to it alter this configuration.
     */
    public long[] getDataGathererIds() {
        return dataGathererIds;
    }

    /**
     * Stores the array as given, not copied; a later change by the caller shows here.
     */
    public void setDataGathererIds(long[] dataGathererIds) {
        this.dataGathererIds = dataGathererIds;
    }

    public long[] getAsyncTransactionConfigIds() {
        return asyncTransactionConfigIds;
    }

    public void setAsyncTransactionConfigIds(long[] asyncTransactionConfigIds) {
        this.asyncTransactionConfigIds = asyncTransactionConfigIds;
    }

    public boolean isEnabledForEUM() {
        return enabledForEUM;
    }

    public void setEnabledForEUM(boolean enabledForEUM) {
        this.enabledForEUM = enabledForEUM;
    }

    /**
     * Ids of the nodes on which the transaction, where it originates, runs in development mode.
     */
    public long[] getOriginatingNodesIdsInDevMode() {
        return originatingNodesIdsInDevMode;
    }

    public void setOriginatingNodesIdsInDevMode(long[] originatingNodesIdsInDevMode) {
        this.originatingNodesIdsInDevMode = originatingNodesIdsInDevMode;
    }

    /**
     * Leaves out the id arrays, which string concatenation would print only as array type and
     * hash, not as contents.
     */
    @Override
    public String toString() {
        return "BTConfiguration[sla=" + sla + ", thresholds=" + requestThresholds + ", policy=" + policy
                + ", eum=" + enabledForEUM + "]";
    }
}
