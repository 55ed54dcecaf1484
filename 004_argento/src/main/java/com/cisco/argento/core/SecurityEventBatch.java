package com.cisco.argento.core;

import com.cisco.argento.events.process.EventProcessor;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.argento.utils.EventUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/*
 * This is the complete set of Security Event(s) for a report
 * 
 * This class is JSON serialized
 * 
 * Transaction Security Event array or events
 * 
 * (Generic) ==> These events describe general runtime occurrence
 * (Permission) ==> These events describe Security Manager denial / permission used
 * (Exception) ==> These events describe very important security exception occurrences
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SecurityEventBatch {

	@Getter
    public List<SecurityEvent> security_event_batch_list;

	@Getter
    @JsonIgnore
    private List<SecurityEvent> retransmit_security_event_batch_list;
	
	/**
	 * Flush threshold. With 100, the 100th add returns true.
	 */
	private long maxSizeFlush;
	
	private EventProcessor eventProcessor;
	
	/**
	 * Creates no retransmit list, processor or threshold. A batch built this way must not be used
	 * with addRetransmitSecurityEvents or addTransactionEvent.
	 */
	public SecurityEventBatch() {
		this.security_event_batch_list = new ArrayList<SecurityEvent>();
	}
	
	public SecurityEventBatch(EventProcessor eventProcessor, long maxSizeFlush) {
		this.eventProcessor = eventProcessor;
		this.security_event_batch_list = new ArrayList<SecurityEvent>();
		this.retransmit_security_event_batch_list = new ArrayList<SecurityEvent>();
		this.maxSizeFlush = maxSizeFlush;
	}
	

	/**
	 * Caps the retransmit queue at the policy maximum. Example: max 50, 45 queued, 10 offered: 5
	 * are kept, the first 5 in order, and 5 are counted as dropped.
	 */
	public void addRetransmitSecurityEvents(SecurityEventBatch seb) {
		
		// Make sure there is room for all the retransmit
		int need = this.retransmit_security_event_batch_list.size() + seb.security_event_batch_list.size();
		if (need > AgentPolicy.getPolicy().getEventThreadRetransmissionMaxQueueSize()) {
			// If the queue is already over the limit, allowedCount is negative. The loop then adds
			// nothing, and the dropped count grows by more than the batch size.
			int allowedCount = AgentPolicy.getPolicy().getEventThreadRetransmissionMaxQueueSize() - this.retransmit_security_event_batch_list.size();
			eventProcessor.getAgentReportAndEventTestMetrics().eventsDropped+=(seb.security_event_batch_list.size() - allowedCount);
			for (int i=0;i<allowedCount;i++) {
				this.retransmit_security_event_batch_list.add(seb.security_event_batch_list.get(i));
			}
		} else {
			this.retransmit_security_event_batch_list.addAll(seb.security_event_batch_list);
		}
	}
	

	/*
	 * Add an event to the batch
	 * 
	 * Return TRUE if we have reached the max events and need to flush, false otherwise
	 * 
	 */
	public boolean addTransactionEvent(SecurityEvent se) {
	
		this.security_event_batch_list.add(se);
		// Uses >= so a batch already at or past the threshold keeps asking for a flush.
		return(this.security_event_batch_list.size() >= this.maxSizeFlush);
	}
	
	//
	// This special event is created to allow pure Non-Transaction information events to be generated
	//
	@Getter
	@JsonIgnore
	private SecurityEvent nonTransactionSecurityEvent=null;

	/**
	 * Created lazily once per batch and reused. It runs startSecurityEvent(true), so its start
	 * time is 0, and it gets its own event id.
	 */
	@JsonIgnore
	public SecurityEvent getNonTransactionEvent() {
		if (this.nonTransactionSecurityEvent == null) {
			this.nonTransactionSecurityEvent = new SecurityEvent();
			this.nonTransactionSecurityEvent.startSecurityEvent(true);
			// Add a event id for this batch
			this.nonTransactionSecurityEvent.event_id=ArgentoPicoContainer.getInstance(EventUtils.class).getEventId();
		}
		return (this.nonTransactionSecurityEvent);
	}

	// Debug what is going on when things are going wrong in production
	@JsonIgnore
	public void checkNullJson() throws Exception {
		// Checks only the main list. The retransmit list and the non-transaction event are not
		// checked.
		for(SecurityEvent securityEvent: this.security_event_batch_list) {
			securityEvent.checkNullJson();
		}
	}

    
}
