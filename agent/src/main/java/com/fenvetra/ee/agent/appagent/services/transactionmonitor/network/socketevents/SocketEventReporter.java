/*
 * Records read and write activity on sockets reached through instrumented streams into one
 * SocketEventHolder owned by this reporter. Calls made from agent-owned threads are dropped first.
 * Each remaining report resolves the socket behind the stream with SocketEventUtil, turns it into
 * a SocketEvent and adds that event to the holder.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketWrapper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.IAgentThread;

public class SocketEventReporter implements ISocketEventReporter {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.network.SocketReporter");
    /**
     * There is one holder per reporter instance. getHolder returns it whatever exit call is
     * passed, so events from all exits share it.
     */
    private final SocketEventHolder holder = new SocketEventHolder();

    @Override
    public void reportReadSocketEventFromStream(Object stream, String classNameSource) {
        // Threads implementing IAgentThread are skipped, so the agent's own socket use is not
        // reported as application traffic.
        if (isAgentThread()) {
            return;
        }

        SocketWrapper socket = SocketEventUtil.getSocket(stream);
        // A stream with no reachable Socket, for example one whose field lookup failed, is logged
        // and ignored.
        if (socket == null) {
            logger.debug("socket == null");
            return;
        }

        reportSocketEvent("read", socket, classNameSource);
    }

    @Override
    public void reportWriteSocketEventFromStream(Object stream, String classNameSource) {
        if (isAgentThread()) {
            return;
        }

        SocketWrapper socket = SocketEventUtil.getSocket(stream);
        if (socket == null) {
            logger.debug("socket == null");
            return;
        }

        reportSocketEvent("write", socket, classNameSource);
    }

    @Override
    public void reportConnectSocketEventFromStream(Object stream, String classNameSource) {

    }

    @Override
    public void reportAcceptedSocketEventFromStream(Object stream, String classNameSource) {

    }

    @Override
    public void reportClosedSocketEventFromStream(Object stream, String classNameSource) {

    }

    private boolean isAgentThread() {
        Thread currentThread = Thread.currentThread();
        return (currentThread instanceof IAgentThread);
    }

    @Override
    public void reportSocketEvent(String type, SocketWrapper socket, String classNameSource) {
        // The type string is stored as given; the stream methods pass "read" or "write".
        SocketEvent socketEvent = SocketEventUtil.createFromSocket(type, socket, classNameSource);
        holder.addEvent(socketEvent);
    }

    @Override
    public SocketEventHolder getHolder(CurrentExitCall cec) {
        return holder;
    }

    @Override
    public void registerNewExitForSocketEvents(CurrentExitCall cec) {

    }

    @Override
    public void deregisterExitForSocketEvents(CurrentExitCall cec) {

    }
}
