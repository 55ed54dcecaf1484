package com.cisco.argento.events;

import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.utils.EventUtils;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Generic events for conditions that repeat on every request once they exist (unsafe SQL, plain
 * HTTP, unauthenticated users, unsafe cookies, unsafe deserialization, invoked methods). Each
 * distinct occurrence (kind and key) is sent at most once per the policy's security event frequency;
 * repeats within that period are counted as suppressed, and the next one sent carries that count.
 */
public class InfrequentEvents {

	public static final String UNSAFE_SQL_EVENT = "Unsafe SQL";
	public static final String UNENCRYPTED_HTTP_EVENT = "Unencrypted HTTP";
	public static final String UNAUTHENTICATED_USER_EVENT = "Unauthenticated User";
	public static final String UNSAFE_COOKIE_EVENT = "Unsafe Cookie";
	public static final String UNSAFE_SERIALIZATION_EVENT = "Unsafe Deserialization";
	public static final String INVOKED_METHOD_EVENT = "Invoked Method";

	/**
	 * A literal value compared or listed in the statement (a quote or a number after =, <, >, LIKE
	 * or IN): the statement was built by concatenating values rather than binding parameters.
	 */
	private static final Pattern SQL_LITERAL = Pattern.compile(
			"(=|<>|!=|<|>|\\bLIKE\\b|\\bIN\\s*\\()\\s*('|\\d)", Pattern.CASE_INSENSITIVE);

	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final EventUtils eventUtils;
	/**
	 * There is one entry per distinct event name and key, and entries are never removed here.
	 */
	private final Map<String, TrackEvents> trackedEvents = new ConcurrentHashMap<>();

	public InfrequentEvents(MTAgentTenantAPI mtAgentTenantAPI, EventUtils eventUtils) {
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.eventUtils = eventUtils;
	}

	public static boolean isUnsafeSQL(String sql) {
		return sql != null && SQL_LITERAL.matcher(sql).find();
	}

	/**
	 * An SQL statement executed with literal values in it; caller is class:method of the code that
	 * ran it.
	 */
	public boolean addUnsafeSQLEvent(String sql, String caller) {
		if (!isUnsafeSQL(sql)) {
			return false;
		}
		return addInfrequentEvent(false, GenericEvent.UNSAFE_SQL_GENERIC_EVENT, UNSAFE_SQL_EVENT, caller,
				"SQL statement with literal values executed by " + caller + ": " + sql, new String[]{caller});
	}

	public boolean addUnsafeSerializableEvent(String serializedClass) {
		return addInfrequentEvent(false, GenericEvent.UNSAFE_SERIALIZATION_GENERIC_EVENT, UNSAFE_SERIALIZATION_EVENT, serializedClass,
				"Deserialization of class " + serializedClass, new String[]{serializedClass});
	}

	public boolean addUnencryptedHttpEvent(String url) {
		String key = stripQuery(url);
		return addInfrequentEvent(false, GenericEvent.UNENCRYPTED_GENERIC_EVENT, UNENCRYPTED_HTTP_EVENT, key,
				"Request received over unencrypted HTTP: " + key, new String[]{key});
	}

	public boolean addUnauthenticatedUserEvent(String request) {
		String key = stripQuery(request);
		return addInfrequentEvent(false, GenericEvent.UNAUTHENTICATED_GENERIC_EVENT, UNAUTHENTICATED_USER_EVENT, key,
				"Request without an authenticated user: " + key, new String[]{key});
	}

	public boolean addUnsafeCookieGenericEvent(String cookie, String request) {
		// For example, "sid=abc; Secure" gives "sid". A cookie with no '=' or starting with '=' is
		// used whole, and null becomes "null".
		String cookieName = cookie != null && cookie.indexOf('=') > 0 ? cookie.substring(0, cookie.indexOf('=')) : String.valueOf(cookie);
		String key = cookieName + "@" + stripQuery(request);
		return addInfrequentEvent(false, GenericEvent.COOKIE_GENERIC_EVENT, UNSAFE_COOKIE_EVENT, key,
				"Cookie set without Secure/HttpOnly/SameSite protection on " + stripQuery(request) + ": " + cookie, new String[]{cookieName});
	}

	public boolean addInvokedMethodEvent(boolean isBlock, String className, String method, Object[] args) {
		String key = className + "." + method;
		String argString = args == null ? "" : Arrays.deepToString(args);
		return addInfrequentEvent(isBlock, GenericEvent.EXPLOITED_METHOD_GENERIC_EVENT, INVOKED_METHOD_EVENT, key,
				"Method " + key + " invoked" + (isBlock ? " and blocked" : "") + " with arguments " + eventUtils.checkAndAdjustContentSize(argString),
				new String[]{key});
	}

	/**
	 * Blocking occurrences are always sent. Returns true when a generic event was added.
	 */
	private boolean addInfrequentEvent(boolean isBlocking, int genericEventType, String eventName, String key, String msg, String[] args) {
		long quietPeriod = AgentPolicy.getPolicy().getSecurityEventFrequencyMs();
		// The map key combines kind and key, so the same key under two event kinds is tracked
		// separately.
		TrackEvents trackEvents = trackedEvents.computeIfAbsent(eventName + ":" + key, TrackEvents::new);
		boolean doEvent;
		long suppressedEvents;
		// The decision, the update and the delta read happen under one lock on the entry, so no
		// other thread's update for the same key falls between them.
		synchronized (trackEvents) {
			// Blocking occurrences skip the quiet period but are still recorded in the tracking
			// entry.
			doEvent = isBlocking || trackEvents.shouldEvent(quietPeriod);
			trackEvents.update(doEvent, msg, quietPeriod);
			suppressedEvents = trackEvents.getSuppressedEventsDelta();
		}
		if (!doEvent) {
			return false;
		}
		if (mtAgentTenantAPI.isDebug()) {
			mtAgentTenantAPI.logDebug("Infrequent event " + eventName + ": " + msg);
		}
		// Tracking has already recorded this as sent, but addGenericEvent can still return false
		// when there is no security event, the event is learned-excluded, or the list is at its
		// cap.
		return GenericEvent.addGenericEvent(isBlocking, genericEventType, eventName, msg, args, quietPeriod, GenericEvent.ENTRY_HANDLER_TRUNCATE,
				suppressedEvents);
	}

	private static String stripQuery(String url) {
		// For example, "/a?b=1" gives "/a". A '?' at index 0 leaves the string unchanged.
		if (url == null) return "null";
		int index = url.indexOf('?');
		return index > 0 ? url.substring(0, index) : url;
	}

	public Map<String, TrackEvents> getTrackedEvents() {
		return trackedEvents;
	}

	public String getStats() {
		StringBuilder sbuf = new StringBuilder();
		for (TrackEvents trackEvents : trackedEvents.values()) {
			sbuf.append("<br>").append(trackEvents.getName()).append(": sent ").append(trackEvents.getEvents())
					.append(", suppressed ").append(trackEvents.getSuppressedEvents());
		}
		return sbuf.toString();
	}
}
