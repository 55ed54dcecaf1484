package com.fenvetra.ee.agent.appagent.services.java17.jmx.gc;

import java.util.List;

/**
 * Orders incoming events by their id so that out of sequence events can be filtered.
 */

public interface EventSequencer<T> {

    /**
     * Updates the sequencer with the given event and pulls the events that are released by it.
     * Note that the method returns a list, which may be empty.
     *
     * @param lastReceivedId id of the received event
     * @param event the received event
     * @return the events released in sequence
     */
    public List<SequencedEvent<T>> updateAndPull(long lastReceivedId, T event);
}
