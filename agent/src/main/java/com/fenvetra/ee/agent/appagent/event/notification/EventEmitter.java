package com.fenvetra.ee.agent.appagent.event.notification;

import com.fenvetra.ee.agent.appagent.event.Event;

/**
 * A broadcaster that can also deliver events.
 */
public interface EventEmitter extends EventBroadcaster{

    /**
     * Sends the event to all the listeners that have previously registered.
     *
     * @param event The Event.
     */
    public void sendNotification(Event event);
}
