/*
 * Singleton registry that passes transaction monitor hot-disable and hot-enable events to
 * listeners, calling them in registration order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

//Manages Lifecycle Listeners for Different parts of the Agent
@Singleton
public class BTDataLifecycleManager {

    /**
     * Guarded by synchronizing on the list itself. A listener registered twice is notified twice.
     * A listener must not call registerListener from inside a callback, because adding while the
     * ArrayList is being iterated throws ConcurrentModificationException.
     */
    private final List<IBTDataLifecycleListener> listeners;

    @Inject
    public BTDataLifecycleManager() {
        this.listeners = new ArrayList<IBTDataLifecycleListener>();
    }

    public void registerListener(IBTDataLifecycleListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void onTransactionMonitorHotDisable() {
        synchronized (listeners) {
            for (IBTDataLifecycleListener listener : listeners) {
                // Callbacks run while holding the list lock, so a slow listener holds up
                // registration and the other event.
                listener.onTransactionMonitorHotDisable();
            }
        }
    }

    public void onTransactionMonitorHotEnable() {
        synchronized (listeners) {
            for (IBTDataLifecycleListener listener : listeners) {
                listener.onTransactionMonitorHotEnable();
            }
        }
    }
}
