/*
 * Records permission checks as permission events on a security event. The eight-argument form
 * first stores the checked action in the security event's temporary info map, creating the map if
 * needed. It also sets the blocked reason when blocking is requested and allowed at runtime, then
 * delegates to the six-argument form. That form applies the stack policy and caps the list at 500
 * through the shared per-transaction check, which keeps static watermark and rejected counters. It
 * then appends the event and calls the inline callback.
 */
package com.cisco.argento.events;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.sdk.SecurityEventInlineCallbackManager;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

import lombok.ToString;

@JsonInclude(Include.NON_NULL)
@ToString
public class PermissionEvent extends AEvent {

	@JsonIgnore
	public final static String COMMAND_ARGS_ARG = "Command:";

	@JsonIgnore
	public final static String PATH_ARG = "WorkingDir:";

	public String permission;
	public String library_source;

	// additional information about the security event
	public Map<String, String> security_event_info_map;

	public static final int MAX_PERMISSION_EVENTS_PER_TRANSACTION = 500;
	private static volatile long maxPermissionEventsPerTransaction;
	private static volatile long exceededMaxPermissionEventsPerTransaction;

	public static long getMaxPermissionEventsPerTransaction() {
		return maxPermissionEventsPerTransaction;
	}

	public static long getExceededMaxPermissionEventsPerTransaction() {
		return exceededMaxPermissionEventsPerTransaction;
	}

	/**
	 * The form the security manager calls: also records the action checked and, for a blocking
	 * filter, the blocked reason on the security event.
	 */
	public static void addPermissionEvent(String message, Permission permission, String action, String stackTrace,
			String library_source, SecurityEvent se, long supressedEvents, boolean isBlock) {
		if (action != null) {
			// Entries are never removed here, so an action stored by an earlier check stays in the
			// map for later events of the same security event unless it is overwritten.
			if (se.getTempSecurityEventInfoMap() == null) {
				se.setTempSecurityEventInfoMap(new HashMap<String, String>());
			}
			se.getTempSecurityEventInfoMap().put("Info-Permission-Action", action);
		}
		// Both conditions are needed; a blocking request while runtime blocking is disallowed
		// records the event without a blocked reason.
		if (isBlock && AgentPolicy.isArgentoAllowBlockingRuntime()) {
			se.setBlocked_reason("Permission " + permission + ": " + message);
		}
		addPermissionEvent(message, permission, stackTrace, library_source, se, supressedEvents);
	}

	public PermissionEvent() {
	}

	private PermissionEvent(String permission, String stackTrace, String librarySource,
			Map<String, String> tempSecurityEventInfoMap, long supressedEvents, long btId, String requestGuid) {
		super(stackTrace, supressedEvents, btId, requestGuid);
		// The first argument receives the message text from addPermissionEvent, so this field
		// holds that message; the Permission object itself only reaches the callback.
		this.permission = HandlerUtils.checkAndFixNullString(permission);
		this.library_source = HandlerUtils.checkAndFixNullString(librarySource);
		this.security_event_info_map = new HashMap<>(HandlerUtils.checkAndFixNullMap(tempSecurityEventInfoMap));
	}

	public static void addPermissionEvent(String message, Permission permission, String stackTrace,
			String library_source, SecurityEvent se, long supressedEvents) {
		if (!AgentPolicy.getPolicy().isEventProvideStack()) {
			stackTrace = "N/A";
		}
		// Example: with 500 events already listed, the check returns false and raises the exceeded
		// count by one; with 4 listed, the watermark rises to 5 if it was lower.
		long[] counts = {maxPermissionEventsPerTransaction, exceededMaxPermissionEventsPerTransaction};
		boolean allowed = GenericEvent.checkAndTrackPerTransaction(se.transaction_permission_event_list, MAX_PERMISSION_EVENTS_PER_TRANSACTION, counts);
		maxPermissionEventsPerTransaction = counts[0];
		exceededMaxPermissionEventsPerTransaction = counts[1];
		// A rejected event is neither stored nor reported to the callback; it is only counted in
		// the exceeded counter.
		if (!allowed) {
			return;
		}
		EventUtils eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
		// The callback receives the security event's current temporary info map; the event keeps its
		// own copy of it (the constructor copies it, an empty map for none), so later permission
		// checks of the same security event do not change it.
		se.transaction_permission_event_list
				.add(new PermissionEvent(message, stackTrace, library_source,
						se.getTempSecurityEventInfoMap(), supressedEvents, eventUtils.extractBtIdFromAPM(), eventUtils.extractRequestGuidFromAPM()));
		SecurityEventInlineCallbackManager.getManager()
				.callPermissionEventCallback(permission, stackTrace, library_source,
						se.getTempSecurityEventInfoMap(), se);
	}

}
