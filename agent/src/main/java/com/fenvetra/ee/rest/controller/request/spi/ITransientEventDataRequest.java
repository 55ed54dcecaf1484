package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.events.TransientEventData;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Results of transient operations (live sessions) for the controller; the answer lists the
 * operations the controller wants the agent to run next.
 */
public interface ITransientEventDataRequest extends IAppAgentRequest {

    void setTimestamp(Date timestamp);

    /**
     * Adds to the events already queued rather than replacing them; TransientEventDataRequest
     * ignores a null collection.
     */
    void addEvents(Collection<TransientEventData> events);

    /**
     * The operations sent by the controller (empty when there are none).
     */
    <T> List<T> getEvents();
}
