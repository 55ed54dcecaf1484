package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTSnapshot;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTSnapshotConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTURLConfig;
import com.fenvetra.ee.controller.api.dto.transientoperations.TransientBTURLDataItem;

/**
 * Access point used by discovery sessions to read their current configs and report BTs, snapshots
 * and URL data found during the session.
 */
public interface ITransientBTDiscoveryOperationsHandler
{
    /**
     * Retrieves the current TransientBTDiscoveryConfig
     */
    TransientBTDiscoveryConfig getTransientBTDiscoveryConfig();

    /**
     * Reports a Transient BT found by the Transient BT Discovery Session.
     *
     * @param btName
     * @param entryPointType
     * @param count
     */
    void reportTransientBT(String btName, String entryPointType, long count);

    /**
     * Returns the snapshot settings that apply to the current discovery session.
     */
    TransientBTSnapshotConfig getTransientBTSnapshotConfig();

    /**
     * Reports a Transient BT Snapshot taken during the Transient BT Discovery Session.
     *
     * @param transientBTSnapshot
     */
    void reportTransientBTSnapshot(TransientBTSnapshot transientBTSnapshot);
    
    /**
     * Returns the URL-collection settings that apply to the current discovery session.
     */
    TransientBTURLConfig getTransientBTURLConfig();

    void reportTransientBTURLData(TransientBTURLDataItem urlDataItem);

}
