/*
 * Implements ISocketEventReporter so that every report, register and deregister call returns
 * without doing anything and no event is recorded.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketWrapper;

public class NoOpSocketEventReporter implements ISocketEventReporter {


    public void reportReadSocketEventFromStream(Object socketInputStream, String classNameSource) {

    }


    public void reportWriteSocketEventFromStream(Object socketOutputStream, String classNameSource) {

    }


    public void reportConnectSocketEventFromStream(Object socketObject, String classNameSource) {

    }


    public void reportAcceptedSocketEventFromStream(Object serverSocketObject, String classNameSource) {

    }


    public void reportClosedSocketEventFromStream(Object serverSocketObject, String classNameSource) {

    }


    public void reportSocketEvent(String eventType, SocketWrapper socket, String classNameSource) {

    }

    /**
     * Returns null rather than an empty SocketEventHolder, so any caller that goes on to call
     * addEvent or drainEvents on the result needs its own null check.
     */
    public SocketEventHolder getHolder(CurrentExitCall currentExitCall) {
        return null;
    }

    /**
     * Registers nothing, so a later getHolder call for the same exit still returns null.
     */
    public void registerNewExitForSocketEvents(CurrentExitCall currentExitCall) {

    }

    public void deregisterExitForSocketEvents(CurrentExitCall currentExitCall) {

    }
}
