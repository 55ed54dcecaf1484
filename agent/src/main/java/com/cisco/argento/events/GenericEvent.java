package com.cisco.argento.events;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.core.SecurityEvent;
import com.cisco.argento.events.learning.LearnedEventExcludeUtils;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.sdk.SecurityEventInlineCallbackManager;
import com.cisco.argento.utils.EventUtils;
import com.cisco.argento.utils.HandlerUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.List;

import lombok.ToString;

// NOTE: generic event is used as a generic event catch all for all non well defined events
// however, a few of the generic events that we do know about will have their own "type"
@JsonInclude(Include.NON_NULL)
@ToString
public class GenericEvent extends AEvent {

	public String name;
	public String msg;
	public String trace_id;
	public String span_id;
	public boolean is_blocking;
	public String blocked_reason;

	// events of one kind a single security event may hold; later ones are counted and dropped
	public static final int MAX_GENERIC_EVENTS_PER_TRANSACTION = 500;
	private static volatile long maxGenericEventsPerTransaction;
	private static volatile long exceededMaxGenericEventsPerTransaction;

	public static final int NO_STACK_TRUNCATE = 0;
	public static final int ENTRY_HANDLER_TRUNCATE = 1;
	public static final int EXIT_HANDLER_TRUNCATE = 2;

	public static final int UNDEFINED_GENERIC_EVENT = 0;
	public static final int COOKIE_GENERIC_EVENT = 1;
	public static final int UNSAFE_SQL_GENERIC_EVENT = 2;
	public static final int UNENCRYPTED_GENERIC_EVENT = 3;
	public static final int UNAUTHENTICATED_GENERIC_EVENT = 4;
	public static final int UNSAFE_SERIALIZATION_GENERIC_EVENT = 5;
	public static final int EXPLOITED_METHOD_GENERIC_EVENT = 6;

	// text for generic events when no args are found
	private final static String[] STALE_ARGS = { "NoArgs" };
	private static LearnedEventExcludeUtils learnedEventExcludeUtils;

	private static EventUtils eventUtils;

	private static String defaultGenericEventStackSkipTo = GenericEvent.class.getName();

	public GenericEvent() {
	}

	public GenericEvent(String name, String msg, String stackTrace, long supressedEvents, long btId, String requestGuid) {
		super(stackTrace, supressedEvents, btId, requestGuid);
		this.name = HandlerUtils.checkAndFixNullString(name);
		this.msg = HandlerUtils.checkAndFixNullString(msg);
	}

	public GenericEvent(String name, String msg, String stackTrace, long supressedEvents, long btId, String requestGuid,
			String traceId, String spanId, boolean isBlocking, String blockedReason) {
		this(name, msg, stackTrace, supressedEvents, btId, requestGuid);
		this.trace_id = traceId;
		this.span_id = spanId;
		this.is_blocking = isBlocking;
		this.blocked_reason = blockedReason;
	}

	public static long getMaxGenericEventsPerTransaction() {
		return maxGenericEventsPerTransaction;
	}

	public static long getExceededMaxGenericEventsPerTransaction() {
		return exceededMaxGenericEventsPerTransaction;
	}

	/**
	 * False (and counted as exceeded) when the list already holds the maximum; otherwise keeps the
	 * high watermark of list sizes including the event about to be added.
	 */
	static boolean checkAndTrackPerTransaction(List<?> list, int max, long[] watermarkAndExceeded) {
		if (list.size() >= max) {
			watermarkAndExceeded[1]++;
			return false;
		}
		if (list.size() + 1 > watermarkAndExceeded[0]) {
			watermarkAndExceeded[0] = list.size() + 1;
		}
		return true;
	}

	// is not blocking, as well as defaults to undefined event
	public static boolean addGenericEvent(String eventName, String msg, String[] args, long quietPeriod,
			int stackTruncate) {
		return addGenericEvent(false, UNDEFINED_GENERIC_EVENT, eventName, msg, args, quietPeriod, stackTruncate);
	}

	// is not blocking
	public static boolean addGenericEvent(int genericEventType, String eventName, String msg, String[] args,
			long quietPeriod, int stackTruncate) {
		return addGenericEvent(false, genericEventType, eventName, msg, args, quietPeriod, stackTruncate);
	}

