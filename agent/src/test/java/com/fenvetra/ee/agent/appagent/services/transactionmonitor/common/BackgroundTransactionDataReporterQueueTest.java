package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;

import org.junit.jupiter.api.Test;

/**
 * A writer that waits for a free slot stores its value even when it is interrupted, so the reader
 * never halts at an unwritten slot.
 */
class BackgroundTransactionDataReporterQueueTest {

    @Test
    void anInterruptedWriterStillFillsItsSlotAndKeepsTheInterrupt() throws Exception {
        BackgroundTransactionDataReporterQueue queue = new BackgroundTransactionDataReporterQueue(8);
        // All 8 slots are filled, so the next set has to wait for the reader.
        for (int i = 0; i < 8; i++) {
            queue.set(i, null);
        }
        // the reader frees the full queue a little later
        Thread reader = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            queue.drainInto(new long[8], new IMetricAggregator[8]);
        });
        reader.start();

        // The writer is interrupted before the blocking set. It must still store its value and
        // leave the flag set.
        Thread.currentThread().interrupt();
        queue.set(8, null);
        // Thread.interrupted reads and clears the flag, so reader.join below is not cut short by
        // an InterruptedException.
        boolean keptInterrupt = Thread.interrupted();
        reader.join();

        long[] values = new long[8];
        queue.drainInto(values, new IMetricAggregator[8]);
        // The value written after the interrupt is read back first, which shows that its slot was
        // filled.
        assertEquals(8, values[0]);
        assertTrue(keptInterrupt, "the interrupt is kept");
    }
}
