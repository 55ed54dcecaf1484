/*
 * Raises agent-internal events through the event generation service and remembers, per string key,
 * when the last capped event of that kind was raised, so callers can rate-limit them. The throw
 * methods do not enforce the cap themselves. A caller first asks lastEventTimedOut about the key
 * and, only if it returns true, calls a throwCapped method. That method adds the event past the
 * service's limits and stamps the current time under the key. throwInternalEvent uses the normal,
 * limited path and leaves no timestamp.
 */
package com.fenvetra.ee.agent.commonservices.eventgeneration.events;

import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.Map;

public class InternalEventGenerator {

    /**
     * 1000 * 60 * 30 = 1,800,000 ms, the default quiet period used by the single-argument
     * lastEventTimedOut.
     */
    private static final int INTERVAL_BETWEEN_SUCCESSIVE_EVENTS_MILLIS = 1000 * 60 * 30;

    /**
     * Keyed by String.valueOf of the event type for typed calls, or by the caller's own key for
     * string calls; the value is the time of the last capped event. The map is shared by every
     * check and throw on this instance.
     */
    private ADConcurrentHashMap<String, ADLong> lastGeneratedEvents = new ADConcurrentHashMap<String, ADLong>();

    private IEventGenerationService eventGenerationService;

    public InternalEventGenerator(IEventGenerationService eventGenerationService) {
        this.eventGenerationService = eventGenerationService;
    }

    /**
     * Converts the type with String.valueOf so the key matches the one the typed throw methods
     * store.
     */
    public boolean lastEventTimedOut(EventType type, int intervalBetweenSuccessiveEventsMs) {
        return lastEventTimedOut(String.valueOf(type), intervalBetweenSuccessiveEventsMs);
    }

    public boolean lastEventTimedOut(String eventTypeKey) {
        return lastEventTimedOut(eventTypeKey, INTERVAL_BETWEEN_SUCCESSIVE_EVENTS_MILLIS);
    }

    /**
     * The comparison is strictly greater. With a stamp at 0 and an interval of 1,800,000, a check
     * at 1,800,000 returns false and one at 1,800,001 returns true. A key that was never stamped
     * counts as timed out.
     */
    private boolean lastEventTimedOut(String eventTypeKey, int intervalBetweenSuccessiveEventsMs) {
        ADLong timeStamp = lastGeneratedEvents.get(eventTypeKey);
        if (timeStamp == null) {
            return true;
        } else if (ClockUtils.getCurrentTime() - timeStamp.get() > intervalBetweenSuccessiveEventsMs) {
            return true;
        } else {
            return false;
        }
    }

    public void throwCappedAgentEvent(EventType type, NotificationSeverity severity, String message,
                                                Map<String, String> details, EntityDefinition entityDefinition, String subType) {
        AgentEventData agentEventData = new AgentEventData(ClockUtils.getCurrentTime(), severity, type,
                details, message);
        agentEventData.setTriggeredEntity(entityDefinition);
        agentEventData.setSubType(subType);
        eventGenerationService.addApplicationEventIgnoreLimits(agentEventData);
        // The stamp comes from a second clock read, so it can be slightly later than the event's
        // own timestamp.
        lastGeneratedEvents.put(String.valueOf(type), new ADLong(ClockUtils.getCurrentTime()));
    }

    public void throwCappedInternalEvent(EventType type, String message) {
        throwCappedInternalEvent(type, message, null);
    }

    public void throwCappedInternalEvent(EventType type, String message, Map<String, String> details) {
        throwCappedInternalEvent(type, NotificationSeverity.ERROR, message, details);
    }

    public void throwCappedInternalEvent(EventType type, NotificationSeverity severity, String message, Map<String, String> details) {
        throwCappedInternalEvent(type,severity,message,details,null);
    }

    public void throwCappedInternalEvent(EventType type, NotificationSeverity severity, String message, Map<String, String> details, Map<String,Object> properties) {
        AgentEventData agentEventData = new AgentEventData(ClockUtils.getCurrentTime(), severity, type,
                details, message);
        agentEventData.setEventProperties(properties);
        eventGenerationService.addApplicationEventIgnoreLimits(agentEventData);
        lastGeneratedEvents.put(String.valueOf(type), new ADLong(ClockUtils.getCurrentTime()));
    }

    /**
     * Stamps eventTypeKey, yet the event itself is always a WARN of type AGENT_EVENT, so several
     * keys can share one event type while keeping separate caps.
     */
    public void throwCappedInternalEvent(String eventTypeKey, String message, Map<String, String> details) {
        AgentEventData agentEventData = new AgentEventData(ClockUtils.getCurrentTime(),
                NotificationSeverity.WARN,
                EventType.AGENT_EVENT,
                details, message);
        eventGenerationService.addApplicationEventIgnoreLimits(agentEventData);
        lastGeneratedEvents.put(eventTypeKey, new ADLong(ClockUtils.getCurrentTime()));
    }

    public void throwInternalEvent(String message, Map<String, String> details) {
        AgentEventData agentEventData = new AgentEventData(ClockUtils.getCurrentTime(),
                NotificationSeverity.WARN,
                EventType.AGENT_EVENT,
                details, message);
        // Not recorded in lastGeneratedEvents, so it neither consults nor resets any cap.
        eventGenerationService.addApplicationEvent(agentEventData);
    }
}
