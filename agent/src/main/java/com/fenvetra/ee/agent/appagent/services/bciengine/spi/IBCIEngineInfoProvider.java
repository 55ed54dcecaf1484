package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.ModifiedMethods;

/**
 * Counters and flags for engine statistics, plus per-class tracing queries.
 */
public interface IBCIEngineInfoProvider {
    /*
     * All these methods mutate values in an implementation dependent way, they only increase
     * or add if currently null.
     */

    void incrementNumClassesTransformed(int num);

    /**
     * The arguments are deltas to add, not new totals.
     */
    void incrementNumMethodsTransformed(int methodsTransformed);

    void incrementNumClassesLoaded(int classesLoaded);

    void incrementNumClassesRetransformed(int classesRetransformed);

    void incrementNumValidationFailures(int validationFailureDelta);

    void incrementNumTimedOutTransformations(int timedOutTransformationsDelta);

    void incrementAbandonedBCICount(int abandonedBCIDelta);

    void incrementFailedRetransformRequest(int failedRetransformRequestDelta);

    void incrementNumberOfBootstrapClassLookups(int numberOfBootstrapClassLookupsDelta);

    void incrementNumberOfBootstrapRefreshes(int numberOfBootstrapRefreshesDelta);

    void incrementNumberOfBootstrapClassLoads(int numberOfBootstrapClassLoadsDelta);

    void incrementNumberOfBootstrapClassLoadMisses(int numberOfBootstrapClassLoadMissesDelta);

    /**
     * This and the other time increments take long deltas added to running totals.
     */
    void incrementTransformationTime(long timeSpentTransforming);

    void incrementNonTransformationTime(long timeSpentNoTransforming);

    void incrementBackgroundTransformationTime(long timeSpentBackgroundTransforming);

    /*
     * ClassMetaData related
     */
    void incrementTimeToCreateMetaData(long timeSpentCreating);
    void incrementTimeToPurgeMetaData(long timeSpentPurging);

    void incrementTimeToReadClassFiles(long timeSpentLoading);

    /**
     * Controls whether detailed statistics should be gathered. It relates to the
     * INFO_PROVIDER_DETAIL property.
     */
    boolean isDetailCollection();

    /**
     * Callback indicating a class was modified
     * 
     * @param fullClassName
     *            the modified class name
     * @param modifiedMethods
     *            the modified methods
     */
    void defineModifiedClassAndMethods(String fullClassName, ModifiedMethods modifiedMethods);

    /**
     * @return true if tracing is enabled for any class
     */
    boolean isTracingEnabledForAnyClass();

    /**
     * @return true if tracing is enabled for a specific definitive class
     */
    boolean isTracingEnabledFor(String fullClassName);
    
    /**
     * @param bValue
     *            enable/disable the bci metrics collection
     */
    void enableBCIMetric(boolean bValue);

}
