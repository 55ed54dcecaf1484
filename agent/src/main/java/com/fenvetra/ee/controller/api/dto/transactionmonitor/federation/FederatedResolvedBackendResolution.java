/*
 * Bundles a backend's call info with the FederatedBackendResolution that maps it to a federated
 * application, so both travel as one serializable value. Equality and hash delegate to the two
 * parts, so two bundles match only when each part's own equals agrees; either part may be null.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.federation;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;

/**
 * A registered backend together with its resolution to a federated application.
 */
public class FederatedResolvedBackendResolution implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private UnresolvedBackendCallInfo unresolvedBackendCallInfo;
    private FederatedBackendResolution federatedBackendResolution;

    public FederatedResolvedBackendResolution() {
    }

    public UnresolvedBackendCallInfo getUnresolvedBackendCallInfo() {
        return unresolvedBackendCallInfo;
    }

    public void setUnresolvedBackendCallInfo(UnresolvedBackendCallInfo unresolvedBackendCallInfo) {
        this.unresolvedBackendCallInfo = unresolvedBackendCallInfo;
    }

    public FederatedBackendResolution getFederatedBackendResolution() {
        return federatedBackendResolution;
    }

    public void setFederatedBackendResolution(FederatedBackendResolution federatedBackendResolution) {
        this.federatedBackendResolution = federatedBackendResolution;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        FederatedResolvedBackendResolution that = (FederatedResolvedBackendResolution) o;
        // Objects.equals treats two null parts as equal, so two bundles with neither part set
        // compare equal.
        return java.util.Objects.equals(unresolvedBackendCallInfo, that.unresolvedBackendCallInfo)
                && java.util.Objects.equals(federatedBackendResolution, that.federatedBackendResolution);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Folds the two parts in the same order as equals; the result rests on
        // UnresolvedBackendCallInfo's own hashCode, which has to stay consistent with its equals
        // for sets and maps of these bundles to work.
        result = 31 * result + java.util.Objects.hashCode(unresolvedBackendCallInfo);
        result = 31 * result + java.util.Objects.hashCode(federatedBackendResolution);
        return result;
    }

    @Override
    public String toString() {
        return "FederatedResolvedBackendResolution{" + "unresolvedBackendCallInfo=" + unresolvedBackendCallInfo + ", federatedBackendResolution=" + federatedBackendResolution + "}";
    }
}
