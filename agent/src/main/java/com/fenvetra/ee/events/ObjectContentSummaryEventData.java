/*
 * An agent event that adds the id of one monitored object to the time, severity, type, details and
 * summary the base event carries.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;

import java.util.Map;

/**
 * An event carrying the summary of a monitored object's content (collections, caches).
 */
public class ObjectContentSummaryEventData extends AgentEventData {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the object the summary describes; zero when built with the no-argument constructor.
     */
    private long objectId;

    public ObjectContentSummaryEventData() {
    }

    public ObjectContentSummaryEventData(long timestamp, NotificationSeverity severity, EventType type,
                                         Map<String, ?> details, String summary, long objectId) {
        super(timestamp, severity, type, details, summary);
        this.objectId = objectId;
    }

    public long getObjectId() {
        return objectId;
    }
}
