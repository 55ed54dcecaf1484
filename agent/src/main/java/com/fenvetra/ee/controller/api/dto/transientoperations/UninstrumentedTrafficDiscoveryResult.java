/*
 * Reports entry points that carried traffic without instrumentation, as a list of names, optional
 * name/value details and call graphs. All three arrays are independent bean properties stored as
 * given, with no copy.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

/**
 * Entry points that had traffic but no instrumentation.
 */
public class UninstrumentedTrafficDiscoveryResult implements ITransientOperationResult {

    private String[] entryPoints;
    private NameValuePair[] details;

    public UninstrumentedTrafficDiscoveryResult() {
    }

    public String[] getEntryPoints() {
        return entryPoints;
    }

    public void setEntryPoints(String[] entryPoints) {
        this.entryPoints = entryPoints;
    }

    public NameValuePair[] getDetails() {
        return details;
    }

    public void setDetails(NameValuePair[] details) {
        this.details = details;
    }

    @Override
    public String toString() {
        return "UninstrumentedTrafficDiscoveryResult{" + "entryPoints=" + java.util.Arrays.toString(entryPoints) + ", details=" + java.util.Arrays.toString(details) + "}";
    }

    /**
     * Uses the CallGraph type of the transactionmonitor package by its full name. It is left out
     * of toString, so printed results show only entry points and details.
     */
    private com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph[] callGraph;

    public com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph[] getCallGraph() {
        return callGraph;
    }

    public void setCallGraph(com.fenvetra.ee.controller.api.dto.transactionmonitor.CallGraph[] callGraph) {
        this.callGraph = callGraph;
    }
}
