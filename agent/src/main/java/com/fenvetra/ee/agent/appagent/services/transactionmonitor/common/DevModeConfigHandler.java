/*
 * Keeps, for each business transaction id, the set of originating node ids that are in dev mode,
 * and answers whether a given BT and node pair is among them. updateDevModeConfiguration rebuilds
 * the map from the BT configuration map each time, and isOriginatingBTConfiguredForDevMode reads
 * it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.rest.controller.request.BTConfiguration;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Provided a APPD-HEADER BT config map
 * <BT_ID, set<nodeIDs>>
 * provides an API to check if a originating BT associated with given NodeId & BTId would be enabled for dev mode data
 */
public class DevModeConfigHandler
{
    private final ADConcurrentHashMap<Long, Set<Long>> devModeConfigMap;
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.DevModeConfigHandler");

    public DevModeConfigHandler()
    {
        devModeConfigMap = new ADConcurrentHashMap<>();
    }

    public void updateDevModeConfiguration(Map<Long, BTConfiguration> btConfigurationMap)
    {
        // The map is emptied before it is refilled. A null input therefore drops every entry, and
        // a lookup from another thread during the refill can briefly see fewer entries.
        devModeConfigMap.clear();

        if (btConfigurationMap == null)
        {
            return;
        }

        for (Long key : btConfigurationMap.keySet())
        {
            final long[] originatingNodesInDevModeForBT = btConfigurationMap.get(key).getOriginatingNodesIdsInDevMode();
            // A BT with no dev mode nodes gets no entry, which lookups treat the same as not
            // configured.
            if (originatingNodesInDevModeForBT == null || originatingNodesInDevModeForBT.length <= 0 )
            {
                continue;
            }

            final Set<Long> originatingNodeIdSet = new HashSet<>();
            for (long nodeId : originatingNodesInDevModeForBT)
            {
                originatingNodeIdSet.add(nodeId);
            }

            devModeConfigMap.put(key, originatingNodeIdSet);
            if (logger.isDebugEnabled()){
                logger.debug(String.format("Received Dev Mode Config with BtID: <%d>", key)
                        + " and NodeIds: " + originatingNodeIdSet);
            }
        }
    }

    /**
     * Returns true only when devMode is true and the node id is in the BT's set. For a map {7: [3,
     * 5]}, (7, 5, true) gives true, while (7, 4, true), (8, 5, true) and (7, 5, false) give false.
     */
    public boolean isOriginatingBTConfiguredForDevMode(long businessTransactionID, long nodeId, boolean devMode)
    {
        boolean isDevModeEnabledForBt = false;
        if (devMode) {
            final Set<Long> originatingNodesInDevModeForBT = devModeConfigMap.get(businessTransactionID);
            if (originatingNodesInDevModeForBT != null) {
                isDevModeEnabledForBt = originatingNodesInDevModeForBT.contains(nodeId);
            }
        }
        return isDevModeEnabledForBt;
    }
}
