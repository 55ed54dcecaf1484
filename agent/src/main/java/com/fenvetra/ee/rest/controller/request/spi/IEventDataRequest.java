package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.events.AgentEventData;

import java.util.Collection;
import java.util.Date;

/**
 * The events of one timeslice for the controller.
 */
public interface IEventDataRequest extends IAppAgentRequest {

    /**
     * The timeslice the events belong to; all events of one request share it.
     */
    void setTimestamp(Date timestamp);

    void addEvents(Collection<? extends AgentEventData> events);

    int getEventCount();
}
