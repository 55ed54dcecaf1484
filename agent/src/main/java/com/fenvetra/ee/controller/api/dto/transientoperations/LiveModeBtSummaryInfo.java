/*
 * Summarizes one business transaction, by name and entry point type, with its load and a breakdown
 * into LiveModeMaskingBtSummaryInfo entries. It serves as an element of LiveModeBTSummaryResult
 * and is itself a transient operation result.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * Load of one business transaction in live mode.
 */
public class LiveModeBtSummaryInfo implements ITransientOperationResult {

    private String btName;
    private String entryPointType;
    /**
     * A primitive long, so it reads 0 when never set. Nothing here ties it to the sum of the
     * breakdown entries' loads.
     */
    private long load;
    /**
     * The identities grouped under this transaction, each with its own load; null until set.
     */
    private LiveModeMaskingBtSummaryInfo[] liveModeMaskingBtSummaryInfos;

    public LiveModeBtSummaryInfo() {
    }

    public String getBtName() {
        return btName;
    }

    public void setBtName(String btName) {
        this.btName = btName;
    }

    public String getEntryPointType() {
        return entryPointType;
    }

    public void setEntryPointType(String entryPointType) {
        this.entryPointType = entryPointType;
    }

    public long getLoad() {
        return load;
    }

    public void setLoad(long load) {
        this.load = load;
    }

    public LiveModeMaskingBtSummaryInfo[] getLiveModeMaskingBtSummaryInfos() {
        return liveModeMaskingBtSummaryInfos;
    }

    public void setLiveModeMaskingBtSummaryInfos(LiveModeMaskingBtSummaryInfo[] liveModeMaskingBtSummaryInfos) {
        this.liveModeMaskingBtSummaryInfos = liveModeMaskingBtSummaryInfos;
    }

    @Override
    public String toString() {
        return "LiveModeBtSummaryInfo{" + "btName=" + btName + ", entryPointType=" + entryPointType + ", load=" + load + ", liveModeMaskingBtSummaryInfos=" + java.util.Arrays.toString(liveModeMaskingBtSummaryInfos) + "}";
    }
}
