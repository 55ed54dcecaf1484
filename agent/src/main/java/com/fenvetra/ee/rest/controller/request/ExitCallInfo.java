/*
 * Carries the controller's backend resolutions for the agent: to tiers of this application, to
 * other applications, and to federated applications. The two arrays have no default and may be
 * null. The federated list starts empty.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.federation.FederatedResolvedBackendResolution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * How the controller resolved backends: to tiers of this application, to other applications
 * (cross-application), and to federated applications.
 */
public class ExitCallInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private UnresolvedBackendCallInfo[] resolutionInfo;
    private UnresolvedBackendCallInfo[] crossAppResolutionInfo;
    /**
     * Starts as an empty list, so a holder without federated data still gives an empty list rather
     * than null.
     */
    private List<FederatedResolvedBackendResolution> federatedResolvedBackends = new ArrayList<FederatedResolvedBackendResolution>();

    public ExitCallInfo() {
    }

    public UnresolvedBackendCallInfo[] getResolutionInfo() {
        return resolutionInfo;
    }

    public UnresolvedBackendCallInfo[] getCrossAppResolutionInfo() {
        return crossAppResolutionInfo;
    }

    public List<FederatedResolvedBackendResolution> getFederatedResolvedBackends() {
        return federatedResolvedBackends;
    }
}
