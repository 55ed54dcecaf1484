/*
 * Value key for a BT name and entry point type pair, usable in hash maps. Equality and hash cover
 * both fields, and either field may be null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

public class LiveModeBTSummaryKey
{
    private String btName;
    private String entryPointType;

    public LiveModeBTSummaryKey(String btName, String entryPointType)
    {
        this.btName = btName;
        this.entryPointType = entryPointType;
    }

    public String getBtName()
    {
        return btName;
    }

    public String getEntryPointType()
    {
        return entryPointType;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LiveModeBTSummaryKey that = (LiveModeBTSummaryKey) o;

        // A null field equals only a null field in the other key.
        if (btName != null ? !btName.equals(that.btName) : that.btName != null) return false;
        if (entryPointType != null ? !entryPointType.equals(that.entryPointType) : that.entryPointType != null)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // A null field contributes 0, so a key with both fields null hashes to 0; 31 mixes in the
        // second field.
        int result = btName != null ? btName.hashCode() : 0;
        result = 31 * result + (entryPointType != null ? entryPointType.hashCode() : 0);
        return result;
    }

}
