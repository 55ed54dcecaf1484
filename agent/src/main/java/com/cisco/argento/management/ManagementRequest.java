/*
 * An immutable snapshot of one agent's identity, settings and runtime counters, which Jackson
 * serializes into JSON and which `toString` renders as a `<br>`-separated text block. The
 * constructor takes almost every value positionally. Two fields are set internally instead:
 * `agent_type` is fixed, and `agent_type_version` is read from the running JVM. Because every
 * field is public and final, a built instance cannot change, and its field names become the JSON
 * property names.
 */
package com.cisco.argento.management;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.List;

/**
 * NON_NULL drops only null references (the String and List fields) from the JSON. Primitive
 * counters and flags are always written, so a counter of zero still appears as 0.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ManagementRequest {
	
	/**
	 * This is the only message-type constant declared here. Nothing in this class checks
	 * `message_type` against it; the constructor stores whatever value the caller passes.
	 */
	public static final long MESSAGE_TYPE_REGISTRATION = 0;
		
	/**
	 * These snake_case public fields are the JSON keys as written. Renaming a field changes the
	 * serialized property name that any receiver reads.
	 */
	public final long message_type;
	
	/**
	 * Milliseconds since the Unix epoch; `toString` turns this into a `Date`.
	 */
	public final long epoch_msec;
	public final boolean force;
	public final String file_name;
	
	public final String instance;
	public final long version;
	
	public final String app;
	public final String tier;
	public final String node;
	public final String node_uuid;
	public final String access_key;
	public final String account_name;
	public final String agent_build_version;
	/**
	 * Not a constructor parameter. It is always set to "JAVA" in the constructor.
	 */
	public final String agent_type;
	public final String agent_platform_type;
	public final String server_type;
	/**
	 * Not a constructor parameter. It takes the "java.version" system property at construction
	 * time; if that property is absent the value is null and NON_NULL omits it.
	 */
	public final String agent_type_version;
	
	public final boolean is_started;
	public final boolean is_enabled;
	public final boolean is_blocking;
	public final boolean is_container;
	public final boolean is_otel;
	public final boolean is_on_prem;
	public final String launch_command;
	public final long agent_errors;
	public final long learned_events_count;
	public final long batch_events_sent;
	
	public final long events_sent;
	public final long events_sent_successful;
	public final long reporting_events_sent;
	public final long reporting_events_sent_successful;
	public final long batch_events_dropped;
	public final long batch_events_with_errors;
	public final long batch_events_with_parsing_errors;
	public final long batch_events_with_size_errors;
	
	public final long max_generic_events_in_security_event;
	public final long max_exception_events_in_security_event;
	public final long max_permission_events_in_security_event;
	
	public final long exceeded_max_generic_events_in_security_event;
	public final long exceeded_max_exception_events_in_security_event;
	public final long exceeded_max_permission_events_in_security_event;
	
	public final long auth_token_requests;
	public final long auth_token_errors;
	public final String auth_token_last_error;
	public final boolean using_proxy;
	public final long http_requests;
	public final long http_requestBytes;
	public final long http_requestBytesMax;
	public final long http_responseBytes;
	public final long http_errors;
	public final long otel_implementations;
	public final long otel_start_spans;
	public final long otel_end_spans;
	public final String last_http_error;
	/**
	 * Holds the list reference exactly as passed, without copying it. Later changes the caller
	 * makes to that list show up both in serialization and in `toString`.
	 */
	public final List<String> request_response;
	
	/**
	 * The many same-typed parameters make argument order critical, because swapping two longs or
	 * two Strings still compiles. Several parameter names differ from their fields: nodeUUID goes
	 * to node_uuid, appdNodeName/appdTierName/appdAppName go to node/tier/app (passed in node,
	 * tier, app order), and batchEventsSet goes to batch_events_sent.
	 */
	public ManagementRequest(long message_type, String instance, String file_name, long epoch_msec, boolean force, 
			long version, String nodeUUID, String appdNodeName, String appdTierName, String appdAppName, String appdAccessKey,
			String appdAccountName, String agent_build_version, boolean is_started, boolean is_enabled, boolean is_blocking, 
			boolean is_container, boolean is_otel, boolean is_on_prem, String agent_platform_type, String server_type, String launch_command, 
			long agent_errors, long learned_events_count, long batchEventsSet, long events_sent, long events_sent_successful,
			long reporting_events_sent, long reporting_events_sent_successful,
			long batch_events_dropped, long batch_events_with_errors, long batch_events_with_parsing_errors,
			long batch_events_with_size_errors, long max_generic_events_in_security_event,
			long max_exception_events_in_security_event, long max_permission_events_in_security_event,
			long exceeded_max_generic_events_in_security_event, long exceeded_max_exception_events_in_security_event,
			long exceeded_max_permission_events_in_security_event,
			boolean using_proxy, long auth_token_requests, long auth_token_errors, String auth_token_last_error, long http_requests, 
			long http_requestBytes, long http_requestBytesMax, long http_responseBytes, long http_errors, long otel_implementations,
			long otel_start_spans, long otel_end_spans, String last_http_error, List<String> request_response) {
		
		this.message_type = message_type;
		
		this.file_name = file_name;
		this.epoch_msec = epoch_msec;
		this.force = force;
		
		this.instance = instance;
		this.version = version;
		this.node_uuid = nodeUUID;
		this.app = appdAppName;
		this.tier = appdTierName;
		this.node = appdNodeName;
		this.access_key = appdAccessKey;
		this.account_name = appdAccountName;
		
		this.is_enabled = is_enabled;
		this.is_started = is_started;
		this.is_blocking = is_blocking;
		this.is_container = is_container;
		this.is_otel = is_otel;
		this.is_on_prem = is_on_prem;
		this.agent_build_version = agent_build_version;
		// A constant value, so every instance reports the same agent type.
		this.agent_type = "JAVA";
		this.agent_platform_type = agent_platform_type;
		this.server_type = server_type;
		this.launch_command = launch_command;
		this.agent_errors = agent_errors;
		this.learned_events_count = learned_events_count;
		this.batch_events_sent = batchEventsSet;
		
		this.events_sent = events_sent;
		this.events_sent_successful = events_sent_successful;
		this.reporting_events_sent = reporting_events_sent;
		this.reporting_events_sent_successful = reporting_events_sent_successful;
		this.batch_events_dropped = batch_events_dropped;
		this.batch_events_with_errors = batch_events_with_errors;
		this.batch_events_with_parsing_errors = batch_events_with_parsing_errors;
		this.batch_events_with_size_errors = batch_events_with_size_errors;
		
		this.max_generic_events_in_security_event = max_generic_events_in_security_event;
		this.max_exception_events_in_security_event = max_exception_events_in_security_event;
		this.max_permission_events_in_security_event = max_permission_events_in_security_event;
		
		this.exceeded_max_generic_events_in_security_event = exceeded_max_generic_events_in_security_event;
		this.exceeded_max_exception_events_in_security_event = exceeded_max_exception_events_in_security_event;
		this.exceeded_max_permission_events_in_security_event = exceeded_max_permission_events_in_security_event;
		
		this.using_proxy = using_proxy;		
		
		this.auth_token_requests = auth_token_requests;
		this.auth_token_errors = auth_token_errors;
		this.auth_token_last_error = auth_token_last_error;
		// The list is assigned directly, so a null list stays null and is left out of the JSON.
		this.request_response = request_response; 
		this.http_requests = http_requests;
		this.http_requestBytes = http_requestBytes;
		this.http_responseBytes = http_responseBytes;
		this.http_errors = http_errors;
		this.otel_implementations = otel_implementations;
		this.otel_start_spans = otel_start_spans;
		this.otel_end_spans = otel_end_spans;
		this.http_requestBytesMax = http_requestBytesMax;
		this.last_http_error = last_http_error;
		// Read once here, so the value reflects the JVM that built this object.
		this.agent_type_version = System.getProperty("java.version");
	}
	
	/**
	 * Builds a display string by prefixing every line with `<br>`. Only some fields appear:
	 * instance, file_name, force, version, node_uuid, access_key, account_name, is_otel,
	 * is_on_prem and the batch dropped/error counters are not printed. A null String field prints
	 * as the text "null".
	 */
	@Override
	public String toString() {
		
		StringBuilder sbuf = new StringBuilder();
		
		sbuf.append("<br>App: " + this.app); 
		sbuf.append("<br>Tier: " + this.tier);
		sbuf.append("<br>Node: " + this.node);
		// `Date.toString` formats in the JVM's default time zone. For example, an epoch_msec of 0
		// prints the epoch instant as local time.
		sbuf.append("<br>Last Update: " + new Date(this.epoch_msec).toString());
		sbuf.append("<br>Agent Version: " + this.agent_build_version);
		sbuf.append("<br>Agent Type: " + this.agent_type);
		sbuf.append("<br>Agent Platform Type: " + this.agent_platform_type);
		sbuf.append("<br>App Server Type: " + this.server_type);
		sbuf.append("<br>Java Version: " + this.agent_type_version);
		sbuf.append("<br>Launch Command: "  + this.launch_command);
		// Unlike the neighbouring lines, this reads the field without `this.`; it is the same
		// instance field.
		sbuf.append("<br>Using HTTP Proxy: " + using_proxy);
		sbuf.append("<br>Started: " + this.is_started);
		sbuf.append("<br>Enabled: " + this.is_enabled);
		sbuf.append("<br>Blocking Allowed: " + this.is_blocking);
		sbuf.append("<br>In Container: " + this.is_container);
		sbuf.append("<br>Agent Errors: " + this.agent_errors);
		sbuf.append("<br>Learned Event Map Size: " + this.learned_events_count);
		sbuf.append("<br>Batch Runtime Events Sent: " + this.batch_events_sent);
		
		sbuf.append("<br>Runtime Events Sent: " + this.events_sent);
		sbuf.append("<br>Runtime Events Sent Successful: " + this.events_sent_successful);
		
		
		sbuf.append("<br>Reporting Events Sent: " + this.reporting_events_sent);
		sbuf.append("<br>Reporting Events Sent Successful: " + this.reporting_events_sent_successful);
		
		sbuf.append("<br>Max Generic Events in Transaction:  " + this.max_generic_events_in_security_event);
		sbuf.append("<br>Max Exception Events in Transaction:  " + this.max_exception_events_in_security_event);
		sbuf.append("<br>Max Permission Events in Transaction:  " + this.max_permission_events_in_security_event);
		
		sbuf.append("<br>Exceeded Max Generic Events in Transaction:  " + this.exceeded_max_generic_events_in_security_event);
		sbuf.append("<br>Exceeded Max Exception Events in Transaction:  " + this.exceeded_max_exception_events_in_security_event);
		sbuf.append("<br>Exceeded Max Permission Events in Transaction:  " + this.exceeded_max_permission_events_in_security_event);
		
		sbuf.append("<br>Auth Token Requests: " + auth_token_requests);
		sbuf.append("<br>Auth Token Errors: " + auth_token_errors);
		sbuf.append("<br>Auth Token Last Error: " + auth_token_last_error);
		sbuf.append("<br>Http Requests: " + this.http_requests);
		
		sbuf.append("<br>Http Request Bytes: " + this.http_requestBytes);
		sbuf.append("<br>Http Request Bytes Max: " + this.http_requestBytesMax);
		sbuf.append("<br>Http Response Bytes: " + this.http_responseBytes);
		sbuf.append("<br>Http Errors: " + this.http_errors);
		sbuf.append("<br>Otel Implementations: " + this.otel_implementations);
		sbuf.append("<br>Otel Start Spans: " + this.otel_start_spans);
		sbuf.append("<br>Otel Stop Spans: " + this.otel_end_spans);
		sbuf.append("<br>Http Last Error: " + this.last_http_error);
		
		// A null or empty list adds nothing, not even the header. For a list ["a","b"] this
		// appends "<br>Command Responses==><br>" followed by "<br>a<br><br>b<br>", because each
		// entry gets a `<br>` on both sides.
		if (request_response != null && request_response.size() > 0) {
			sbuf.append("<br>Command Responses==><br>");
			for(String response : request_response) {
				sbuf.append("<br>" +response +"<br>");
			}
			
		}
		
		// Returns the whole block as one String. The text ends with the last `<br>`-prefixed
		// field, or with a trailing `<br>` when responses were added.
		return sbuf.toString();
	}

}
