/*
 * Holds one agent event as a serializable bean. Callers build it through a constructor, then
 * extend it with details, correlation ids and error ids. The constructors chain: the EventMessage
 * one resolves the message text into the summary and delegates to the basic one. The basic one
 * stores timestamp, severity, type and summary and copies the details as text. Details and event
 * properties are copied when set as a whole, but the getters return the live collections, so
 * anything a caller adds through them changes this event.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An event the agent reports to the controller: when it happened (and ended, for events that
 * cover a span), its severity, type and sub type, a summary, name/value details, the entity it
 * concerns and the ids it correlates with (error ids, diagnostic data ids, ...).
 */
public class AgentEventData implements Serializable {

    private static final long serialVersionUID = 1L;

    private long timestamp;
    private long endTime;
    private NotificationSeverity notificationSeverity;
    private EventType type;
    private String subType;
    private String summary;
    private EventMessage message;
    private long controllerEventID;
    private String guid;
    private long nodeId;
    private EntityDefinition triggeredEntity;
    /**
     * All four collections start empty instead of null and keep insertion order. No method here
     * sets any of them to null, so their getters never return null and iterate in the order
     * entries were added.
     */
    private Map<String, String> details = new LinkedHashMap<String, String>();
    private Map<String, Object> eventProperties = new LinkedHashMap<String, Object>();
    /**
     * Keyed by id: adding the same id again replaces its correlation type but keeps the position
     * of the first insertion.
     */
    private Map<String, EventCorrelationType> correlationIDs = new LinkedHashMap<String, EventCorrelationType>();
    /**
     * A list, so an error id added twice appears twice.
     */
    private List<Long> errorIDs = new ArrayList<Long>();

    public AgentEventData() {
    }

    public AgentEventData(long timestamp, NotificationSeverity severity, EventType type, Map<String, ?> details, String summary) {
        this.timestamp = timestamp;
        this.notificationSeverity = severity;
        this.type = type;
        this.summary = summary;
        // Goes through setDetails instead of assigning the field, so the caller's map is copied
        // and its values turned into text. Later changes to the caller's map do not reach the
        // event.
        setDetails(details);
    }

    public AgentEventData(long timestamp, NotificationSeverity severity, EventType type, Map<String, ?> details,
                          String summary, long controllerEventID) {
        this(timestamp, severity, type, details, summary);
        this.controllerEventID = controllerEventID;
    }

    /**
     * An event whose summary is a standard message of the agent.
     */
    public AgentEventData(long timestamp, NotificationSeverity severity, EventType type, Map<String, ?> details,
                          EventMessage message) {
        // The summary is resolved once here from the shared bundle. For example, SERVER_STARTUP
        // gives the summary "App Server Agent started on ". A null message gives a null summary
        // and leaves message null.
        this(timestamp, severity, type, details, message == null ? null : EventMessageBundle.getBundle().getMessage(message));
        this.message = message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * End of the span the event covers; 0 for an event at one instant.
     */
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public NotificationSeverity getNotificationSeverity() {
        return notificationSeverity;
    }

    public void setNotificationSeverity(NotificationSeverity notificationSeverity) {
        this.notificationSeverity = notificationSeverity;
    }

    public EventType getType() {
        return type;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public EventMessage getMessage() {
        return message;
    }

    public long getControllerEventID() {
        return controllerEventID;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public EntityDefinition getTriggeredEntity() {
        return triggeredEntity;
    }

    public void setTriggeredEntity(EntityDefinition triggeredEntity) {
        this.triggeredEntity = triggeredEntity;
    }

    public Map<String, String> getDetails() {
        return details;
    }

    /**
     * Copies the details; values are kept as text.
     */
    public void setDetails(Map<String, ?> newDetails) {
        // Replaces the map instead of clearing it. A map previously returned by getDetails keeps
        // its old entries and no longer belongs to this event.
        details = new LinkedHashMap<String, String>();
        if (newDetails != null) {
            for (Map.Entry<String, ?> e : newDetails.entrySet()) {
                // String.valueOf turns each value into text, so an Integer 42 becomes "42". A null
                // value stays null instead of becoming the text "null", and its key is still kept.
                details.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        }
    }

    public void addEventDetail(String key, String value) {
        details.put(key, value);
    }

    public Map<String, Object> getEventProperties() {
        return eventProperties;
    }

    public void setEventProperties(Map<String, Object> eventProperties) {
        // Copies the given map, so later changes to it do not reach the event; null gives a new
        // empty map.
        this.eventProperties = eventProperties == null ? new LinkedHashMap<String, Object>()
                : new LinkedHashMap<String, Object>(eventProperties);
    }

    public void addCorrelationID(String id, EventCorrelationType correlationType) {
        correlationIDs.put(id, correlationType);
    }

    public Map<String, EventCorrelationType> getCorrelationIDs() {
        return correlationIDs;
    }

    public void addErrorID(long errorId) {
        errorIDs.add(Long.valueOf(errorId));
    }

    public List<Long> getErrorIDs() {
        return errorIDs;
    }

    @Override
    public String toString() {
        // Prints type/subType when subType is set, and only the type otherwise.
        // getClass().getSimpleName() makes each subclass print its own name.
        return getClass().getSimpleName() + "[" + type + (subType != null ? "/" + subType : "") + ", " + notificationSeverity
                + ", time=" + timestamp + ", summary=" + summary + ", details=" + details + "]";
    }
}
