package com.fenvetra.ee.agent.util;

/**
 * Defines action of sending an event.
 * Event is a string object.
 */
public interface IEventSender {
    void sendEvent(String event);
}
