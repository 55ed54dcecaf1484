/*
 * Exposes the event emitter interface by forwarding listener registration, removal and sending to
 * a private EventEmitterSupport, so listeners are kept and notified in that single delegate
 * instance.
 */
package com.fenvetra.ee.agent.appagent.event;

import com.fenvetra.ee.agent.appagent.event.notification.EventEmitter;
import com.fenvetra.ee.agent.appagent.event.notification.EventEmitterSupport;
import com.fenvetra.ee.agent.appagent.event.notification.EventListener;

import javax.management.ListenerNotFoundException;

public class EventNotifier implements EventEmitter {

    private final EventEmitterSupport eventEmitter;

    public EventNotifier(){
        // Each notifier owns its own listener list; listeners registered on one notifier never
        // receive events sent through another.
        this.eventEmitter = new EventEmitterSupport();
    }


    @Override
    public void addNotificationListener(EventListener listener) throws IllegalArgumentException {
        this.eventEmitter.addNotificationListener(listener);
    }

    @Override
    public void removeNotificationListener(EventListener listener) throws ListenerNotFoundException {
        this.eventEmitter.removeNotificationListener(listener);
    }

    @Override
    public void sendNotification(Event event) {
        this.eventEmitter.sendNotification(event);
    }
}
