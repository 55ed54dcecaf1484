/*
 * Sends one security event batch on a pool thread and renames the thread to show whether it is
 * active or waiting. When the send fails and policy allows retransmission, the batch's events are
 * handed to the following batch so they go out again. Exceptions are logged through the tenant API
 * rather than rethrown.
 */
package com.cisco.argento.events.process;

import com.cisco.argento.core.SecurityEventBatch;
import com.cisco.argento.management.AgentPolicy;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;

class SendEventThread implements Runnable {
    private static final String HANDLE_SECURITY_EVENT_THREAD_PREFIX = "Cisco-Argento-Process-Security-Event-Thread-Pool-";

    private static volatile long batchEventCount = 0;
    private final SecurityEventBatch seb;
    /**
     * Batch that receives this batch's events for retransmission if the send fails.
     */
    private final SecurityEventBatch next_seb;
    private final EventProcessor eventProcessor;
    private final MTAgentTenantAPI mtAgentTenantAPI;
    private final boolean hasNonTransaction;

    public SendEventThread(EventProcessor eventProcessor, SecurityEventBatch next_seb, SecurityEventBatch seb,
                           MTAgentTenantAPI mtAgentTenantAPI, boolean hasNonTransaction) {
        this.eventProcessor = eventProcessor;
        this.seb = seb;
        this.next_seb = next_seb;
        this.mtAgentTenantAPI = mtAgentTenantAPI;
        this.hasNonTransaction = hasNonTransaction;
    }

    public void run() {
        try {
            batchEventCount++;
            // The thread id keeps names distinct across pool threads, and the Active or Waiting
            // suffix shows whether a send is in progress.
            Thread.currentThread().setName(
                    HANDLE_SECURITY_EVENT_THREAD_PREFIX + "Active-" + Thread.currentThread().getId());
            boolean status = this.eventProcessor.sendBatchedSecurityEventsThread(seb, hasNonTransaction);
            // Retransmission needs all three conditions: a false status, the retransmit property
            // on, and a max queue size above zero, so a size of 0 turns it off.
            if (!status
                    && AgentPolicy.isAllowArgentoRetransmitEventsProperty()
                    && AgentPolicy.getPolicy().getEventThreadRetransmissionMaxQueueSize() > 0) {
                next_seb.addRetransmitSecurityEvents(seb);
            }
            Thread.currentThread().setName(
                    HANDLE_SECURITY_EVENT_THREAD_PREFIX + "Waiting-" + Thread.currentThread().getId());
        } catch (Exception e) {
            this.mtAgentTenantAPI.logError(
                    "Error occurred in SendEventThread:run method, Error: "
                            + this.mtAgentTenantAPI.getStackTrace(e));
        }
    }
}
