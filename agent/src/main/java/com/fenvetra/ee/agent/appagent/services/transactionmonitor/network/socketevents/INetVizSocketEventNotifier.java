/*
 * Callback contract for NetViz socket events: entry and exit calls arrive wrapped in a
 * NetVizContext, while connect, accept and close arrive as single SocketEvents.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

public interface INetVizSocketEventNotifier {
    void notifyEntryCall(NetVizContext netVizContext);
    void notifyExitCall(NetVizContext netVizContext);
    void notifySocketConnected(SocketEvent socketEvent);
    void notifySocketAccepted(SocketEvent socketEvent);
    void notifySocketClosed(SocketEvent socketEvent);
}
