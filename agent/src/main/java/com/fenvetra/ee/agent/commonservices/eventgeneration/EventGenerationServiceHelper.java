package com.fenvetra.ee.agent.commonservices.eventgeneration;

import java.util.List;
import java.util.Queue;

/**
 * Helpers of the event generation service.
 */
final class EventGenerationServiceHelper {

    private EventGenerationServiceHelper() {
    }

    /**
     * Moves the queued events into the list, oldest first; the queue is drained as it is read,
     * so an event added meanwhile is either moved now or stays queued for the next timeslice.
     * Events the list refuses (a bounded list that is full) are dropped.
     */
    static <T> void addToList(List<T> list, Queue<? extends T> queue) {
        T next;
        // poll removes as it reads, so the queue ends empty even when the list refuses events.
        // Nothing is put back.
        while ((next = queue.poll()) != null) {
            // Only add is guarded, so one refusal does not stop the remaining events from being
            // polled.
            try {
                list.add(next);
            } catch (RuntimeException full) {
                // a bounded list at its limit: the rest of this timeslice's events are dropped
            }
        }
    }
}
