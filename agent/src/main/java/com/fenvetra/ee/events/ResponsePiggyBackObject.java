/*
 * Holds the transient operation sessions sent along with a controller answer. The constructor and
 * setter go through the same copy, so later changes to the caller's list do not show here.
 */
package com.fenvetra.ee.events;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Data the controller adds to any of its answers: new transient (live) sessions to start.
 */
public class ResponsePiggyBackObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<TransientEventData> transientOperationSessions = new ArrayList<TransientEventData>();

    public ResponsePiggyBackObject() {
    }

    public ResponsePiggyBackObject(List<TransientEventData> transientOperationSessions) {
        setTransientOperationSessions(transientOperationSessions);
    }

    public List<TransientEventData> getTransientOperationSessions() {
        return transientOperationSessions;
    }

    public void setTransientOperationSessions(List<TransientEventData> transientOperationSessions) {
        // A null list becomes an empty one, and any other list is copied. The getter then hands
        // out this object's own list, not the caller's.
        this.transientOperationSessions = transientOperationSessions == null ? new ArrayList<TransientEventData>()
                : new ArrayList<TransientEventData>(transientOperationSessions);
    }
}
