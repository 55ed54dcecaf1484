/*
 * Checks that PriorityMap, ordered by average time, reorders an existing entry when an update
 * lowers its average.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.datastructures;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PriorityHeapTest {

    @Test
    void anEntryWhoseAverageDropsBecomesTheSmallest() {
        PriorityMap map = new PriorityMap(Entry.avgTimeComparator);
        map.updateIfExistsOrPut("1", "a", null, "JDBC", 1, 50, -1, -1);
        map.updateIfExistsOrPut("1", "b", null, "JDBC", 1, 100, -1, -1);
        map.updateIfExistsOrPut("1", "c", null, "JDBC", 1, 80, -1, -1);

        // nine faster calls of 10 ms bring b's average to 190 / 10 = 19
        map.updateIfExistsOrPut("1", "b", null, "JDBC", 9, 90, 10, 10);

        // Once b drops to 19, below a's 50 and c's 80, peek returns it, so the head holds the
        // smallest average.
        assertEquals("b", map.peek().getDetail());
    }
}
