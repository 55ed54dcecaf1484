/*
 * Contract for reporting socket activity: the FromStream methods take raw stream or socket
 * objects, while reportSocketEvent takes a socket that is already wrapped. Events are grouped per
 * exit call, which is registered, looked up through getHolder and deregistered through this
 * interface. NoOpSocketEventReporter's getHolder returns null, so callers must handle a null
 * holder.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketWrapper;

public interface ISocketEventReporter {
    void reportReadSocketEventFromStream(Object socketInputStream, String classNameSource);
    void reportWriteSocketEventFromStream(Object socketOutputStream, String classNameSource);
    void reportConnectSocketEventFromStream(Object socketObject, String classNameSource);
    void reportAcceptedSocketEventFromStream(Object serverSocketObject, String classNameSource);
    void reportClosedSocketEventFromStream(Object serverSocketObject, String classNameSource);

    void reportSocketEvent(String eventType, SocketWrapper socket, String classNameSource);
    SocketEventHolder getHolder(CurrentExitCall currentExitCall);
    void registerNewExitForSocketEvents(CurrentExitCall currentExitCall);
    void deregisterExitForSocketEvents(CurrentExitCall currentExitCall);
}
