/*
 * Builds the request that sends one timeslice of agent events, or wraps the controller's status
 * answer to it. The sending constructor stores the same list object that addEvents fills. The
 * timestamp is sent as milliseconds since the epoch.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IEventDataRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The agent events of one timeslice (request path {@value #PATH}): {@code timestamp} and
 * {@code events}. The answer is a plain status.
 */
public class EventDataRequest extends AControllerRequest implements IEventDataRequest {

    public static final String PATH = "events";

    private final List<AgentEventData> events = new ArrayList<AgentEventData>();

    public EventDataRequest(String controllerHost, int port, String machineId, ILogger logger) {
        super(logger, controllerHost, port, machineId);
        // The list object itself is stored under this key, so events added through addEvents later
        // belong to it.
        put("events", events);
    }

    public EventDataRequest(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        super(response, logger);
    }

    @Override
    protected String getRequestPath() {
        return PATH;
    }

    @Override
    public void setTimestamp(Date timestamp) {
        // e.g. a Date one second after the epoch becomes 1000; a null Date is stored as null.
        put("timestamp", timestamp == null ? null : Long.valueOf(timestamp.getTime()));
    }

    @Override
    public void addEvents(Collection<? extends AgentEventData> newEvents) {
        // A null collection is ignored rather than failing.
        if (newEvents != null) {
            events.addAll(newEvents);
        }
    }

    @Override
    public int getEventCount() {
        // Counts only events added on the sending side; for a wrapped answer the list stays empty
        // and this returns 0.
        return events.size();
    }
}
