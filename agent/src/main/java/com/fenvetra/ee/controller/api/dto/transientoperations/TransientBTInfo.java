/*
 * Carries one discovered business transaction as a plain bean whose fields are set one at a time
 * and read back through getters. incrementLoad lets a caller keep counting requests on the same
 * object. equals and hashCode use every field, load included, so two records stop being equal as
 * soon as either one counts another request.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * A business transaction found during discovery: name, id (0 when not registered), entry point type, load and when it was first seen.
 */
public class TransientBTInfo implements ITransientOperationResult {

    private String btName;
    private long btId;
    private String entryPointType;
    private long load;
    private long discoverTimestamp;

    public TransientBTInfo() {
    }

    public String getBtName() {
        return btName;
    }

    public void setBtName(String btName) {
        this.btName = btName;
    }

    public long getBtId() {
        return btId;
    }

    public void setBtId(long btId) {
        this.btId = btId;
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

    public long getDiscoverTimestamp() {
        return discoverTimestamp;
    }

    public void setDiscoverTimestamp(long discoverTimestamp) {
        this.discoverTimestamp = discoverTimestamp;
    }

    /** Counts one more request. */
    public void incrementLoad() {
        // Changes load, which both equals and hashCode read. An instance used as a key in a
        // hash-based set or map no longer matches its bucket after this call.
        load++;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact classes instead of using instanceof, so an instance of a subclass is
        // never equal to a TransientBTInfo, even when every field matches.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        TransientBTInfo that = (TransientBTInfo) o;
        return java.util.Objects.equals(btName, that.btName)
                && btId == that.btId
                && java.util.Objects.equals(entryPointType, that.entryPointType)
                && load == that.load
                && discoverTimestamp == that.discoverTimestamp;
    }

    @Override
    public int hashCode() {
        // Folds the five fields with the usual 17/31 scheme. Objects.hashCode boxes each long and
        // uses Long.hashCode. A null name or entry point type adds 0, which matches the
        // null-tolerant comparisons in equals.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(btName);
        result = 31 * result + java.util.Objects.hashCode(btId);
        result = 31 * result + java.util.Objects.hashCode(entryPointType);
        result = 31 * result + java.util.Objects.hashCode(load);
        result = 31 * result + java.util.Objects.hashCode(discoverTimestamp);
        return result;
    }

    @Override
    public String toString() {
        return "TransientBTInfo{" + "btName=" + btName + ", btId=" + btId + ", entryPointType=" + entryPointType + ", load=" + load + ", discoverTimestamp=" + discoverTimestamp + "}";
    }
}
