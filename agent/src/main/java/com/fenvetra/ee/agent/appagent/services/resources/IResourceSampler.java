package com.fenvetra.ee.agent.appagent.services.resources;

/**
 * Periodically samples a resource or resource pool.
 */
public interface IResourceSampler
{
    /**
     * How often collectSample should be called for this sampler.
     */
    int getSampleFrequency();

    boolean isRealResourceExist();

    void collectSample();
}
