/*
 * An agent event tagged with one business transaction id, given in the full constructor or later
 * through setBtId. Everything else is inherited from AgentEventData.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;

import java.util.Map;

/**
 * An event about one business transaction (its id travels with the event).
 */
public class BTEventData extends AgentEventData {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 after the no-argument constructor until setBtId is called.
     */
    private long btId;

    public BTEventData() {
    }

    public BTEventData(long timestamp, NotificationSeverity severity, EventType type, Map<String, ?> details,
                       String summary, long btId) {
        super(timestamp, severity, type, details, summary);
        this.btId = btId;
    }

    public long getBtId() {
        return btId;
    }

    public void setBtId(long btId) {
        this.btId = btId;
    }
}
