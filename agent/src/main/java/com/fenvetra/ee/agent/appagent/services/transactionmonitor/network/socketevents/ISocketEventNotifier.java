/*
 * Contract for a sink that hears about transaction boundaries, exit calls and socket lifecycle
 * changes. Transaction start carries the triggering SocketEvent together with the parent
 * transaction context. Exit calls and snapshot data carry a batch of events with the current exit
 * call and its snapshot record. NoOpSocketEventNotifier implements every method as an empty body.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

import com.fenvetra.ee.agent.appagent.services.snapshot.spi.ISnapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ICurrentTransactionContextBase;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.Collection;

public interface ISocketEventNotifier {
    void notifyTransactionStart(SocketEvent socketEvent, ICurrentTransactionContext parentCtc);
    void notifyTransactionEnd(ICurrentTransactionContext transactionContext);
    void notifyExitCall(Collection<SocketEvent> events, CurrentExitCall currentExitCall, SnapshotExitCall snapshotExitCall, ICurrentTransactionContextBase ctcBase);
    void addNetworkSnapshotData(Collection<SocketEvent> socketEvents, CurrentExitCall currentExitCall, SnapshotExitCall snapshotExitCall, ISnapshot snapshot);
    void notifySocketConnected(SocketEvent socketEvent);
    void notifySocketAccepted(SocketEvent socketEvent);
    void notifySocketClosed(SocketEvent socketEvent);

}
