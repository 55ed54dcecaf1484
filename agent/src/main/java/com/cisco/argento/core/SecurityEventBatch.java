/*
 * Gathers security events into a batch whose JSON form holds only security_event_batch_list, with
 * null fields left out. Each transaction's security event goes in through addTransactionEvent,
 * whose result tells the caller to flush. Events from another batch move through
 * addRetransmitSecurityEvents into a retransmit list bounded by policy, and any overflow is added
 * to the event processor's dropped-event metric. Retransmission needs the two-argument
 * constructor, because the no-argument one leaves that list and the event processor null.
 */
package com.cisco.argento.core;

import com.cisco.argento.events.ExceptionEvent;
import com.cisco.argento.events.GenericEvent;
import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.utils.EventUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.Getter;

@JsonInclude(Include.NON_NULL)
public class SecurityEventBatch {

	@Getter
	public List<SecurityEvent> security_event_batch_list;

	@Getter
	@JsonIgnore
	private List<SecurityEvent> retransmit_security_event_batch_list;

	@Getter
	@JsonIgnore
	private long maxSizeFlush;

	private EventProcessor eventProcessor; // for calculating counts when retransmitting

	@Getter
	@JsonIgnore
	private SecurityEvent nonTransactionSecurityEvent = null;

	/**
	 * Epoch-ms deadline of the current drop window while the retransmit list is full; 0 means no
	 * window is open.
	 */
	private long maxedOutTime = 0;

	public SecurityEventBatch() {
		this.security_event_batch_list = new ArrayList<SecurityEvent>();
	}

	public SecurityEventBatch(EventProcessor eventProcessor, long maxSizeFlush) {
		this.eventProcessor = eventProcessor;
		this.security_event_batch_list = new ArrayList<SecurityEvent>();
		this.retransmit_security_event_batch_list = new ArrayList<SecurityEvent>();
		this.maxSizeFlush = maxSizeFlush;
	}

	public void addRetransmitSecurityEvents(SecurityEventBatch seb) {
		int allEvents = retransmit_security_event_batch_list.size() + seb.security_event_batch_list.size();
		// The drop window is used only when the policy gives a positive abort time.
		boolean checkMaxedOut = AgentPolicy.getPolicy().getEventBatchAbortRetransmitMs() > 0;
		if (checkMaxedOut) {
			boolean isMaxedOut = retransmit_security_event_batch_list.size() == AgentPolicy.getPolicy()
					.getEventThreadRetransmissionMaxQueueSize();
			if (isMaxedOut) {
				// The deadline is set once per full stretch and is cleared as soon as a call finds
				// the list below the maximum.
				if (maxedOutTime == 0) {
					maxedOutTime = System.currentTimeMillis() + AgentPolicy.getPolicy().getEventBatchAbortRetransmitMs();
				}
				// Inside the window the other batch's list is cleared wholesale. Once the deadline
				// passes while the list is still full, control falls to the check below, where
				// allowedCount is 0, so nothing new is kept.
				if (maxedOutTime > System.currentTimeMillis()) {
					this.eventProcessor.getAgentReportAndEventTestMetrics().eventsDropped += allEvents;
					seb.security_event_batch_list.clear();
					return;
				}
			} else {
				// not maxed out, reset time
				maxedOutTime = 0;
			}
		}
		// Example: with a maximum of 100, 90 already queued and 25 incoming, the total is 115, so
		// allowedCount is 10; the first 10 are kept and 15 are counted as dropped.
		if (allEvents > AgentPolicy.getPolicy().getEventThreadRetransmissionMaxQueueSize()) {
			// add as many allowed as possible
			int allowedCount = AgentPolicy.getPolicy().getEventThreadRetransmissionMaxQueueSize()
					- this.retransmit_security_event_batch_list.size();
			this.eventProcessor.getAgentReportAndEventTestMetrics().eventsDropped += seb.security_event_batch_list
					.size() - allowedCount;
			for (int i = 0; i < allowedCount; i++) {
				this.retransmit_security_event_batch_list.add(seb.security_event_batch_list.get(i));
			}
		} else {
			// return all to retransmit list
			this.retransmit_security_event_batch_list.addAll(seb.security_event_batch_list);
		}
	}

	// returns true once the batch has reached the flush size
	public boolean addTransactionEvent(SecurityEvent se) {
		security_event_batch_list.add(se);
		// With maxSizeFlush 3 the third add returns true; a batch from the no-argument constructor
		// has maxSizeFlush 0, so every add returns true.
		return security_event_batch_list.size() >= maxSizeFlush;
	}

	@JsonIgnore
	public SecurityEvent getNonTransactionEvent() {
		if (nonTransactionSecurityEvent == null) {
			nonTransactionSecurityEvent = new SecurityEvent();
			nonTransactionSecurityEvent.startSecurityEvent(true);
			// gives it a unique id
			nonTransactionSecurityEvent.event_id = ArgentoPicoContainer.getInstance(EventUtils.class).getEventId();
		}
		return nonTransactionSecurityEvent;
	}

	/**
	 * Number of generic, exception and permission events in all security events of the batch.
	 */
	public int totalEventCount() {
		int total = 0;
		for (SecurityEvent se : security_event_batch_list) {
			if (se == null) continue;
			total += sizeOf(se.transaction_generic_event_list) + sizeOf(se.transaction_exception_event_list)
					+ sizeOf(se.transaction_permission_event_list);
		}
		return total;
	}

	private static int sizeOf(List<?> list) {
		return list != null ? list.size() : 0;
	}

	/**
	 * One line per event name (generic events) or kind (exception, permission) with its count in
	 * this batch.
	 */
	public String logMaxEvents() {
		// TreeMap sorts the lines by key, so exception lines come first and Permission comes last.
		// Permission is merged even with 0, so its line appears whenever one non-null security
		// event exists, and an empty batch yields an empty string.
		Map<String, Integer> counts = new TreeMap<>();
		for (SecurityEvent se : security_event_batch_list) {
			if (se == null) continue;
			if (se.transaction_generic_event_list != null) {
				for (GenericEvent ge : se.transaction_generic_event_list) {
					counts.merge("Generic: " + ge.name, 1, Integer::sum);
				}
			}
			if (se.transaction_exception_event_list != null) {
				for (ExceptionEvent ee : se.transaction_exception_event_list) {
					counts.merge("Exception: " + ee.name, 1, Integer::sum);
				}
			}
			counts.merge("Permission", sizeOf(se.transaction_permission_event_list), Integer::sum);
		}
		StringBuilder sbuf = new StringBuilder();
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			sbuf.append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
		}
		return sbuf.toString();
	}

	@JsonIgnore
	public void checkNullJson() throws Exception {
		for (SecurityEvent securityEvent : security_event_batch_list) {
			securityEvent.checkNullJson();
		}
	}

}
