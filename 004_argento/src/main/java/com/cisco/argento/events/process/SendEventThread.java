/*
 * Runs one send of a security event batch on a pool thread. It counts the run, marks the thread
 * name as active and asks the event processor to send seb. If that returns false and the policy
 * property allows retransmission, it hands seb to next_seb. The name is then switched to a waiting
 * form, and any exception is logged rather than thrown.
 */
package com.cisco.argento.events.process;

import com.cisco.argento.core.SecurityEventBatch;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

class SendEventThread implements Runnable {

	/**
	 * Shared by all instances and incremented once per run, before the send is attempted.
	 */
	private static volatile long batchEventCount;
	private static final String HANDLE_SECURITY_EVENT_THREAD_PREFIX = "Cisco-Argento-Process-Security-Event-Thread-Pool-";
	private final SecurityEventBatch seb;
	private final SecurityEventBatch next_seb;
	private final EventProcessor eventProcessor;
	private final MTAgentTenantAPI mtAgentTenantAPI;
	private final boolean hasNonTransaction;

	public SendEventThread(EventProcessor eventProcessor,SecurityEventBatch next_seb, SecurityEventBatch seb, MTAgentTenantAPI mtAgentTenantAPI, boolean hasNonTransaction) {
		this.eventProcessor = eventProcessor;
		this.seb = seb;
		this.next_seb = next_seb;
		this.mtAgentTenantAPI = mtAgentTenantAPI;
		this.hasNonTransaction = hasNonTransaction;
	}

	@Override
	public void run() {

		try {
			++batchEventCount;

			// The thread id in the name tells pool threads apart; after an exception the name
			// keeps its Active form, because the Waiting rename is skipped.
			Thread.currentThread().setName(HANDLE_SECURITY_EVENT_THREAD_PREFIX + "Active-"  + Thread.currentThread().getId());

			boolean status = eventProcessor.sendSecurityEventThread(seb, hasNonTransaction);

			// A failed batch is passed on only when the policy property is on; otherwise it goes
			// no further.
			if(!status && AgentPolicy.isAllowArgentoRetransmitEventsProperty())
				next_seb.addRetransmitSecurityEvents(seb);

			Thread.currentThread().setName(HANDLE_SECURITY_EVENT_THREAD_PREFIX + "Waiting-"  + Thread.currentThread().getId());
		}catch(Exception e) {
			mtAgentTenantAPI.logError("Error occurred in SendEventThread:run method, Error: " + mtAgentTenantAPI.getStackTrace(e));
		}
	}
}
