/*
 * Carries the outcome of an activity trace as two arrays of name-value pairs, one for code paths
 * and one for business transactions, on top of the event data inherited from EventDetails.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * Result of an activity trace: the code paths and business transactions seen, with counts.
 */
public class ActivityTraceEventDetails extends EventDetails implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private NameValuePair[] codePaths;
    private NameValuePair[] businessTransactions;

    public ActivityTraceEventDetails() {
    }

    public NameValuePair[] getCodePaths() {
        return codePaths;
    }

    public void setCodePaths(NameValuePair[] codePaths) {
        this.codePaths = codePaths;
    }

    public NameValuePair[] getBusinessTransactions() {
        return businessTransactions;
    }

    public void setBusinessTransactions(NameValuePair[] businessTransactions) {
        this.businessTransactions = businessTransactions;
    }

    @Override
    public String toString() {
        // Lists only this class's two arrays, not the inherited event fields; a null array prints
        // as null.
        return "ActivityTraceEventDetails{" + "codePaths=" + java.util.Arrays.toString(codePaths) + ", businessTransactions=" + java.util.Arrays.toString(businessTransactions) + "}";
    }
}
