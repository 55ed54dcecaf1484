/*
 * Value key for a BT in live-mode masking, made of the BT id, entry point type,
 * continuing-transaction flag, non-persistent flag and non-persistent name. The fields are
 * assigned only in the constructor, and equals and hashCode both cover all five, so keys built
 * from the same values match in hash-based collections.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

public class LiveModeMaskingBTInfoKey {

    private long btID;
    private String entryPointType;
    private boolean continuingTransaction;
    private boolean nonPersistentBT;
    private String nonPersistentBTName;

    public LiveModeMaskingBTInfoKey(long btID, String entryPointType, boolean continuingTransaction, boolean nonPersistentBT,
            String nonPersistentBTName) {
        this.btID = btID;
        this.entryPointType = entryPointType;
        this.continuingTransaction = continuingTransaction;
        this.nonPersistentBT = nonPersistentBT;
        this.nonPersistentBTName = nonPersistentBTName;
    }

    public long getBtID() {
        return btID;
    }

    public String getEntryPointType() {
        return entryPointType;
    }

    public boolean isContinuingTransaction() {
        return continuingTransaction;
    }

    public boolean isNonPersistentBT() {
        return nonPersistentBT;
    }

    public String getNonPersistentBTName() {
        return nonPersistentBTName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means a subclass instance never equals an instance of this
        // class, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        LiveModeMaskingBTInfoKey that = (LiveModeMaskingBTInfoKey) o;

        if (btID != that.btID) return false;
        // Null-safe comparison: two null entry point types are equal, while null and non-null are
        // not.
        if (entryPointType != null ? !entryPointType.equals(that.entryPointType) : that.entryPointType != null)
            return false;
        if (continuingTransaction != that.continuingTransaction) return false;
        if (nonPersistentBT != that.nonPersistentBT) return false;
        if (nonPersistentBTName != null ? !nonPersistentBTName.equals(that.nonPersistentBTName) : that.nonPersistentBTName != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = entryPointType != null ? entryPointType.hashCode() : 0;
        // Folds the long id into an int by XORing its high and low halves; for example, btID
        // 4294967297 (high 1, low 1) gives 0 here, the same as btID 0.
        result = 31 * result + (int) (btID ^ (btID >>> 32));
        result = 31 * result + (continuingTransaction ? 1 : 0);
        result = 31 * result + (nonPersistentBT ? 1 : 0);
        result = 31 * result + (nonPersistentBTName != null ? nonPersistentBTName.hashCode() : 0);
        return result;
    }
}
