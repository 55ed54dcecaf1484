/*
 * Keeps a thread-safe list of event listeners and delivers each non-null event to them in
 * registration order, catching failures so one listener cannot stop delivery to the rest.
 */
package com.fenvetra.ee.agent.appagent.event.notification;

import com.fenvetra.ee.agent.appagent.event.Event;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.ListenerNotFoundException;

public class EventEmitterSupport implements EventEmitter {
    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.EventNotification.");
    private final List<EventListener> listenerList;

    public EventEmitterSupport() {
        // Copy-on-write lets sendNotification iterate a snapshot, so listeners added or removed
        // during delivery affect only later events and never cause
        // ConcurrentModificationException.
        this.listenerList = new CopyOnWriteArrayList<EventListener>();
    }

    @Override
    public void addNotificationListener(EventListener l) throws IllegalArgumentException {
        if (l == null) {
            throw new IllegalArgumentException("Listener can't be null");
        }
        // Duplicates are allowed, so a listener added twice is notified twice per event.
        this.listenerList.add(l);
    }

    @Override
    public void removeNotificationListener(EventListener l) throws ListenerNotFoundException {
        // Removes only the first matching occurrence of a listener added more than once.
        boolean isremoved = this.listenerList.remove(l);
        if (!isremoved) {
            throw new ListenerNotFoundException("Listener not registered");
        }
    }

    @Override
    public void sendNotification(Event event) {
        if (event != null) {
            Iterator<EventListener> it = this.listenerList.iterator();
            while (it.hasNext()) {
                try {
                    EventListener l = it.next();
                    l.handleNotification(event);
                } catch (Exception e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("sendNotification", e);
                    }
                }
            }
        }
    }

}
