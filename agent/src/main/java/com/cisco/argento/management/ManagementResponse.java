package com.cisco.argento.management;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * The management service's answer to a registration or heartbeat request. Field names are the JSON
 * keys the service sends; unknown keys are ignored.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ManagementResponse {

	/** true when the service could not process the request; response then holds the reason */
	public boolean is_error;
	/**
	 * Holds the service's reason when is_error is true. Like every field here, it is left out of
	 * serialized JSON while null.
	 */
	public String response;

	/** the node's id at the service, assigned on the first registration */
	public String node_uuid;

	/** whether the agent is to be enabled (events and detections) and may block */
	public boolean security_enabled;
	public boolean blocking_enabled;

	/** a new dynamic policy (JSON) is carried in policy_file_content */
	public boolean has_policy_content;
	public String policy_file_content;

	/** diagnostics commands (key=value&key...) the agent runs and answers in its next heartbeat */
	public List<String> request_commands;

	@Override
	public String toString() {
		// policy_file_content is not printed, so a logged response never carries the policy JSON.
		return "ManagementResponse [is_error=" + is_error + ", response=" + response + ", node_uuid=" + node_uuid
				+ ", security_enabled=" + security_enabled + ", blocking_enabled=" + blocking_enabled
				+ ", has_policy_content=" + has_policy_content + ", request_commands=" + request_commands + "]";
	}
}
