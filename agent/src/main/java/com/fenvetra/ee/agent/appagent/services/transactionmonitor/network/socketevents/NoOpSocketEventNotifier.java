/*
 * Implements ISocketEventNotifier with every callback empty. No events are stored, no snapshot
 * data is added, and the collections and contexts passed in are left untouched.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

import com.fenvetra.ee.agent.appagent.services.snapshot.spi.ISnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ICurrentTransactionContextBase;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.Collection;

public class NoOpSocketEventNotifier implements ISocketEventNotifier {
    public void notifyTransactionStart(SocketEvent socketEvent, ICurrentTransactionContext parentCtc) {

    }

    public void notifyTransactionEnd(ICurrentTransactionContext currentTransactionContext) {

    }

    public void notifyExitCall(Collection<SocketEvent> localHolder, CurrentExitCall currentExitCall, SnapshotExitCall snapshotExitCall, ICurrentTransactionContextBase ctcBase) {

    }

    /**
     * Adds nothing, so a snapshot built while this notifier is in use carries no network data from
     * it.
     */
    public void addNetworkSnapshotData(Collection<SocketEvent> snapShotSocketEvents, CurrentExitCall currentExitCall, SnapshotExitCall snapshotExitCall, ISnapshot snapshot) {

    }

    public void notifySocketConnected(SocketEvent socketEvent) {

    }

    public void notifySocketAccepted(SocketEvent socketEvent) {

    }

    public void notifySocketClosed(SocketEvent socketEvent) {

    }



    /**
     * Returns NoOpSocketCollector rather than the class name, so log output shows that label for
     * this notifier.
     */
    @Override
    public String toString() {
        return "NoOpSocketCollector";
    }
}
