/*
 * Buffers SocketEvents per thread, up to a limit that starts at 100 and can be changed at runtime.
 * addEvent creates the calling thread's list on first use and drops events once it is full.
 * drainEvents hands back a copy and empties the list, and clearEvents swaps in a new list. Each
 * thread sees only its own list.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SocketEventHolder {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.network.SocketEventHolder");
    private static final IADLogger rateLimitLogger = ADLoggerFactory.getRateLimitLogger(logger, 2, 5 * 60 * 1000L, true, true);



    private static final int SOCKET_EVENT_LIMIT_DEFAULT = 100;
    /**
     * Volatile so that a new value from setSocketEventLimit is seen by every thread on its next
     * add; it also sets the initial capacity of lists created after the change.
     */
    private volatile int socketEventLimit = SOCKET_EVENT_LIMIT_DEFAULT;

    private final ThreadLocal<ArrayList<SocketEvent>> threadLocalEvents = new ClearableThreadLocal<ArrayList<SocketEvent>>();

    public void addEvent(SocketEvent socketEvent) {
        ArrayList<SocketEvent> socketEvents = threadLocalEvents.get();
        if (socketEvents == null) {
            socketEvents = new ArrayList<SocketEvent>(socketEventLimit);
            threadLocalEvents.set(socketEvents);
        }
        // Once the list holds socketEventLimit events, further ones are dropped rather than
        // queued: with the default of 100, the 101st event is logged at debug level and discarded
        // until the list is drained or cleared.
        if(socketEvents.size() >= socketEventLimit) {
            rateLimitLogger.debugParams("Per thread socket event limit hit : {}" , new Object[]{socketEventLimit});
            return;
        }
        socketEvents.add(socketEvent);
    }
    public void clearEvents() {
        threadLocalEvents.set(new ArrayList<SocketEvent>(socketEventLimit));
    }

    /**
     * Returns null when this thread has no list yet, which differs from the empty collection
     * returned after a drain. The copy is made before the clear, so the caller keeps the events
     * while the thread's list, now empty, accepts events up to the limit again.
     */
    public Collection<SocketEvent> drainEvents() {
        List<SocketEvent> eventList =threadLocalEvents.get();
        if(eventList == null) {
            return null;
        }
        List<SocketEvent> result = new ArrayList<SocketEvent>(eventList);
        eventList.clear();
        return result;
    }


    /**
     * Lowering the limit below a list's current size discards nothing already held; it only blocks
     * further adds on that thread.
     */
    public void setSocketEventLimit(int socketEventLimit) {
        this.socketEventLimit = socketEventLimit;
    }


}
