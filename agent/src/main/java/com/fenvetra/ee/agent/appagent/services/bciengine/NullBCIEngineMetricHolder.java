/*
 * Discards every BCI engine metric: each increment method and hotDisable returns at once without
 * reading its argument or touching any field. With no state at all, one instance can be shared by
 * any number of threads and passed wherever an IBCIEngineMetricHolder is required but no counts
 * should be kept.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineMetricHolder;

/**
 * Metric holder whose methods all have empty implementations.
 */
public class NullBCIEngineMetricHolder implements IBCIEngineMetricHolder {

    /**
     * Counter increments take an int amount; the value is dropped without any range check, so
     * negative or overflowing amounts are also accepted.
     */
    @Override
    public void incrementClassLoads(int classLoadsInc) {
        // Do nothing
    }

    @Override
    public void incrementClassTransforms(int classTransformsInc) {
        // Do nothing
    }

    @Override
    public void incrementMethodTransforms(int methodTransformsInc) {
        // Do nothing
    }

    /**
     * Time increments take a long rather than an int; as with the counters, nothing is stored or
     * summed.
     */
    @Override
    public void incrementTransformTime(long transformTimeInc) {
        // Do nothing
    }

    @Override
    public void incrementNonTransformTime(long nonTransformTimeInc) {
        // Do nothing
    }

    @Override
    public void incrementClassReTransformed(int classReTransformedInc) {
        // Do nothing
    }

    @Override
    public void incrementValidationFailure(int validationFailureInc) {
        // Do nothing
    }

    /**
     * Empty in the same way as the commented methods, only written on one line.
     */
    @Override
    public void incrementTransformationTimeout(int transformationTimeoutInc) { }

    @Override
    public void incrementBootstrapClassLookups(int bootstrapClassLookupsInc) {
        // Do nothing
    }

    @Override
    public void incrementBootstrapClassLoadMisses(int bootstrapClassLoadMissesInc) {
        // Do nothing
    }

    @Override
    public void incrementBootstrapClassRefreshes(int bootstrapClassRefreshesInc) {
        // Do nothing
    }

    @Override
    public void incrementBootstrapClassLoads(int bootstrapClassLoadsInc) {
        // Do nothing
    }

    /**
     * Failed retransform requests are dropped like every other count here.
     */
    @Override
    public void incrementFailedRetransformRequests(int failedRetransformRequests) {

    }

    /**
     * Abandoned BCIs are likewise not recorded.
     */
    @Override
    public void incrementAbandonedBCIs(int abandonedBCIs) {

    }

    @Override
    public void incrementNumberBackgroundTransformations(int incr) {
        // Do nothing
    }

    @Override
    public void incrementBackgroundTransformationTime(long incr) {
        // Do nothing
    }

    @Override
    public void incrementNumberOfMetaDataCreated(int incr) {
        // Do nothing
    }

    @Override
    public void incrementTimeToCreateMetaData(long incr) {
        // Do nothing
    }

    @Override
    public void incrementNumberOfPurgeMetaDataOperations(int incr) {
        // Do nothing
    }

    @Override
    public void incrementTimeToPurgeMetaData(long incr) {
        // Do nothing
    }

    @Override
    public void incrementNumberOfClassFileReads(int incr) {
        // Do nothing
    }

    @Override
    public void incrementTimeToReadClassFiles(long incr) {
        // Do nothing
    }

    /**
     * Nothing is held, so there is nothing to switch off; later increment calls still do nothing.
     */
    @Override
    public void hotDisable() {
        // Do nothing
    }
}
