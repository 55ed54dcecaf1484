/*
 * Holds one PriorityMap of entries ordered by average time and turns it into transfer items.
 * getTopKByTime copies the entries, sorts them by descending average and builds a
 * TopSummaryStatsItem for at most the first 10. constructDTO maps each entry's fields and parses
 * its target component id into a TransactionFlowItemIdentifier.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TopSummaryStatsItem;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionFlowItemIdentifier;
import com.fenvetra.ee.metrics.UnresolvedComponentUtil;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class SummaryStats {


    PriorityMap topKTimeMap = new PriorityMap(Entry.avgTimeComparator);

    static class SSTimeComparator implements Comparator<Entry> {
        @Override
        public int compare(Entry o1, Entry o2) {
            int thisVal = o1.getAverageTime();
            int anotherVal = o2.getAverageTime();
            //Inversion for returning in descending order
            return (thisVal < anotherVal ? 1 : (thisVal == anotherVal ? 0 : -1));
        }
    }

    public Collection<TopSummaryStatsItem> getTopKByTime(long startTime) {
        Entry[] topKByTime = topKTimeMap.getEntries();
        CollectionHelper.sort(topKByTime, new SSTimeComparator());
        // Example: with 25 entries the 10 highest averages are returned; with 4 entries all 4 are
        // returned.
        int size = topKTimeMap.pmSize() < 10 ? topKTimeMap.pmSize() : 10;
        ArrayList<TopSummaryStatsItem> result = new ArrayList<TopSummaryStatsItem>(size);
        for (int i = 0; i < size; i++) {
            Entry entry = topKByTime[i];
            TopSummaryStatsItem topSummaryStatsItem = constructDTO(entry, startTime);
            result.add(topSummaryStatsItem);
        }
        return result;
    }

    private TopSummaryStatsItem constructDTO(Entry entry, long startTime) {
        TopSummaryStatsItem topSummaryStatsItem = new TopSummaryStatsItem();
        topSummaryStatsItem.setDetailString(entry.getDetail());
        topSummaryStatsItem.setType(entry.exitCallName);
        // Rollup type 0 and the caller's start time are stamped onto every item.
        topSummaryStatsItem.setRollupType(0);
        topSummaryStatsItem.setStartTime(startTime);
        topSummaryStatsItem.setMaxTime(entry.getMaxTime());
        topSummaryStatsItem.setMinTime(entry.getMinTime());
        topSummaryStatsItem.setTotalTime(entry.getTimeTaken());
        topSummaryStatsItem.setCount(entry.getCount());

        String toComponentId = entry.getToComponentId();
        String backendId = toComponentId;
        TransactionFlowItemIdentifier txFlowIdentifier;
        // The prefix and one separator character are skipped before the remaining text is parsed
        // as the entity id; text that is not a number throws NumberFormatException.
        if (toComponentId.startsWith("App")) {
            long entityId = Long.parseLong(toComponentId.substring("App".length() + 1));
            txFlowIdentifier = new TransactionFlowItemIdentifier(new EntityDefinition(EntityType.APPLICATION, entityId));
        } else if (toComponentId.startsWith("ExApp")) {
            long entityId = Long.parseLong(toComponentId.substring("ExApp".length() + 1));
            txFlowIdentifier = new TransactionFlowItemIdentifier(new EntityDefinition(EntityType.FEDERATED_APPLICATION, entityId));
        } else {
            txFlowIdentifier = new TransactionFlowItemIdentifier();
            // Ids in braces go through the unresolved-backend parser, and the extracted call id is
            // recorded as an unresolved backend rather than as a component.
            if (toComponentId.startsWith("{")) {//unresolved backends
                backendId = UnresolvedComponentUtil.parseBackendCallID(toComponentId);
                long componentId = Long.parseLong(backendId);
                txFlowIdentifier.setUnresolvedBackendCallId(componentId);
                txFlowIdentifier.setComponentIdentifier(false);
            } else {
                // Any other id must be a plain number, taken as a resolved component id.
                long componentId = Long.parseLong(backendId);
                txFlowIdentifier.setComponentId(componentId);
                txFlowIdentifier.setComponentIdentifier(true);
            }
        }


        topSummaryStatsItem.setToIdentifier(txFlowIdentifier);
        topSummaryStatsItem.setFromComponentId(TransactionMonitoringService.getComponentID());
        // Every item gets an array: empty when the entry holds no snapshot ids, otherwise sized to
        // the set's current count.
        if (entry.getSnapshotGuids().size() > 0) {
            String[] snapshotIds = new String[entry.getSnapshotGuids().size()];
            CollectionHelper.collectionToArray(entry.getSnapshotGuids(), snapshotIds);
            topSummaryStatsItem.setSnapshotIds(snapshotIds);
        } else {
            topSummaryStatsItem.setSnapshotIds(new String[0]);
        }
        return topSummaryStatsItem;
    }

    public PriorityMap getTopKTimeMap() {
        return topKTimeMap;
    }
}
