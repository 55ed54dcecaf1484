/*
 * Sends transient-operation results to the controller and reads back the operations it wants run
 * next. On the sending side, the events list is handed to put once, in the constructor, and
 * addEvents appends to that same list object. On the answer side, getEvents reads the events key
 * from the response instead, so one class serves both directions.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.ITransientEventDataRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Results of transient operations (request path {@value #PATH}): {@code timestamp} and
 * {@code events}. The answer's {@code events} are the operations the controller wants run next
 * (live log or metric streams, method lookups, ...), read as {@link TransientEventData}.
 */
public class TransientEventDataRequest extends AControllerRequest implements ITransientEventDataRequest {

    public static final String PATH = "transient-events";

    /**
     * Filled only on the sending side; an instance built from a response never adds to it.
     */
    private final List<TransientEventData> events = new ArrayList<TransientEventData>();

    public TransientEventDataRequest(String controllerHost, int port, String machineId, ILogger logger) {
        super(logger, controllerHost, port, machineId);
        put("events", events);
    }

    public TransientEventDataRequest(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
        super(response, logger);
    }

    @Override
    protected String getRequestPath() {
        return PATH;
    }

    @Override
    public void setTimestamp(Date timestamp) {
        // The date goes out as epoch milliseconds. For example, a Date at 1500 ms after the epoch
        // is stored as 1500L. A null date stores null.
        put("timestamp", timestamp == null ? null : Long.valueOf(timestamp.getTime()));
    }

    @Override
    public void addEvents(Collection<TransientEventData> newEvents) {
        // A null collection is skipped rather than failing, so callers may pass whatever they
        // collected.
        if (newEvents != null) {
            events.addAll(newEvents);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> getEvents() {
        // Before sending, the locally collected list is returned. The unchecked cast holds only
        // when the caller asks for TransientEventData.
        if (!isResponse()) {
            return (List<T>) events;
        }
        // The anonymous TypeReference keeps the generic element type, so Jackson reads each entry
        // as TransientEventData; a missing events key yields an empty list, never null.
        List<TransientEventData> received = get("events", new TypeReference<List<TransientEventData>>() { });
        return received == null ? Collections.<T>emptyList() : (List<T>) received;
    }
}
