/*
 * Describes one transaction identity within a live mode business transaction summary. It holds a
 * numeric id, whether the identity is non-persistent and under what name, whether it continues a
 * transaction, its entry point type and its load. Every field is independent and is filled through
 * its setter after the no-argument constructor.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * Load of one transaction identity behind a live mode business transaction.
 */
public class LiveModeMaskingBtSummaryInfo implements ITransientOperationResult {

    /**
     * A primitive value, so it reads 0 when never set.
     */
    private long btID;
    /**
     * The flag and nonPersistentBTName are set separately. Nothing here requires the name when the
     * flag is true, or clears it when the flag is false.
     */
    private boolean nonPersistentBT;
    private boolean continuingTransaction;
    private String entryPointType;
    private String nonPersistentBTName;
    /**
     * Load of this identity alone; 0 when never set.
     */
    private long load;

    public LiveModeMaskingBtSummaryInfo() {
    }

    public long getBtID() {
        return btID;
    }

    public void setBtID(long btID) {
        this.btID = btID;
    }

    public boolean isNonPersistentBT() {
        return nonPersistentBT;
    }

    public void setNonPersistentBT(boolean nonPersistentBT) {
        this.nonPersistentBT = nonPersistentBT;
    }

    public boolean isContinuingTransaction() {
        return continuingTransaction;
    }

    public void setContinuingTransaction(boolean continuingTransaction) {
        this.continuingTransaction = continuingTransaction;
    }

    public String getEntryPointType() {
        return entryPointType;
    }

    public void setEntryPointType(String entryPointType) {
        this.entryPointType = entryPointType;
    }

    public String getNonPersistentBTName() {
        return nonPersistentBTName;
    }

    public void setNonPersistentBTName(String nonPersistentBTName) {
        this.nonPersistentBTName = nonPersistentBTName;
    }

    public long getLoad() {
        return load;
    }

    public void setLoad(long load) {
        this.load = load;
    }

    @Override
    public String toString() {
        return "LiveModeMaskingBtSummaryInfo{" + "btID=" + btID + ", nonPersistentBT=" + nonPersistentBT + ", continuingTransaction=" + continuingTransaction + ", entryPointType=" + entryPointType + ", nonPersistentBTName=" + nonPersistentBTName + ", load=" + load + "}";
    }
}
