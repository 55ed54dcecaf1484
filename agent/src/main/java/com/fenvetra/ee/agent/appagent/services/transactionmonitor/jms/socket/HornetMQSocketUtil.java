/*
 * Builds a JMS SocketEvent for a HornetQ message by following session, getConnection,
 * getTransportConnection and getChannel reflectively to a channel object. It then reads that
 * channel's local and remote addresses. It returns null when the chain yields no channel.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.socket;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.InetSocketAddress;

public class HornetMQSocketUtil {

    /**
     * Order matters: each name is applied to the result of the previous one, starting from the
     * message object.
     */
    private static final String[] HORTNET_MQ_CONNECTION_GETTER = new String[]{"session", "getConnection",
            "getTransportConnection", "getChannel"};
    private static final String LOCAL_ADDRESS_METHOD = "localAddress";
    private static final String REMOTE_ADDRESS_METHOD = "remoteAddress";

    public static SocketEvent getSocketEventFromHornetMQ(Object messageObject) throws ReflectionException {
        Object nettyChannel = ReflectionUtility.invokeSimpleGetterRecursiveWithStringParam(messageObject,
                HORTNET_MQ_CONNECTION_GETTER);
        if (nettyChannel == null)
            return null;
        // Both address getters must return InetSocketAddress (or null); any other SocketAddress
        // type makes these casts throw ClassCastException.
        InetSocketAddress local = (InetSocketAddress) ReflectionUtility.invokeSimpleGetter(nettyChannel,
                LOCAL_ADDRESS_METHOD);
        InetSocketAddress remote = (InetSocketAddress) ReflectionUtility.invokeSimpleGetter(nettyChannel,
                REMOTE_ADDRESS_METHOD);
        // The message class name is recorded alongside the fixed "JMS" label so events can be told
        // apart by message type.
        return SocketEventUtil.createFromInetAddress("JMS", local, remote, messageObject.getClass().getName());
    }

}
