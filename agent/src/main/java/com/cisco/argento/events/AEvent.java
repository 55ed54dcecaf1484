/*
 * Common fields of every event kind: stack trace, creation time, thread, suppressed count and APM
 * identifiers. The argument constructor stamps the current time and thread; the empty one leaves
 * every field at its default.
 */
package com.cisco.argento.events;

import com.cisco.argento.utils.HandlerUtils;

public abstract class AEvent {

	public String stack_trace;
	public long stamp_epoch_msec;
	public String thread_name;
	
	public long suppressed_events; // count of suppressed events

	// apm specific info
	public long bt_id; // from apm
	public String request_guid; // from apm

	public AEvent() {
	}

	public AEvent(String stackTrace, long supressedEvents, long btId, String requestGuid) {
		this.stack_trace = HandlerUtils.checkAndFixNullString(stackTrace);
		this.stamp_epoch_msec = System.currentTimeMillis();
		this.thread_name = Thread.currentThread().toString();
		this.suppressed_events = supressedEvents;
		this.bt_id = btId;
		this.request_guid = requestGuid;
	}

}
