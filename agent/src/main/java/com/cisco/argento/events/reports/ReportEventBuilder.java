/*
 * Builds one of three reports: runtime configuration, components or live socket connections. Each
 * goes in a fresh ReportingEvent, so each call gets its own random id. The event is sent under a
 * fixed event id only when doSendEvent is true, and the id and source are logged first.
 */
package com.cisco.argento.events.reports;

import com.cisco.argento.events.SocketConnectionEvent;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.net.Socket;

public class ReportEventBuilder {
	
	public static final String COMPONENT_DETAILS_EVENT = "componentDetailsEvent";
	private static final String CONFIGURATION_DETAILS_EVENT = "configurationDetailsEvent";
	private static final String CONNECTION_DETAILS_EVENT = "connectionDetailsEvent";
	private final MTAgentTenantAPI mtAgentTenantAPI;

	public ReportEventBuilder(MTAgentTenantAPI mtAgentTenantAPI) {
		this.mtAgentTenantAPI = mtAgentTenantAPI;
	}

	public void sendConfigurationDetailsEvent(boolean doSendEvent, String eventSource) {
		ReportingEvent re = new ReportingEvent();
		re.setRuntimeConfigurationVulnerabilityDetails();
		// The configuration and socket reports are marked done; the component report leaves
		// is_done at its default of false.
		re.is_done = true;
		if (doSendEvent) {
			mtAgentTenantAPI.log("Sending a Reporting Event " + CONFIGURATION_DETAILS_EVENT + " from source " + eventSource);
			re.sendReportingEvent(CONFIGURATION_DETAILS_EVENT,eventSource);
		}
	}

	public void sendComponentDetailsEvent(boolean doSendEvent, String eventSource) {
		ReportingEvent re = new ReportingEvent();
		re.setRuntimeComponentVulnerabilityDetails();
		if (doSendEvent) {
			mtAgentTenantAPI.log("Sending a Reporting Event " + COMPONENT_DETAILS_EVENT + " from source " + eventSource);
			re.sendReportingEvent(COMPONENT_DETAILS_EVENT,eventSource);
		}

	}

	public void sendSocketConnectionDetailsEvent(boolean doSendEvent, String eventSource) {
		ReportingEvent re = new ReportingEvent();
		re.is_done = true;

		for(SocketConnectionEvent sc :  SocketConnectionEvent.getSocketConnectionsMap().values()) {
			// get() may return null, so only sockets that still exist, are open and are connected
			// are listed; closed entries stay in the map but are left out of the report.
			Socket socket = (Socket)sc.getSocket().get();
			if(socket != null && !socket.isClosed() && socket.isConnected())
			re.report_connected_sockets_list.add(sc);
		}
		if (doSendEvent) {
			mtAgentTenantAPI.log("Sending a Reporting Event " + CONNECTION_DETAILS_EVENT + " from source " + eventSource);
			re.sendReportingEvent(CONNECTION_DETAILS_EVENT,eventSource);
		}

	}
}
