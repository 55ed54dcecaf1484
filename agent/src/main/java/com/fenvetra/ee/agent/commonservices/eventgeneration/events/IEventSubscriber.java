package com.fenvetra.ee.agent.commonservices.eventgeneration.events;

/**
 * Sends the events of a timeslice on (to the controller).
 */
public interface IEventSubscriber {

    /**
     * @return true when the events were delivered; false keeps them for a later retry
     */
    boolean publish(EventsForTimeslice eventsForTimeslice);

    /**
     * True once the subscriber can deliver (e.g. the agent is registered).
     */
    boolean isReady();
}
