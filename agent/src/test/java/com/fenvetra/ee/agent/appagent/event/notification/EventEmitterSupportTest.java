/*
 * Checks that removing a listener takes it out of the emitter, so a second removal of the same
 * listener throws ListenerNotFoundException.
 */
package com.fenvetra.ee.agent.appagent.event.notification;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fenvetra.ee.agent.appagent.event.Event;

import javax.management.ListenerNotFoundException;

import org.junit.jupiter.api.Test;

class EventEmitterSupportTest
{
    @Test
    void anAddedListenerCanBeRemoved() throws Exception
    {
        EventEmitterSupport emitter = new EventEmitterSupport();
        // A listener that ignores notifications is enough, since only registration is tested.
        EventListener listener = new EventListener()
        {
            @Override
            public void handleNotification(Event notification)
            {
            }
        };
        emitter.addNotificationListener(listener);
        emitter.removeNotificationListener(listener);
        assertThrows(ListenerNotFoundException.class, () -> emitter.removeNotificationListener(listener));
    }
}
