/*
 * Implements every INetVizSocketEventNotifier callback as an empty body that ignores its argument,
 * and toString returns a fixed label.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

public class NoOpNetVizSocketEventNotifier implements INetVizSocketEventNotifier {

    public void notifyEntryCall(NetVizContext context) {

    }

    public void notifyExitCall(NetVizContext context) {

    }

    public void notifySocketConnected(SocketEvent socketEvent) {

    }

    public void notifySocketAccepted(SocketEvent socketEvent) {

    }

    public void notifySocketClosed(SocketEvent socketEvent) {

    }

    @Override
    public String toString() {
        return "NoOpNetVizSocketEventNotifier";
    }
}
