/*
 * Finds the TCP socket behind an ActiveMQ message by reflection and reports it as a JMS
 * SocketEvent. It follows the message's getConnection/getTransport chain to a transport object,
 * then unwraps up to FILTER_DEPT_LIMIT TransportFilter layers through their next accessor. If the
 * innermost object is a TcpTransport whose socket field holds a java.net.Socket, that socket
 * becomes the event. Otherwise the method returns null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.socket;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.JavaJMSMessage;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.Socket;

/**
 * Various utility methods related to getting socket information when it is not
 * provided directly.
 */
public class ActiveMQSocketUtil {

    public static final String ACTIVEMQ_MESSAGE = "org.apache.activemq.command.Message";

    /**
     * Getter names applied in order, starting from the message, to reach its connection's
     * transport.
     */
    private static final String[] GET_CONNECTION_AND_TRANSPORT_GETTER = new String[]{"getConnection", "getTransport"};
    private static final String ACTIVEMQ_TRANSPORT_FILTER = "org.apache.activemq.transport.TransportFilter";
    /**
     * Caps the unwrapping loop. After 20 filters the loop stops even if the current object is
     * still a TransportFilter. That object then fails the TcpTransport check and the method
     * returns null.
     */
    private static final int FILTER_DEPT_LIMIT = 20;
    private static final String[] NEXT_TRANSPORT = new String[]{"next"};
    private static final String TCP_TRANSPORT_CLASS = "org.apache.activemq.transport.tcp.TcpTransport";
    private static final String SOCKET_FIELD = "socket";

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.ActiveMQSocketUtil");

    /**
     * Returns a {@link SocketEvent} corresponding to an ActiveMQ Message.
     *
     * @param message
     *            activemq Message instance
     * @return SocketEvent corresponding to the message
     * @throws ReflectionException
     */
    public static SocketEvent getSocketEventFromActiveMQ(Object message) throws ReflectionException {
        Object transport = ReflectionUtility.invokeSimpleGetterRecursive(message, GET_CONNECTION_AND_TRANSPORT_GETTER);
        // Counts unwrapped filters against FILTER_DEPT_LIMIT; the loop body is empty because the
        // update clause does all the work.
        int i = 0;

        // unwrap transport filters until the underlying transport is reached
        for (; transport != null && JavaJMSMessage.instanceOf(transport, ACTIVEMQ_TRANSPORT_FILTER)
                && i < FILTER_DEPT_LIMIT; transport = ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(
                        transport, NEXT_TRANSPORT), i++) {
        }
        // A null here means the getter chain or some filter's next gave no transport, so no event
        // can be built.
        if (transport != null) {
            if (JavaJMSMessage.instanceOf(transport, TCP_TRANSPORT_CLASS)) {
                Object socket = ReflectionUtility.getField(transport, SOCKET_FIELD);
                // The instanceof test also rejects a null socket field, which would otherwise
                // reach createFromSocket.
                if (socket instanceof java.net.Socket) {
                    return SocketEventUtil.createFromSocket("JMS", (Socket) socket, message.getClass().getName());
                }
            } else {
                // Only non-TCP transports are logged; a TCP transport without a usable socket
                // falls through to null silently.
                logger.debug("Cannot get socket from Transport class [" + transport.getClass() + "].");
            }
        }
        return null;
    }

}
