/*
 * Holds one report payload for JSON, and fields left null are dropped. It carries a random id,
 * done and fragment fields, and three collections for runtime settings, connected sockets and
 * components. The set methods fill these collections from instances held by the container.
 * sendReportingEvent passes the event, its id and its source to the container's EventProcessor.
 */
package com.cisco.argento.events.reports;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.RuntimeInfo;
import com.cisco.argento.events.ComponentVulnerabilityEvent;
import com.cisco.argento.events.SocketConnectionEvent;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.vulnerabilities.VulnerabilityAssessmentCheckLibs;
import com.cisco.argento.vulnerabilities.VulnerabilityAssessmentCheckRuntime;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReportingEvent {
	public String id;
	public boolean is_done;
	public long fragment_index;
	public long max_fragments;

	public Map<String, String>  report_runtime_vulnerability_map;
	public List<SocketConnectionEvent> report_connected_sockets_list;
	public List<ComponentVulnerabilityEvent> report_component_vulnerability_list;

	/**
	 * Every collection starts empty, not null, so callers can add to it at once; because only
	 * nulls are dropped, empty collections still appear in the JSON.
	 */
	public ReportingEvent() {
		id = UUID.randomUUID().toString();
		report_runtime_vulnerability_map = new HashMap<String, String>();
		report_connected_sockets_list =  new ArrayList<SocketConnectionEvent>();
		report_component_vulnerability_list = new ArrayList<ComponentVulnerabilityEvent>();
	}

	public void sendReportingEvent(String eventId, String eventSource) {
		EventProcessor eventProcessor = ArgentoPicoContainer.getInstance(EventProcessor.class);
		eventProcessor.sendReportingEventThread(this, eventId, eventSource);
	}

	public void setRuntimeConfigurationVulnerabilityDetails() {
		// This replaces the empty map from the constructor. Runtime info entries are put in after
		// the check results, so a key present in both ends up with the runtime info value.
		report_runtime_vulnerability_map = ArgentoPicoContainer.getInstance(VulnerabilityAssessmentCheckRuntime.class)
				.getRuntimeConfigurationVulnerabilityMap();
		Map<String, String> runtimeInfoMap = ArgentoPicoContainer.getInstance(RuntimeInfo.class).getRuntimeInfoMap();
		for (String key : runtimeInfoMap.keySet()) {
			report_runtime_vulnerability_map.put(key, runtimeInfoMap.get(key));
		}
	}

	public void setRuntimeComponentVulnerabilityDetails() {
		report_component_vulnerability_list = ArgentoPicoContainer.getInstance(VulnerabilityAssessmentCheckLibs.class)
				.getApplicationComponentsVulnerabilityList();

	}
}
