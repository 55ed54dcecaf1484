/*
 * Logs the deep memory size of request segment data at debug level and keeps running averages of
 * compressed sizes for each business transaction, split into full and delayed (hotspot) data.
 * printRSDSize decides whether to measure and builds the calculator. getRSDSizeDesc does the
 * measuring, updates the counter map keyed by business transaction id, and formats the log line.
 * The map lives as long as this singleton, so the averages build up across calls.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.RequestSegmentData;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.memory.IMemoryCalculator;
import com.fenvetra.ee.util.memory.calc.AdvancedMemoryCalculator;

import java.lang.instrument.Instrumentation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RSDSizeCalculator {
    private static final IADLogger logger = ADLoggerFactory.getLogger(
            "com" +
            ".singularity" +
            ".snapshot" +
            ".RSDSizeCalculator");

    /**
     * Holds one counter per business transaction id. Entries are only ever added, never removed.
     */
    private final ADConcurrentHashMap<Long, SizeCounter> rsdSizeMap = new ADConcurrentHashMap<>();
    private final Instrumentation instrumentation;

    @Inject
    public RSDSizeCalculator(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    public void printRSDSize(RequestSegmentData rsd, boolean isCompressed) {
        // Delayed deep-dive segments with a positive offset return without being measured. Only
        // non-delayed data, or delayed data at offset zero or below, is sized.
        if (rsd.isDelayedDeepDive() && rsd.getDelayedDeepDiveOffSet() > 0) {
            return;
        }

        // Sizing walks the whole object graph, so a calculator is created only when debug logging
        // is on. A null description is not logged.
        if (logger.isDebugEnabled()) {
            String desc = getRSDSizeDesc(rsd, new AdvancedMemoryCalculator(instrumentation, logger), isCompressed);
            if (desc != null) {
                logger.debug(desc);
            }
        }
    }

    public String getRSDSizeDesc(RequestSegmentData rsd, IMemoryCalculator calc, boolean isCompressed) {
        // Content summary logging is switched on for any calculator passed in, including one
        // supplied by an outside caller.
        calc.enableContentSummaryLogging(true);
        long size = calc.deepSize(rsd);

        SizeCounter counter = rsdSizeMap.get(rsd.getBusinessTransactionId());
        if (counter == null) {
            counter = new SizeCounter();
            rsdSizeMap.put(rsd.getBusinessTransactionId(), counter);
        }
        // Uncompressed sizes appear in the log line but are left out of the averages, so the
        // averages describe compressed data only.
        if (isCompressed) {
            counter.add(size, rsd.isDelayedDeepDive());
        }
        return rsd.getBusinessTransactionId() + " " + (isCompressed ? "comp" : "X-comp")
                + " size: " + (rsd.isDelayedDeepDive() ? "delayed" : "full")
                + " " + size + " --- "
                + counter.toString();
    }

    /**
     * Keeps running totals for one business transaction. Here hotspot means the delayed deep-dive
     * flag that getRSDSizeDesc passes in.
     */
    private static class SizeCounter {
        private long hotspotCount;
        private long hotspotTotalSize;
        private long fullCount;
        private long fullTotalSize;

        public void add(long size, boolean hotspot) {
            if (hotspot) {
                hotspotTotalSize += size;
                hotspotCount++;
            } else {
                fullCount++;
                fullTotalSize += size;
            }
        }

        @Override
        public String toString() {
            // Double division makes a kind with no samples print NaN. For example, full sizes 300
            // and 500 give "Avg full:400.0", while hotspot stays NaN.
            return "Avg full:" + (fullTotalSize * 1.0 / fullCount) + ", hotspot:" + (hotspotTotalSize * 1.0 / hotspotCount);
        }
    }
}
