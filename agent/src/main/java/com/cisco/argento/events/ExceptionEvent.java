/*
 * Records an exception seen at runtime as an exception event on its security event.
 * addExceptionEvent applies the stack policy, may erase the exception's own stack trace, and sets
 * the security event's blocked reason. It then uses the shared per-transaction check to cap the
 * list at 200 events, keeping the highest list size and the rejected count in static counters. An
 * accepted event is appended with the APM ids and passed to any registered inline callback.
 */
package com.cisco.argento.events;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.sdk.SecurityEventInlineCallbackManager;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import lombok.ToString;

@JsonInclude(Include.NON_NULL)
@ToString
public class ExceptionEvent extends AEvent {

	public String name;
	public String msg;
	public String cause;

	public static final int MAX_EXCEPTION_EVENTS_PER_TRANSACTION = 200;
	private static volatile long maxExceptionEventsPerTransaction;
	private static volatile long exceededMaxExceptionEventsPerTransaction;

	public static long getMaxExceptionEventsPerTransaction() {
		return maxExceptionEventsPerTransaction;
	}

	public static long getExceededMaxExceptionEventsPerTransaction() {
		return exceededMaxExceptionEventsPerTransaction;
	}

	public ExceptionEvent() {
	}

	private ExceptionEvent(String name, String msg, String stackTrace, String cause, long supressedEvents, long btId, String requestGuid) {
		super(stackTrace, supressedEvents, btId, requestGuid);
		this.name = HandlerUtils.checkAndFixNullString(name);
		this.msg = HandlerUtils.checkAndFixNullString(msg);
		this.cause = HandlerUtils.checkAndFixNullString(cause);
	}

	public static void addExceptionEvent(Object inst, String msg, String stackTrace, Throwable cause, SecurityEvent se, long supressedEvents) {
		if (!AgentPolicy.getPolicy().isEventProvideStack()) {
			stackTrace = "N/A";
		}
		// get mttagenttenant and erase stack trace if policy
		if (AgentPolicy.getPolicy().isEventBlockEraseStack()) {
			MTAgentTenantAPI mtAgentTenantAPI = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
			// When erasing is on, inst must be an Exception or this cast throws
			// ClassCastException.
			mtAgentTenantAPI.eraseStackTrace((Exception) inst); // call out to get it erased!
		}
		EventUtils eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
		// update blocked reason here for exception events
		se.setBlocked_reason("Runtime Exception " + inst.getClass().getName() + ": " + msg);
		// The helper updates the array in place, so both statics are written back from it
		// afterwards.
		long[] counts = {maxExceptionEventsPerTransaction, exceededMaxExceptionEventsPerTransaction};
		boolean allowed = GenericEvent.checkAndTrackPerTransaction(se.transaction_exception_event_list, MAX_EXCEPTION_EVENTS_PER_TRANSACTION, counts);
		maxExceptionEventsPerTransaction = counts[0];
		exceededMaxExceptionEventsPerTransaction = counts[1];
		if (!allowed) {
			return;
		}
		// The event name is the runtime class name of inst; a null cause passes null for the cause
		// text.
		se.transaction_exception_event_list.add(new ExceptionEvent(inst.getClass().getName(), msg, stackTrace,
				(cause != null ? cause.getMessage() : null), supressedEvents, eventUtils.extractBtIdFromAPM(), eventUtils.extractRequestGuidFromAPM()));
		// call API callback if one exists
		SecurityEventInlineCallbackManager.getManager().callExceptionEventCallback(inst, msg, stackTrace, cause, se);
	}

}
