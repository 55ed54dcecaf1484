package com.fenvetra.ee.agent.appagent.event.notification;

import javax.management.ListenerNotFoundException;

/**
 * Registers and removes event listeners.
 */
public interface EventBroadcaster {

    /**
     * Add Listener
     * @param listener the event listener.
     * @throws IllegalArgumentException if listener is NULL.
     */
    public void addNotificationListener(EventListener listener) throws IllegalArgumentException;

    /**
     * Remove the event listener.
     *
     * @param listener the event listener.
     * @throws ListenerNotFoundException if listener is not registered.
     */
    public void removeNotificationListener(EventListener listener) throws ListenerNotFoundException;

}
