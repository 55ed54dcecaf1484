/*
 * Resolves the remote host name for a socket event and offers thin pass-throughs for a socket's
 * remote port and for the socket behind a stream. getRemoteHostFromSocketEvent splits the event's
 * remote host at a slash and keeps the non-empty side. A localhost name is swapped for this host's
 * unique information, which is read from the transaction monitor's config channel and cached in a
 * field. "unresolved_server" is returned when there is no slash or the unique information is
 * empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.SocketWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.net.NetworkUtil;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetVizSocketEventUtility {

    private String uniqueHostInformation;

    private final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.network.NetVizSocketEventUtility");

    @Inject
    public NetVizSocketEventUtility() {

    }

    public String getUniqueHostInformation() {
        // Lazily fetched from the config channel on first use
        if (uniqueHostInformation == null) {
            // A null result is not cached, so the config channel is asked again on the next call.
            uniqueHostInformation = TransactionMonitoringService.getTransactionMonitor().getConfigChannel().getUniqueHostInformation();
        }
        return uniqueHostInformation;
    }

    public int getRemotePortFromSocket(SocketWrapper socket) {
        return socket.getPort();
    }

    public SocketWrapper getSocket(Object stream) {
        return SocketEventUtil.getSocket(stream);
    }

    public String getRemoteHostFromSocketEvent(SocketEvent socketEvent) {
        // With a limit of 2 at most two parts come back; a single part means no slash was found.
        String[] hostNameArr = StringOperations.splitWrapper(socketEvent.getRemoteHost(), "/", 2);
        // if the remote string did not contain slashes we have a problem here
        if (hostNameArr.length == 1) {
            logger.debugParams("improper remoteHostName: {}, returning default value.",
                    new Object[]{socketEvent.getRemoteHost()});
            return "unresolved_server";
        }
        String remoteHost = StringOperations.isEmpty(hostNameArr[0]) ? hostNameArr[1] : hostNameArr[0];
        if (NetworkUtil.isLocalhost(remoteHost)) {
            // A loopback name is replaced by this host's unique information, with the default
            // string if that is empty.
            remoteHost = getUniqueHostInformation();
            if (StringOperations.isEmpty(remoteHost)) {
                remoteHost = "unresolved_server";
            }
        }
        return remoteHost;
    }
}
