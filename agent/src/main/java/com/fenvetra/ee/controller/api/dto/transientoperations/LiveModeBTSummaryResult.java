/*
 * Wraps the list of per-business-transaction load summaries sent back for a live mode request.
 * Each LiveModeBtSummaryInfo in turn holds its own breakdown by transaction identity.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * Live mode summary of the business transactions seen.
 */
public class LiveModeBTSummaryResult implements ITransientOperationResult {

    /**
     * Null until set; toString then prints "null" through Arrays.toString.
     */
    private LiveModeBtSummaryInfo[] liveModeBtSummaryInfos;

    public LiveModeBTSummaryResult() {
    }

    public LiveModeBtSummaryInfo[] getLiveModeBtSummaryInfos() {
        return liveModeBtSummaryInfos;
    }

    public void setLiveModeBtSummaryInfos(LiveModeBtSummaryInfo[] liveModeBtSummaryInfos) {
        this.liveModeBtSummaryInfos = liveModeBtSummaryInfos;
    }

    @Override
    public String toString() {
        return "LiveModeBTSummaryResult{" + "liveModeBtSummaryInfos=" + java.util.Arrays.toString(liveModeBtSummaryInfos) + "}";
    }
}
