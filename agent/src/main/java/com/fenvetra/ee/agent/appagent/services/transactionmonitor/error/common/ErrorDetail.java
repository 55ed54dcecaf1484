package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.util.bounded.collections.BoundedArrayList;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.StackTrace;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data structure that holds the error summary,
 * the errors, the error ids and their stack traces
 */
public class ErrorDetail {
    /**
     * Shared and mutable through its setters; changing it affects every user. Its stack trace list
     * stays null until addStackTrace is called.
     */
    public static ErrorDetail EMPTY_BT_ERORR_DETAIL = new ErrorDetail("", CollectionHelper.<String, String>emptySerializableMap(),
        CollectionHelper.<Long>emptySerializableSet());
   
    private String summary;
    private Map<String, String> errors;
    private Set<Long> errorIds;
    private List<StackTrace> stackTraces;

    public ErrorDetail(String summary, Map<String, String> errors, Set<Long> errorIds) {
        this.summary = summary;
        this.errors = errors;
        this.errorIds = errorIds;
    }

    /**
     * Leaves every field null, so isEmpty throws until setErrorIds is called.
     */
    public ErrorDetail() {
        
    }

    public String getSummary() {
        return summary;
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public Set<Long> getErrorIds() {
        return errorIds;
    }

    /**
     * Whether this error detail object contains no errors
     */
    public boolean isEmpty() {
        return errorIds.isEmpty();
    }

    /**
     * Associates a stack trace with an error ID. The list of stack traces is bounded.
     */
    public void addStackTrace(long id, String message) {
        if (stackTraces == null) {
            // Created lazily so details with no traces allocate nothing; more than 40 traces are
            // handled by the bounded list's policy.
            stackTraces = new BoundedArrayList<StackTrace>(40, "TransactionMonitoringService", "Tx-ErrorDetail-stackTraces-limit");
        }
        stackTraces.add(new StackTrace(id, message));
    }

    /**
     * Returns the stack traces associated with the errors identified by the
     * error ID (note: not all IDs may have a stack trace)
     */
    public List<StackTrace> getStackTraces() {
        // Returns null when no stack trace was ever added.
        return stackTraces;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setErrors(Map<String, String> errorMap) {
        this.errors = errorMap;
    }

    public void setErrorIds(Set<Long> errorIds) {
        this.errorIds = errorIds;
    }    
}
