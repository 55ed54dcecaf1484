package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

/**
 * A rule that decides for each request of a business transaction whether to start a snapshot.
 */
public interface ISnapshotPolicy {

    /**
     * @return - get the snapshot policy implementation name
     */
    public SnapshotPolicy getName();

    /**
     * @param globalSnapshotConfig the per business transaction snapshot configurations
     */
    public void configure(BTConfigurations globalSnapshotConfig);




    /**
     * Returns SnapshotTrigger.EMPTY_TRIGGER when no snapshot should be taken.
     */
    SnapshotTrigger startSnapshot(ICurrentTransactionContext currentTransactionContext,
                        long registeredTransactionId);
}
