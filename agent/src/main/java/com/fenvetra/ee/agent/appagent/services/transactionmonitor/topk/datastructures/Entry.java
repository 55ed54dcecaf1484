/*
 * Holds the running statistics for one backend call target, matched by the pair of target
 * component id and detail: total count, total time, integer average, extremes and a bounded set of
 * snapshot ids. The constructor seeds these from the first datum. update folds in each later datum
 * and then asks the PriorityHeap to reposition the entry at its stored heapIndex, so heapIndex
 * must stay in step with the heap. Three comparators order entries ascending by max time, average
 * time or count.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedHashSet;

import java.util.Comparator;
import java.util.Set;

public class Entry {
    public static final int MAX_SNAPSHOT_IDS_TO_INCLUDE = 1000;
    /**
     * next and hash are stored as given and left package-visible; this class itself never reads
     * them.
     */
    Entry next;
    int hash;
    String toComponentId;
    String detail;
    int count;
    int timeTaken;
    Set<String> snapshotGuids;


    /**
     * Compares explicitly rather than by subtraction, so extreme values such as the
     * Integer.MIN_VALUE start of maxTime cannot overflow.
     */
    public static class TimeComparator implements Comparator<Entry> {
        @Override
        public int compare(Entry o1, Entry o2) {
            int thisVal = o1.getMaxTime();
            int anotherVal = o2.getMaxTime();
            return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
        }
    }

    public static class AverageTimeComparator implements Comparator<Entry> {
        @Override
        public int compare(Entry o1, Entry o2) {
            int thisVal = o1.getAverageTime();
            int anotherVal = o2.getAverageTime();
            return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
        }
    }


    public static class CountComparator implements Comparator<Entry> {
        @Override
        public int compare(Entry o1, Entry o2) {
            int thisVal = o1.getCount();
            int anotherVal = o2.getCount();
            return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
        }
    }

    /**
     * Shared single instance; SummaryStats builds its PriorityMap with it.
     */
    public static AverageTimeComparator avgTimeComparator = new AverageTimeComparator();

    /**
     * Start values for the extremes; the constructor always overwrites both.
     */
    int maxTime = Integer.MIN_VALUE;
    int minTime = Integer.MAX_VALUE;
    int averageTime;
    String exitCallName;
     /**
      * Position in the PriorityHeap array, rewritten by the heap whenever it moves this entry.
      */
     int heapIndex;


    public Entry(Entry next, int hash, String toComponentId, String detail, int count, int timeTaken, int maxTimeTaken, int minTimeTaken, String snapshotGuid, String exitCallName, int heapIndex) {
        this.next = next;
        this.hash = hash;
        this.toComponentId = toComponentId;
        this.detail = detail;
        this.count = count;
        this.timeTaken = timeTaken;
        // -1 means no separate extreme was supplied, so the datum's own time stands in for max and
        // for min.
        if (maxTimeTaken != -1) {
            maxTime = maxTimeTaken;
        } else {
            maxTime = timeTaken;
        }
        if (minTimeTaken != -1) {
            minTime = minTimeTaken;
        } else {
            minTime = timeTaken;
        }
        // Integer division of total time by count: for example, 250 ms over 3 calls gives 83. A
        // count of 0 throws ArithmeticException.
        averageTime = timeTaken / count;
        // The set starts with room for 4 ids and is bounded at MAX_SNAPSHOT_IDS_TO_INCLUDE.
        snapshotGuids = new BoundedHashSet(4, MAX_SNAPSHOT_IDS_TO_INCLUDE, "TransactionMonitoringService", "Entry-snapshotGuids-limit");
        if (null != snapshotGuid) {
            snapshotGuids.add(snapshotGuid);
        }
        this.exitCallName = exitCallName;
        this.heapIndex = heapIndex;
    }

    public int getAverageTime() {
        return averageTime;
    }

    public int getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(int maxTime) {
        this.maxTime = maxTime;
    }

    public int getMinTime() {
        return minTime;
    }


    public String getToComponentId() {
        return toComponentId;
    }

    public void setToComponentId(String toComponentId) {
        this.toComponentId = toComponentId;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void incrementCount() {
        count++;
    }

    public void addCount(int count) {
        this.count += count;
    }


    public int getTimeTaken() {
        return timeTaken;
    }

    public void setTimeTaken(int timeTaken) {
        this.timeTaken = timeTaken;
    }

    public void addTimeTaken(int timeTaken) {
        this.timeTaken += timeTaken;
    }


    public Set<String> getSnapshotGuids() {
        return snapshotGuids;
    }

    public void addSnapshotGuid(String snapshotGuid) {
        this.snapshotGuids.add(snapshotGuid);
    }

    public String getExitCallName() {
        return exitCallName;
    }

    public void setExitCallName(String exitCallName) {
        this.exitCallName = exitCallName;
    }


    public void update(String toComponentId, String detail, String snapshotGuid, String exitCallName, int count, int timeTaken, int maxTimeTaken, int minTimeTaken, PriorityHeap priorityHeap) {
        this.count += count;
        this.timeTaken += timeTaken;
        // The average is recomputed from the running totals, not blended with the old average.
        // Example: count 2 with 100 ms plus a datum of count 1 and 50 ms gives 150 / 3 = 50.
        this.averageTime = this.timeTaken / this.count;
        if (null != snapshotGuid) {
            // Ids are added only while fewer than MAX_SNAPSHOT_IDS_TO_INCLUDE are held, so later
            // ones are ignored once 1000 are stored.
            if (this.snapshotGuids.size() < MAX_SNAPSHOT_IDS_TO_INCLUDE) {
                this.snapshotGuids.add(snapshotGuid);
            }
        }
        // Same -1 fallback as the constructor; the extremes only widen and never shrink.
        int _maxTime = maxTimeTaken != -1 ? maxTimeTaken : timeTaken;
        if (_maxTime > this.maxTime) {
            this.maxTime = _maxTime;
        }
        int _minTime = minTimeTaken != -1 ? minTimeTaken : timeTaken;
        if (_minTime < this.minTime) {
            this.minTime = _minTime;
        }
        // The heap is ordered on the updated values, so it is re-sifted on every update.
        priorityHeap.update(heapIndex);

    }

    public boolean checkIfEquals(String toComponentId, String detail) {
        // Matches on the id and detail pair only; a null stored id or detail would throw here.
        if (this.toComponentId.equals(toComponentId) && this.detail.equals(detail)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Looks up the component id through the monitoring service on each call and narrows it to
        // int, so printing needs that service to be available.
        int fromComponentId = (int) TransactionMonitoringService.getTransactionMonitor().getConfigChannel().getComponentID();


        StringBuilder sb = new StringBuilder();
        sb.append("Stats Info [")
                .append(" Detail [").append(detail)
                .append("], exitCallName [").append(exitCallName)
                .append("], timeTaken[").append(timeTaken).append(" ms], maxTime [").append(maxTime)
                .append(" ms], minTime [").append(minTime).append(" ms], count[").append(count)
                .append("], averageTime[").append(averageTime).append("] ms, fromComponentId[").append(fromComponentId)
                .append("], toComponentId[").append(toComponentId).append("], SnapshotGuids [");
        for (String snapshotGuid : snapshotGuids) {
            sb.append(snapshotGuid).append(", ");
        }
        sb.append("]]");
        return sb.toString();


    }

}
