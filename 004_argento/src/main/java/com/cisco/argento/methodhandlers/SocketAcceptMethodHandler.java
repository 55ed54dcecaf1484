package com.cisco.argento.methodhandlers;

import com.cisco.argento.core.ArgentoSecurityException;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.SocketConnectionEvent;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.argento.utils.ServletUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;

@MTAgentTenantAPI.Generated
public class SocketAcceptMethodHandler extends MTAgentTenantAPI.TenantMethodHandler {

    private final EventUtils eventUtils;
    private final MTAgentTenantAPI mtAgentTenantAPI;
    private final HandlerUtils handlerUtils;
    private final SocketConnectMethodHandler socketConnectMethodHandler;
    private final ServletUtils servletUtils;

    public SocketAcceptMethodHandler(EventUtils eventUtils,
                                     MTAgentTenantAPI mtAgentTenantAPI,
                                     HandlerUtils handlerUtils,
                                     SocketConnectMethodHandler socketConnectMethodHandler,
                                     ServletUtils servletUtils) {
        this.eventUtils = eventUtils;
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.handlerUtils = handlerUtils;
        this.socketConnectMethodHandler = socketConnectMethodHandler;
        this.servletUtils = servletUtils;
    }

    @Override
    public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id) {
    }

    @Override
    public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method, String signature, String id) {
        if (!eventUtils.enabledBasedOnTransactionSettings()) { //method excluded or invalid transaction
            return;
        }

        if (eventUtils.isThreadExcluded()) {
            return;
        }
        if (eventUtils.isEventsDisabledForThread()) {
            return;
        }
        boolean isNio = false;
        Socket s = null;
        if (inst instanceof ServerSocket) {
            s = (Socket) returnVal;
        } else {
            isNio = true;
            SocketChannel ss = (SocketChannel) returnVal;
            if (ss == null) {
                return;
            }
            s = ss.socket();
        }
        if (s.getLocalPort() != mtAgentTenantAPI.getServerPort()) {
            // don't count connections to the app server port (will count Admin)
            String stackTrace = mtAgentTenantAPI.stackTraceToStringMethodHandler(true);
            InetAddress ia = s.getInetAddress();
            if (ia != null) {
                if (AgentPolicy.getPolicy().isArgentoAllowBlockingRuntime()) { //check rule here to block or not
                    boolean doBlock = servletUtils.blockTransactionBasedOnSocketConnectionOrTalosPolicy(ia.getHostAddress());
                    if (doBlock) {
                        try {
                            s.close();
                        } catch (Exception e) {
                        }
                        throw new ArgentoSecurityException("Unauthorized server connection attempted from " + s);
                    }
                }
            }
            // register the accepted connection with the current or a new non-transaction security event
            SecurityEvent se = eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();
            if (se != null) {
                SocketConnectionEvent.registerSocketConnection(s, stackTrace, true, isNio, null, se);
            }
        }
    }
}
