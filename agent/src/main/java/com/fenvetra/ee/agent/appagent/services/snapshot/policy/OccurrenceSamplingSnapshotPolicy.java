/*
 * Triggers a snapshot on every Nth occurrence of a business transaction and caps snapshots across
 * all transactions at ten per minute. N comes per transaction id from the occurrence settings in
 * the configuration. configure rebuilds the id-to-N map, while startSnapshot counts occurrences
 * per id in a second map that configure does not clear, then checks the shared per-minute counter.
 * A task scheduled in the constructor zeroes that counter every 60 seconds, so the cap applies to
 * fixed minute windows rather than a sliding one.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.SnapshotCollectionPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

public class OccurrenceSamplingSnapshotPolicy implements ISnapshotPolicy{
    public static final int MAX_SAMPLES_PER_MINUTE = 10;

    /**
     * BT id mapped to N. Only ids with occurrence collection enabled are present, so a missing id
     * means this policy never triggers for it.
     */
    private ADConcurrentHashMap<Long, ADInteger> samplingRateMap = new ADConcurrentHashMap<Long, ADInteger>();
    /**
     * Running occurrence count per BT id. Entries are created lazily and survive reconfiguration,
     * so counting continues across a change of N.
     */
    private ADConcurrentHashMap<Long, IAgentAtomicLong> btOccurrenceMap = new ADConcurrentHashMap<Long, IAgentAtomicLong>();

    /**
     * Snapshots granted in the current minute across all ids. OccurrenceSamplesResetter sets it
     * back to zero.
     */
    private IAgentAtomicInteger samplesInThisMinute = new AgentAtomicIntegerImpl(0);

    /**
     * Resets only the per-minute counter through the policy reference it holds. Per-id occurrence
     * counts are left untouched.
     */
    static class OccurrenceSamplesResetter implements IAgentRunnable
    {
        private OccurrenceSamplingSnapshotPolicy ossp;

        OccurrenceSamplesResetter(OccurrenceSamplingSnapshotPolicy ossp)
        {
            this.ossp = ossp;
        }

        
        public void run()
        {
            ossp.samplesInThisMinute.set(0);
        }
    }

    public OccurrenceSamplingSnapshotPolicy(IAgentScheduledExecutorService scheduler) {
        // Initial delay and period are both 60 seconds, so the first reset happens one minute
        // after construction.
        scheduler.scheduleAtFixedRate(new OccurrenceSamplesResetter(this), 60,60, AgentTimeUnit.SECONDS);
    }

    public SnapshotPolicy getName() {
        return SnapshotPolicy.OCCURRENCE_SAMPLING;
    }

    public void configure(BTConfigurations globalSnapshotConfig) {
        // Cleared before repopulating, so ids dropped from the configuration, or with occurrence
        // collection turned off, stop sampling.
        this.samplingRateMap.clear();
        for(Long key : globalSnapshotConfig.getConfigurations().keySet()) {
            SnapshotCollectionPolicy policy = globalSnapshotConfig.getConfigurations().get(key).getPolicy();
            if(policy.isOccuranceSnapshotCollectionEnabled()) {
                // N must be nonzero, because startSnapshot takes the occurrence count modulo N.
                samplingRateMap.put(key, new ADInteger(policy.getNthOccurance()));
            }
        }
    }

    public SnapshotTrigger startSnapshot(ICurrentTransactionContext currentTransactionContext,
                                     long btID) {
        ADInteger adInt = this.samplingRateMap.get(btID);
        // -1 marks an unconfigured id, so a configured N of -1 is treated the same way.
        int samplingRateInt = adInt == null ? -1 :  adInt.get();

        if (samplingRateInt != -1) {
            IAgentAtomicLong occurrence = this.btOccurrenceMap.get(btID);
            // When two threads see the first occurrence together, putIfAbsent keeps one counter,
            // and the thread that lost adopts the stored one so both increments land in the same
            // count.
            if (occurrence == null) {
                occurrence = new AgentAtomicLongImpl(0);
                IAgentAtomicLong oldObject = this.btOccurrenceMap.putIfAbsent(btID, occurrence);
                if (oldObject != null) {
                    occurrence = oldObject;
                }
            }
            occurrence.incrementAndGet();
            // Example with N = 5: occurrences 5, 10 and 15 trigger if fewer than 10 snapshots were
            // granted this minute. A multiple of 5 arriving at the cap is skipped, not deferred.
            if(((occurrence.get() % samplingRateInt) == 0) && (samplesInThisMinute.get() < MAX_SAMPLES_PER_MINUTE)) {
                // The minute counter is bumped only when a snapshot is actually granted.
                samplesInThisMinute.incrementAndGet();
                return new SnapshotTrigger(true, SnapshotMessageGenerator.getMessageForOccurrenceSampling(samplingRateInt));
            }
        }

        return SnapshotTrigger.EMPTY_TRIGGER;
    }

    /**
     * Lists both maps and the minute counter.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("OccurrenceSamplingSnapshotPolicy");
        sb.append("{samplingRateMap=").append(samplingRateMap);
        sb.append(", btOccurrenceMap=").append(btOccurrenceMap);
        sb.append(", samplesInThisMinute=").append(samplesInThisMinute);
        sb.append('}');
        return sb.toString();
    }       
}
