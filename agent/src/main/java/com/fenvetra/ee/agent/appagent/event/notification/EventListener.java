package com.fenvetra.ee.agent.appagent.event.notification;

import com.fenvetra.ee.agent.appagent.event.Event;

/**
 * Callback for events sent by an emitter.
 */
public interface EventListener {

    /**
     * This method is called when receiving a notification.
     *
     * @param notification The Notification/event.
     */
    public void handleNotification(Event notification);

}
