package com.cisco.argento.methodhandlers;

import com.cisco.argento.core.ArgentoSecurityException;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.SocketConnectionEvent;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.argento.utils.ServletUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Handler for the Socket connect method.
 *
 */
@MTAgentTenantAPI.Generated
public class SocketConnectMethodHandler extends MTAgentTenantAPI.TenantMethodHandler
{
    private final EventUtils eventUtils;

    private final MTAgentTenantAPI mtAgentTenantAPI;

    private final HandlerUtils handlerUtils;

    private final EventProcessor eventProcessor;

    private final ServletUtils servletUtils;

    private Method socketM = null;

    public SocketConnectMethodHandler(final EventUtils eventUtils,
                                      final MTAgentTenantAPI mtAgentTenantAPI,
                                      final HandlerUtils handlerUtils,
                                      final EventProcessor eventProcessor,
                                      final ServletUtils servletUtils)
    {
        this.eventUtils = eventUtils;
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.handlerUtils = handlerUtils;
        this.eventProcessor = eventProcessor;
        this.servletUtils = servletUtils;
    }

    public void handlerEntry(Object inst, Object[] args, String className, String method,
                             String signature, String id)
    {
    }

    public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method,
                            String signature, String id)
    {
        // Excluded from transaction analysis

        if (eventUtils.enabledBasedOnTransactionSettings() == false)
        {
            return;
        }

        // Excluded thread

        if (eventUtils.isThreadExcluded())
        {
            return;
        }

        if (eventUtils.isEventsDisabledForThread())
        {
            return;
        }

        final int argsLength = args.length ;
        if (argsLength != 2)
        {
            return;
        }

        final Socket s = (Socket) inst ;

        if (s.isConnected() == false)
        {
            return;
        }

        final String stackTrace = mtAgentTenantAPI.stackTraceToStringMethodHandler(true);
        final InetAddress ia = s.getInetAddress();

        if (ia != null)
        {
            if (AgentPolicy.getPolicy().isArgentoAllowBlockingRuntime())
            {
                boolean doBlock = servletUtils.blockTransactionBasedOnSocketConnectionOrTalosPolicy(ia.getHostAddress());

                if (doBlock)
                {
                    try
                    {
                        s.close();
                    } catch (final Exception e) {
                        // ignore
                    }

                    throw new ArgentoSecurityException("Unauthorized client connection attempted to " + s);
                }
            }
        }

        final String url = ((String) mtAgentTenantAPI.getThreadContext("URL-Context"));

        final SecurityEvent se = eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();

        if (se != null)
        {
            SocketConnectionEvent.registerSocketConnection(s, stackTrace, false, false, url, se);
        }

    }
}
