/*
 * An agent event that also carries one long id, addId, which is set only through the full
 * constructor and read through its getter. Everything else comes from AgentEventData.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;

import java.util.Map;

/**
 * An activity trace event of one application diagnostic data (ADD) entry.
 */
public class ActivityTraceEventData extends AgentEventData {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 after the no-argument constructor, since the class has no setter for it.
     */
    private long addId;

    public ActivityTraceEventData() {
    }

    public ActivityTraceEventData(long timestamp, NotificationSeverity severity, EventType type, Map<String, ?> details,
                                  String summary, long addId) {
        super(timestamp, severity, type, details, summary);
        this.addId = addId;
    }

    public long getAddId() {
        return addId;
    }
}
