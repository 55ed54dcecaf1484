/*
 * Holds what the controller sends the agent about monitoring operations: new operations to start
 * and ids of running operations to cancel. Both fields start as empty lists, and the full
 * constructor replaces a null argument with an empty list, so after either constructor neither
 * getter returns null.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.controller.api.dto.AppAgentOperation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Object monitoring operations from the controller: new ones to start and the ids of running ones
 * to cancel.
 */
public class AppAgentOperationInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Collection<AppAgentOperation> newOperations = new ArrayList<AppAgentOperation>();
    private Collection<Long> cancelOperationIds = new ArrayList<Long>();

    public AppAgentOperationInfo() {
    }

    public AppAgentOperationInfo(Collection<AppAgentOperation> newOperations, Collection<Long> cancelOperationIds) {
        // A non-null list is kept as passed, not copied, so later changes by the caller show
        // through the getters.
        this.newOperations = newOperations == null ? new ArrayList<AppAgentOperation>() : newOperations;
        this.cancelOperationIds = cancelOperationIds == null ? new ArrayList<Long>() : cancelOperationIds;
    }

    public Collection<AppAgentOperation> getNewOperations() {
        return newOperations;
    }

    public Collection<Long> getCancelOperationIds() {
        return cancelOperationIds;
    }
}
