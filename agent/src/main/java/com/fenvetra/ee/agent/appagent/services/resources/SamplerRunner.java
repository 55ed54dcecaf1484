/*
 * Keeps a concurrent map of resource samplers and, once scheduled, runs each second on a shared
 * scheduler. Each pass drops samplers whose real resource is gone and lets the rest collect a
 * sample only when their own pass countdown reaches zero. Other threads may add or remove samplers
 * while a pass iterates the map.
 */
package com.fenvetra.ee.agent.appagent.services.resources;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The runnable that maintains collection of samplers and is called on some usual basis to collect samples from real
 * resources.
 */
@Singleton
public class SamplerRunner implements IAgentRunnable {

    /**
     * Pairs a sampler with a countdown of passes left before its next sample.
     */
    private static class DefinedResourceSampler {
        private final IResourceSampler sampler;
        private int cyclesUntilSample;

        DefinedResourceSampler(IResourceSampler sampler) {
            this.sampler = sampler;
            cyclesUntilSample = sampler.getSampleFrequency();
        }

        boolean shouldSample() {
            // Example with frequency 3: the countdown goes 3 to 2 (skip), 2 to 1 (skip), 1 to 0
            // (sample, reset to 3), so sampling happens every third pass; a frequency of 1, 0 or
            // below samples on every pass.
            if (--cyclesUntilSample <= 0) {
                cyclesUntilSample = sampler.getSampleFrequency();
                return true;
            } else {
                return false;
            }
        }
    }

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.resource.SamplerRunner");
    /**
     * Compared against the wall-clock time of one whole run() pass, not of any single sampler.
     */
    private static long samplerRuntimeThreshold = 1000; //threshold for logging a warning, in ms
    private final ConcurrentMap<IResourceSampler, DefinedResourceSampler> samplers =
            new ConcurrentHashMap<IResourceSampler, DefinedResourceSampler>();
    private volatile IAgentScheduledFuture future;

    @Inject
    public SamplerRunner() {}

    /**
     * Schedules this runnable to run once per second, if not already scheduled.
     */
    void scheduleToRun(IAgentScheduledExecutorService globalScheduler) {
        // Double-checked locking: the volatile future lets the unsynchronized check see a
        // completed assignment, and the inner check stops two callers from scheduling twice.
        if (future == null) {
            synchronized (this) {
                if (future == null) {
                    future = globalScheduler.scheduleAtFixedRate(this, 1000L, 1000L, AgentTimeUnit.MILLISECONDS);
                }
            }
        }
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        int samplerCount = 0;
        for (Map.Entry<IResourceSampler, DefinedResourceSampler> nextEntry : samplers.entrySet()) {
            IResourceSampler nextSampler = nextEntry.getKey();
            samplerCount++;
            DefinedResourceSampler nextDefinedSamplerEntry = nextEntry.getValue();
            if (!nextSampler.isRealResourceExist()) {
                logger.debug(String.format("Resource Sampler \"%s\" is being deleted because resource no longer exists", nextSampler.toString()));
                // Removing during iteration is allowed by ConcurrentHashMap's weakly consistent
                // iterator, so no ConcurrentModificationException is thrown.
                samplers.remove(nextSampler);
            } else if (nextDefinedSamplerEntry.shouldSample()) {
                // Catching here keeps one failing sampler from ending the pass for the samplers
                // after it.
                try {
                    nextSampler.collectSample();
                } catch (Exception e) {
                    logger.error(String.format( "Caught \"%s\" attempting to call run() for sampler \"%s\"", e.toString(), nextSampler.toString()), e);
                }
            }
        }
        // samplerCount includes samplers removed or skipped in this pass, so it is the number
        // visited, not the number sampled.
        if ( (System.currentTimeMillis() - startTime) > samplerRuntimeThreshold ) {
            logger.warn("SamplerRunner taking more run time - samplerRuntimeThreshold in ms [ " + samplerRuntimeThreshold +
                        " ], #sampler [ " + samplerCount + " ]");
        }
    }

    /**
     * Defines a new sampler.
     * It is ignored if the sampler was previously defined
     *
     * @param sampler the sampler to define
     */
    void defineSampler(IResourceSampler sampler) {
        DefinedResourceSampler definedResourceSampler = samplers.get(sampler);
        // If two threads race past this check, putIfAbsent keeps the first wrapper, and an
        // existing entry's countdown is never reset.
        if (definedResourceSampler == null) {
            definedResourceSampler = new DefinedResourceSampler(sampler);
            samplers.putIfAbsent(sampler, definedResourceSampler);
        }
    }

    /**
     * Removes the sampler from the list of known samplers
     *
     * @param sampler the sampler to remove
     */
    void removeSampler(IResourceSampler sampler) {
        samplers.remove(sampler);
    }
}
