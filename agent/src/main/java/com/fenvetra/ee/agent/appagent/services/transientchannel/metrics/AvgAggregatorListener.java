/*
 * Averages reported values per period using two Store objects that trade places. report writes
 * into the store held in currentStore. getData swaps the backup store in and aggregates the store
 * it took out into sum, min, max and count, then resets that store for its next turn.
 */
package com.fenvetra.ee.agent.appagent.services.transientchannel.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class AvgAggregatorListener extends AggregatorListener {
    class Store {
        /**
         * At most 5000 values are kept per period; further reports are only counted as overflow
         * and are left out of the aggregate.
         */
        private final long[] values = new long[5000];
        private final AtomicInteger counter = new AtomicInteger();
        private int overflow = 0;

        public void add(long value) {
            // incrementAndGet hands each caller its own slot, so concurrent reporters write
            // different indexes: the first call gets i=1 and writes values[0], while the 5001st
            // call only increments overflow.
            int i = counter.incrementAndGet();
            if (i <= values.length) {
                values[i - 1] = value;
            } else {
                overflow++;
            }
        }


        public RawMetricValue aggregateAndReset(ILogger logger) {
            RawMetricValue rmv = new RawMetricValue();
            long sum = 0;
            long max = Long.MIN_VALUE;
            // min and max start at the opposite ends of the long range, so the first value sets
            // both.
            long min = Long.MAX_VALUE;
            // values beyond the array capacity were dropped as overflow
            final int count = Math.min(counter.get(), values.length);
            for (int i = 0; i < count; i++) {
                final long value = values[i];
                sum += value;
                if (max < value) max = value;
                if (min > value) min = value;
            }
            rmv.setSum(sum);
            rmv.setMin(min);
            rmv.setMax(max);
            // Example: with stored values 3, 7 and 5 the result is sum 15, min 3, max 7 and count
            // 3.
            rmv.setCount(count);
            if (logger.isDebugEnabled()) {
                if (overflow > 0) {
                    logger.debug("Too many metrics in the time period " + path);
                }
            }
            overflow = 0;
            // Resetting the counter lets the next fill start again at values[0]; old slots are
            // simply overwritten.
            counter.set(0);
            return rmv;
        }
    }

    /**
     * Reporters always write into the store held here; getData replaces it atomically.
     */
    volatile AtomicReference<Store> currentStore = new AtomicReference<Store>(new Store());
    volatile Store backupStore = new Store();

    public AvgAggregatorListener(String path, Long metricId, IMetricAggregator metricAggregator) {
        super(path, metricId, metricAggregator, MetricTimeRollupType.AVERAGE);
    }

    public RawMetricValue getData(ILogger logger) {
        // swap stores so reporting continues while the previous period is aggregated
        Store tmp = backupStore;
        backupStore = currentStore.getAndSet(tmp);
        // A period with no reports returns null without aggregating anything.
        if (backupStore.counter.longValue() > 0) {
            return backupStore.aggregateAndReset(logger);
        } else {
            return null;
        }
    }

    public void report(long value) {
        currentStore.get().add(value);
    }

}
