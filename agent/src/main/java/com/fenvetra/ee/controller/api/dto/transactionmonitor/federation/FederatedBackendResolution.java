/*
 * Records how one backend, known by a numeric id, maps to an application of a federated account:
 * the account guid, the application id, and the entity id that application has here. It is a
 * mutable value bean whose equals and hashCode cover all four fields, so an instance can key a map
 * or sit in a set as long as it is not changed while stored there.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.federation;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * How a backend resolves to an application of a federated account: the backend id, that account and application, and the application's entity id here.
 */
public class FederatedBackendResolution implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long unresolvedBackEndID;
    private String acctGuid;
    private String appId;
    /**
     * Boxed Long so the entity id can be absent; equals compares it with Objects.equals, so two
     * null ids match.
     */
    private Long federatedApplicationEntityId;

    public FederatedBackendResolution() {
    }

    public long getUnresolvedBackEndID() {
        return unresolvedBackEndID;
    }

    public void setUnresolvedBackEndID(long unresolvedBackEndID) {
        this.unresolvedBackEndID = unresolvedBackEndID;
    }

    public String getAcctGuid() {
        return acctGuid;
    }

    public void setAcctGuid(String acctGuid) {
        this.acctGuid = acctGuid;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getFederatedApplicationEntityId() {
        return federatedApplicationEntityId;
    }

    public void setFederatedApplicationEntityId(Long federatedApplicationEntityId) {
        this.federatedApplicationEntityId = federatedApplicationEntityId;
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
        FederatedBackendResolution that = (FederatedBackendResolution) o;
        return unresolvedBackEndID == that.unresolvedBackEndID
                && java.util.Objects.equals(acctGuid, that.acctGuid)
                && java.util.Objects.equals(appId, that.appId)
                && java.util.Objects.equals(federatedApplicationEntityId, that.federatedApplicationEntityId);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Objects.hashCode boxes the long and uses Long.hashCode, which xors its high and low 32
        // bits; any null string or Long adds 0 to the fold.
        result = 31 * result + java.util.Objects.hashCode(unresolvedBackEndID);
        result = 31 * result + java.util.Objects.hashCode(acctGuid);
        result = 31 * result + java.util.Objects.hashCode(appId);
        result = 31 * result + java.util.Objects.hashCode(federatedApplicationEntityId);
        return result;
    }

    @Override
    public String toString() {
        return "FederatedBackendResolution{" + "unresolvedBackEndID=" + unresolvedBackEndID + ", acctGuid=" + acctGuid + ", appId=" + appId + ", federatedApplicationEntityId=" + federatedApplicationEntityId + "}";
    }
}