	/**
	 * Returns false when no security event is available or when learned-event tracking excludes
	 * this event, and true once it is recorded.
	 */
	public static boolean addGenericEvent(boolean isBlocking, int genericEventType, String eventName, String msg,
			String[] args, long quietPeriod, int stackTruncate) {
		return addGenericEvent(isBlocking, genericEventType, eventName, msg, args, quietPeriod, stackTruncate, 0);
	}

	/**
	 * As above; callerSuppressedEvents, the repeats the caller suppressed itself before this call,
	 * is added to the event's suppressed count.
	 */
	public static boolean addGenericEvent(boolean isBlocking, int genericEventType, String eventName, String msg,
			String[] args, long quietPeriod, int stackTruncate, long callerSuppressedEvents) {

		// Fetched again on every call and stored in a static field, so the last value fetched is
		// the one the static field holds.
		eventUtils = ArgentoPicoContainer.getInstance(EventUtils.class);
		SecurityEvent se = eventUtils.getCurrentOrCreateNonTransactionSecurityEvent();
		// no security event was created, exiting
		if (se == null) {
			return false;
		}

		// if there are no args from instrumentation
		if (args == null) {
			args = GenericEvent.STALE_ARGS;
		}

		if (learnedEventExcludeUtils == null) {
			learnedEventExcludeUtils = ArgentoPicoContainer.getInstance(LearnedEventExcludeUtils.class);
		}

		long suppressedEvents = 0l;
		
		// The stack is captured here, before any other work, so that its frames start at this
		// method for both the learned-event check and the reported trace.
		StackTraceElement currentStack[] = new Throwable().getStackTrace();
		if (AgentPolicy.getPolicy().isEventTrackLearnedEvents()) {
			// check based on non modified msg
			suppressedEvents = learnedEventExcludeUtils.isLearnedEventExcludedOrSuppressed(isBlocking,
					2, args, defaultGenericEventStackSkipTo, currentStack, msg, quietPeriod);
			// A result of -1 means exclude; any other value is the count of events suppressed so
			// far and is stored on the event.
			if (suppressedEvents == -1) {
				return false;
			}
		}
		
		// check for genericEventType and masking
		if (genericEventType == COOKIE_GENERIC_EVENT) {
			msg = eventUtils.maskMessageForEventUsingDefaultMasking(msg);
		} else if (genericEventType == UNSAFE_SQL_GENERIC_EVENT) {
			msg = eventUtils.maskMessageForEvent(msg);
		}

		// general message creation
		String stackTrace = "N/A";
		if (AgentPolicy.getPolicy().isEventProvideStack()) {
			MTAgentTenantAPI mtAgentTenantAPI = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
			// Only NO_STACK_TRUNCATE gives the full trace; any other value truncates, and only
			// EXIT_HANDLER_TRUNCATE selects the exit-handler form.
			if (stackTruncate == NO_STACK_TRUNCATE)
				stackTrace = mtAgentTenantAPI.getStackTrace(currentStack);
			else
				stackTrace = mtAgentTenantAPI.stackTraceToStringMethodHandler(currentStack,
						stackTruncate == EXIT_HANDLER_TRUNCATE);
		}

		long[] counts = {maxGenericEventsPerTransaction, exceededMaxGenericEventsPerTransaction};
		boolean allowed = checkAndTrackPerTransaction(se.transaction_generic_event_list, MAX_GENERIC_EVENTS_PER_TRANSACTION, counts);
		maxGenericEventsPerTransaction = counts[0];
		exceededMaxGenericEventsPerTransaction = counts[1];
		if (!allowed) {
			return false;
		}
		// general message send
		se.transaction_generic_event_list.add(new GenericEvent(eventName, msg, stackTrace, suppressedEvents + callerSuppressedEvents,
				eventUtils.extractBtIdFromAPM(), eventUtils.extractRequestGuidFromAPM()));
		// call API callback if one exists
		SecurityEventInlineCallbackManager.getManager().callGenericEventCallback(eventName, msg, stackTrace, se);
		return true;
	}

	/**
	 * Null restores the default of this class name, so the skip-to key is never null.
	 */
	public static void setStackKeySkipTo(String newUTSkipTo) {
		if (newUTSkipTo == null) {
			newUTSkipTo = GenericEvent.class.getName();
		}
		// assume class name is valid
		defaultGenericEventStackSkipTo = newUTSkipTo;
	}

}
