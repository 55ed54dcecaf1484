/*
 * Maps a correlation object to the socket event recorded for it on entry. The map is concurrent
 * and bounded at 100 entries, warns when that bound is exceeded, and is given a service name and
 * an override property name built from it. Lookups return null for unknown keys; removal returns
 * the removed event or null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedConcurrentHashMap;
import com.fenvetra.ee.util.collections.bounded.BoundsPolicy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetvizSocketEntryRegistry {

    private static final int MAX_ENTRIES = 100;
    private static final String SERVICE_NAME = "NetVizEntrySocketEventRegistry";
    private static final String OVERRIDE_PROPERTY_NAME = SERVICE_NAME + "-upperlimit";

    private final BoundedConcurrentHashMap<Object, SocketEvent> correlationObjectToSocketEventMap;

    @Inject
    public NetvizSocketEntryRegistry(){
        correlationObjectToSocketEventMap = new BoundedConcurrentHashMap<Object, SocketEvent>(MAX_ENTRIES,
            BoundsPolicy.WARN_IF_BOUND_EXCEEDED,
            SERVICE_NAME,
            OVERRIDE_PROPERTY_NAME);
    }

    public void addSocketEventForEntry(Object correlationObject, SocketEvent socketEvent){
        // Adding again for the same correlation object replaces the earlier event.
        correlationObjectToSocketEventMap.put(correlationObject, socketEvent);
    }

    public SocketEvent lookUpSocketEventForEntry(Object correlationObject){
        return correlationObjectToSocketEventMap.get(correlationObject);
    }

    public SocketEvent removeSocketEventForEntry(Object correlationObject){
        return correlationObjectToSocketEventMap.remove(correlationObject);
    }

    public void removeAllSocketEntries() {
        correlationObjectToSocketEventMap.clear();
    }
}
