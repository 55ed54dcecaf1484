package com.cisco.argento.methodhandlers;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.ArgentoSecurityException;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.SocketConnectionEvent;
import com.cisco.argento.loadhandlers.SecurityManagerLoadHandler;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.securitymanager.AgentSecurityManager;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.argento.utils.ServletUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketPermission;
import java.nio.channels.SocketChannel;

@MTAgentTenantAPI.Generated
public class SocketAcceptMethodHandler extends MTAgentTenantAPI.TenantMethodHandler {
	
	private final EventUtils eventUtils;
	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final HandlerUtils handlerUtils;
	private final ServletUtils servletUtils;
	
	public SocketAcceptMethodHandler(EventUtils eventUtils, MTAgentTenantAPI mtAgentTenantAPI, HandlerUtils handlerUtils,
			ServletUtils servletUtils) {
		this.eventUtils = eventUtils;
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.handlerUtils = handlerUtils;
		this.servletUtils = servletUtils;
	}

	@Override
	public void handlerEntry(Object inst, Object[] args, String className, String method, String signature, String id) {
	
		
	}

	@Override
	public void handlerExit(Object returnVal, Object inst, Object[] args, String className, String method,
			String signature, String id) {
		
		if(!eventUtils.enabledBasedOnTransactionSettings())
			return;
		
		if (eventUtils.isThreadExcluded())
			return;
		
		if (eventUtils.isEventsDisabledForThread()) {
			return;
		}
		
		boolean isNio = false;
		Socket s = null;
		if (inst instanceof ServerSocket) {
			s = (Socket)returnVal;
		}
		else {
			isNio = true;
			SocketChannel ss = (SocketChannel)returnVal;
			if (ss == null)
				return;
			s = ss.socket();
		}

		if (s.getLocalPort() != mtAgentTenantAPI.getServerPort()) {
						
			String stackTrace = mtAgentTenantAPI.stackTraceToStringMethodHandler(true);
			InetAddress ia = s.getInetAddress();
			if (ia != null) {
				
				AgentPolicy.getPolicy();
				if (AgentPolicy.isArgentoAllowBlockingRuntime()) {
					
					boolean doBlock = servletUtils.blockTransactionBasedOnSocketConnectionOrTalosPolicy(ia.getHostAddress());
					
					// if so, close the socket and throw an exception to the caller
					if (doBlock) {
						
						try {
							s.close();
						}
						catch(Exception ec) {
						}
						throw new ArgentoSecurityException("Unauthorized server connection attempted from " + s);
					}
				}
			}
				
			SecurityManagerLoadHandler securityManagerLoadHandler = ArgentoPicoContainer.getInstance(SecurityManagerLoadHandler.class);
			if (securityManagerLoadHandler.isSecurityManagerEnabled() && securityManagerLoadHandler.isUsePermissionsAlternateStrategy()) {
				SocketPermission perm = new SocketPermission(ia.getHostAddress(), "accept");
				if (perm != null) {
					AgentSecurityManager agentSecurityManager = securityManagerLoadHandler.getAgentSecurityManager();
					agentSecurityManager.checkPermission(perm);
				}
		    }

			
			// socket trace is done as a non-transaction event 
			AgentPolicy.getPolicy();
			if (AgentPolicy.isArgentoUseSocketTracing()) {
				SecurityEvent se = eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();
				if (se != null) {
					SocketConnectionEvent.registerSocketConnection(s, stackTrace, true, isNio, null, se);	
				}		
			}
						
		}				
	}
}
