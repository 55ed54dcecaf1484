/*
 * Static helpers that find the java.net.Socket behind a stream object by reflection and build
 * SocketEvent records from a Socket or from a pair of InetSocketAddress values. The field lookup
 * first tries a field named "socket". When that throws, it tries "f_socket" and, if that succeeds,
 * remembers the holder's class name so later lookups for that class go straight to "f_socket".
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketWrapper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentSet;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketEventUtil {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.network.SocketEventUtil");
    /**
     * Class names of holders whose socket sits in "f_socket". It is a concurrent set because
     * lookups from many threads may read it and add to it.
     */
    private static final ADConcurrentSet<String> oracleCoherenceSocketHolders = new ADConcurrentSet<String>();

    private SocketEventUtil() {

    }

    public static SocketEvent createFromSocket(String type, SocketWrapper wrapper, String classNameSource) {
        return createFromSocket(type, wrapper.getSocket(), classNameSource);
    }

    public static SocketEvent createFromSocket(String type, Socket socket, String classNameSource) {
        // Host strings fall back to "<unknown-host>" when the socket reports no address, and ports
        // are copied as the socket returns them.
        String localHost = "<unknown-host>";
        InetAddress localAddress = socket.getLocalAddress();
        if (localAddress != null) {
            localHost = localAddress.toString();
        }
        int localPort = socket.getLocalPort();

        String remoteHost = "<unknown-host>";
        InetAddress inetAddress = socket.getInetAddress();
        if (inetAddress != null) {
            remoteHost = inetAddress.toString();
        }
        int remotePort = socket.getPort();

        return new SocketEvent(type, localHost, localPort, remoteHost, remotePort, classNameSource);
    }

    public static SocketEvent createFromInetAddress(String type, InetSocketAddress localAddress, InetSocketAddress remoteAddress, String classNameSource) {
        // A missing address on either side yields null rather than an event, so callers must check
        // the result.
        if (localAddress == null || remoteAddress == null) {
            return null;
        }

        String localHost = localAddress.getAddress().toString();
        String remoteHost = remoteAddress.getAddress().toString();

        int localPort = localAddress.getPort();
        int remotePort = remoteAddress.getPort();

        return new SocketEvent(type, localHost, localPort, remoteHost, remotePort, classNameSource);
    }

    public static SocketWrapper getSocket(Object stream) {
        if (stream == null) {
            logger.debug("stream == null");
            return null;
        }

        Object socketObject = null;
        try {
            socketObject = tryGetSocket(stream);
        } catch (ReflectionException e) {
            // A failed lookup is logged as an error only when the exception's isCached() is false.
            // In either case socketObject stays null and the method returns null.
            if (!e.isCached()) {
                logger.error("Error fetching socketObject");
            }
        }
        if (socketObject == null) {
            logger.debug("socketObject == null");
            return null;
        }

        // A field that holds something other than a Socket is logged by its class name and yields
        // null.
        if (!(socketObject instanceof Socket)) {
            if (logger.isDebugEnabled()) {
                logger.debug("socketObject instanceof " + socketObject.getClass().getName());
            }
            return null;
        }

        Socket socket = (Socket) socketObject;
        return new SocketWrapper(socket);
    }

    private static Object tryGetSocket(Object socketHolder)
            throws ReflectionException {

        if (oracleCoherenceSocketHolders.contains(socketHolder.getClass().getName())) {
            return ReflectionUtility.getField(socketHolder, "f_socket", true);
        }

        // When "socket" is missing or unreadable, the exception is swallowed here and the
        // "f_socket" attempt decides the outcome.
        try {
            return ReflectionUtility.getField(socketHolder, "socket", true);
        } catch (ReflectionException e) {
            logger.info("Trying search oracle coherence socket");
        }

        return tryWeblogicCoherence(socketHolder);
    }

    private static Object tryWeblogicCoherence(Object socketHolder)
            throws ReflectionException {
        // If this lookup throws, the class is not added to the set and the exception propagates up
        // to getSocket.
        Object object = ReflectionUtility.getField(socketHolder, "f_socket", true);
        // remember the holder class so later lookups go straight to "f_socket"
        oracleCoherenceSocketHolders.add(socketHolder.getClass().getName());
        return object;
    }
}
