/*
 * Value key pairing a BT name with an entry point type, with null-safe equality and hashing so it
 * can serve as a hash map key.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

public class TransientBTInfoKey {

    private String btName;
    private String entryPointType;

    public TransientBTInfoKey(String btName, String entryPointType) {
        this.btName = btName;
        this.entryPointType = entryPointType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // TransientBTInfoKey.
        if (o == null || getClass() != o.getClass()) return false;

        TransientBTInfoKey that = (TransientBTInfoKey) o;

        if (btName != null ? !btName.equals(that.btName) : that.btName != null) return false;
        if (entryPointType != null ? !entryPointType.equals(that.entryPointType) : that.entryPointType != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = btName != null ? btName.hashCode() : 0;
        // Null fields hash as 0, so a key with both fields null hashes to 0.
        result = 31 * result + (entryPointType != null ? entryPointType.hashCode() : 0);
        return result;
    }
}
