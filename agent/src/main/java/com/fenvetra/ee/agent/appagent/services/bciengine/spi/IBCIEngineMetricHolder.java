/*
 * Sink for BCI engine metrics: each increment method adds a delta to one metric, using int deltas
 * for counts and long deltas for times. hotDisable is the one member that takes no argument.
 * Several methods pair a count with a time, such as metadata creation, metadata purge, class file
 * reads and background transformations.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public interface IBCIEngineMetricHolder {
    /*
     * All these fields mutate values in an implementation dependent way, they only increase
     * or add if currently null.
     */
    void incrementClassLoads(int newClassLoads);

    void incrementClassTransforms(int newClassTransforms);

    void incrementMethodTransforms(int newMethodTransforms);

    /**
     * Time deltas are long while counts are int, and this interface does not fix the time unit.
     */
    void incrementTransformTime(long timeSpentTransforming);

    void incrementNonTransformTime(long timeSpentNoTransforming);

    void incrementClassReTransformed(int newClassReTransforms);

    void incrementValidationFailure(int newValidationFailures);

    void incrementTransformationTimeout(int newTransformationTimeouts);

    void incrementBootstrapClassLookups(int newBootstrapClassLookups);

    void incrementBootstrapClassLoadMisses(int newBootstrapClassLoadMisses);

    void incrementBootstrapClassRefreshes(int newBootstrapClassRefreshes);

    void incrementBootstrapClassLoads(int newBootstrapClassLoads);

    void incrementFailedRetransformRequests(int newFailedRetransformRequests);

    void incrementAbandonedBCIs(int newAbandonedBCIs);

    void incrementNumberBackgroundTransformations(int newNumBackgroundTransformations);

    void incrementBackgroundTransformationTime(long timeSpentBackgroundTransforming);

    void incrementNumberOfMetaDataCreated(int newNumberOfMetaDataCreated);

    void incrementTimeToCreateMetaData(long timeToCreateMetaData);

    void incrementNumberOfPurgeMetaDataOperations(int newNumberOfPurgeMetaDataOperations);

    void incrementTimeToPurgeMetaData(long timeToPurgeMetaData);

    void incrementNumberOfClassFileReads(int newNumberOfClassFileReads);

    void incrementTimeToReadClassFiles(long newTimeToReadClassesNanos);

    /**
     * This takes no delta; what it stops or resets is left to the implementation.
     */
    void hotDisable();

}
