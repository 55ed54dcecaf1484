/*
 * Triggers a snapshot whenever the transaction context marks the request as a slow in-flight one,
 * using the context's own message as the trigger text. Configuration is ignored, and no state or
 * limit is kept, so every such request yields a trigger.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

public class SlowInflightTriggerPolicy implements ISnapshotPolicy {

    public SnapshotPolicy getName() {
        return SnapshotPolicy.INFLIGHT_SLOW_SESSION;
    }

    public void configure(BTConfigurations globalSnapshotConfig) {
    }

    public SnapshotTrigger startSnapshot(ICurrentTransactionContext currentTransactionContext, long registeredTransactionId) {
        if (currentTransactionContext.isSlowInflightRequest()) {
            return new SnapshotTrigger(true, currentTransactionContext.getSlowInflightRequestMessage());
        }
        return SnapshotTrigger.EMPTY_TRIGGER;
    }
}
