/*
 * Identifies a backend seen on this node by the triple of backend id, upstream account guid and
 * upstream application id. Equals and hashCode cover exactly those three fields, which lets the
 * key index maps and sets. The three-argument constructor builds a complete key in one step; the
 * no-argument constructor leaves every field at its default until the setters run.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.federation.exitcall;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A backend discovered on this node that another account's application calls: the backend id and the upstream account and application.
 */
public class FederatedUnresolvedBackendKey implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long unresolvedBackEndID;
    private String upstreamAcctGuid;
    private String upstreamAppId;

    public FederatedUnresolvedBackendKey() {
    }

    public FederatedUnresolvedBackendKey(long unresolvedBackEndID, String upstreamAcctGuid, String upstreamAppId) {
        this.unresolvedBackEndID = unresolvedBackEndID;
        this.upstreamAcctGuid = upstreamAcctGuid;
        this.upstreamAppId = upstreamAppId;
    }

    public long getUnresolvedBackEndID() {
        return unresolvedBackEndID;
    }

    public void setUnresolvedBackEndID(long unresolvedBackEndID) {
        this.unresolvedBackEndID = unresolvedBackEndID;
    }

    public String getUpstreamAcctGuid() {
        return upstreamAcctGuid;
    }

    public void setUpstreamAcctGuid(String upstreamAcctGuid) {
        this.upstreamAcctGuid = upstreamAcctGuid;
    }

    public String getUpstreamAppId() {
        return upstreamAppId;
    }

    public void setUpstreamAppId(String upstreamAppId) {
        this.upstreamAppId = upstreamAppId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        FederatedUnresolvedBackendKey that = (FederatedUnresolvedBackendKey) o;
        // Two keys match only when all three parts match, e.g. backend 42 called from the same
        // account but from a different application gives a distinct key.
        return unresolvedBackEndID == that.unresolvedBackEndID
                && java.util.Objects.equals(upstreamAcctGuid, that.upstreamAcctGuid)
                && java.util.Objects.equals(upstreamAppId, that.upstreamAppId);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Changing a field after the key is put into a HashMap changes this hash and strands the
        // entry, so keys must not be modified while they are stored.
        result = 31 * result + java.util.Objects.hashCode(unresolvedBackEndID);
        result = 31 * result + java.util.Objects.hashCode(upstreamAcctGuid);
        result = 31 * result + java.util.Objects.hashCode(upstreamAppId);
        return result;
    }

    @Override
    public String toString() {
        return "FederatedUnresolvedBackendKey{" + "unresolvedBackEndID=" + unresolvedBackEndID + ", upstreamAcctGuid=" + upstreamAcctGuid + ", upstreamAppId=" + upstreamAppId + "}";
    }
}
