/*
 * Value holder passed to INetVizSocketEventNotifier for entry and exit calls, pairing a collection
 * of socket events with whatever component, cross-app and exit details the caller knows. Each of
 * the four constructors fills a different subset of fields, and the rest keep Java defaults (null,
 * or false for crossApp), so readers must expect gaps. There are no setters, so fields do not
 * change after construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;

import java.util.Collection;

public class NetVizContext {
    private String fromComponentId;
    private String toComponentId;
    private boolean crossApp;
    private String foreignAppId;
    private String exitType;
    private CrossAppBreadCrumb.CallType callType;
    /**
     * The collection is stored and returned as given, not copied, so changes the caller makes
     * after construction show through getEvents.
     */
    private Collection<SocketEvent> events;

    /**
     * Sets only events; component ids, exit type, foreign app id and call type stay null, and
     * crossApp stays false.
     */
    public NetVizContext(Collection<SocketEvent> events) {
        this.events = events;
    }

    public NetVizContext(boolean crossApp, String foreignAppId, String fromComponentId, String toComponentId, CrossAppBreadCrumb.CallType callType, Collection<SocketEvent> events) {
        this.crossApp = crossApp;
        this.foreignAppId = foreignAppId;
        this.fromComponentId = fromComponentId;
        this.toComponentId = toComponentId;
        this.callType = callType;
        this.events = events;
    }
    /**
     * Used when the exit type is known; crossApp stays false, while foreignAppId and callType stay
     * null.
     */
    public NetVizContext(String fromComponentId, String toComponentId, String exitType, Collection<SocketEvent> events) {
        this.fromComponentId = fromComponentId;
        this.toComponentId = toComponentId;
        this.exitType = exitType;
        this.events = events;
    }

    /**
     * Leaves exitType, foreignAppId and callType null.
     */
    public NetVizContext(String fromComponentId, String toComponentId, boolean crossApp, Collection<SocketEvent> events) {
        this.fromComponentId = fromComponentId;
        this.toComponentId = toComponentId;
        this.crossApp = crossApp;
        this.events = events;
    }

    public String getFromComponentId() {
        return fromComponentId;
    }

    public String getToComponentId() {
        return toComponentId;
    }

    public boolean isCrossApp() {
        return crossApp;
    }

    public String getForeignAppId() {
        return foreignAppId;
    }

    public String getExitType() {
        return exitType;
    }

    public CrossAppBreadCrumb.CallType getCallType() {
        return callType;
    }

    public Collection<SocketEvent> getEvents() {
        return events;
    }

    /**
     * Concatenates every field; a null field prints as null, and events uses the collection's own
     * toString.
     */
    @Override
    public String toString() {
        return "NetVizContext{" +
                "fromComponentId='" + fromComponentId + '\'' +
                ", toComponentId='" + toComponentId + '\'' +
                ", crossApp=" + crossApp +
                ", foreignAppId='" + foreignAppId + '\'' +
                ", exitType=" + exitType +
                ", callType=" + callType +
                ", events=" + events +
                '}';
    }
}
