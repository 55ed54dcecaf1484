/*
 * Receives BCI engine counter increments, one public method per counter type, and forwards each
 * value to the metric aggregator for that type. Aggregators are built lazily on the first
 * increment, one per BCIEngineCounterKey.Type, from the metric handler's aggregator factory. They
 * are kept in an array indexed by enum ordinal. If building fails or there is no handler, the
 * increment is dropped and the next increment retries. hotDisable discards the array so that a
 * later increment builds it anew, and reporting errors are logged, not thrown.
 */
package com.fenvetra.ee.agent.appagent.services.bcimetrics;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineMetricHolder;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.enums.EnumHelper;

public class BCIEngineMetricHolder implements IBCIEngineMetricHolder {

    /**
     * When null, initAggregators returns false on every call and every increment is ignored.
     */
    private final IMetricHandler metricHandler;
    /**
     * Volatile so that an array published by one thread is seen by the others. Two threads may
     * both build an array at once; the later assignment is the one kept.
     */
    private volatile IMetricAggregator[] allBCIAggregators;
    private static final IADLogger logger;

    static {
        logger = ADLoggerFactory.getLogger("com.fenvetra.bci.BCIEngineMetricHolder");
    }

    public BCIEngineMetricHolder(IMetricHandler metricHandler) {
        this.metricHandler = metricHandler;
    }

    // Lazily builds the aggregators; if that fails, the next call tries again.
    private boolean initAggregators() {
        boolean bReturn = true;
        // Once the array is set this returns true without touching the factory.
        if (allBCIAggregators == null) {
            bReturn = false;
            if (metricHandler != null) {
                IMetricReporterFactory aggregatorFactory = metricHandler.getAggregatorFactory();
                // Sized by the enum's value count so that every type's ordinal is a valid index.
                IMetricAggregator[] metricAggregators = new IMetricAggregator[EnumHelper.getValuesCount(BCIEngineCounterKey.Type.class)];
                try {
                    BCIEngineCounterKey.Type[] counterTypes = EnumHelper.getValues(BCIEngineCounterKey.Type.class);
                    for (BCIEngineCounterKey.Type counterType : counterTypes) {
                        // An exception for any single type abandons the whole partial array.
                        // Either every type gets an aggregator stored or none does.
                        IMetricAggregator aggr = getAggregatorForType(counterType, aggregatorFactory);
                        metricAggregators[EnumHelper.getOrdinal(counterType)] = aggr;
                    }
                    // Assigned only after every slot is filled, so readers of the volatile field
                    // never see a half-built array.
                    allBCIAggregators = metricAggregators;
                    bReturn = true;
                } catch (Exception e) {
                    logger.error(String.format("%s caught in initAggregators",e), e);
                }
            }
        }
        return bReturn;
    }

    /**
     * Each public method only picks its Type; int counts widen to long on the way to
     * incrementAggregator.
     */
    public void incrementClassLoads(int incr) {
        incrementAggregator(BCIEngineCounterKey.Type.CLASS_LOADS, incr);
    }

    public void incrementClassTransforms(int incr) {
        incrementAggregator(BCIEngineCounterKey.Type.CLASS_TRANFORMS, incr);
    }

    public void incrementMethodTransforms(int incr) {
        incrementAggregator(BCIEngineCounterKey.Type.METHOD_TRANSFORMS, incr);
    }

    /**
     * The time methods feed types that BCIEngineCounterKey gives AVERAGE aggregation, while the
     * count methods feed types given SUM.
     */
    public void incrementTransformTime(long transformTime) {
        incrementAggregator(BCIEngineCounterKey.Type.TRANSFORM_TIME, transformTime);
    }

    public void incrementNonTransformTime(long nonTransformTime) {
        incrementAggregator(BCIEngineCounterKey.Type.NON_TRANSFORM_TIME, nonTransformTime);
    }

    public void incrementClassReTransformed(int incr) {
        incrementAggregator(BCIEngineCounterKey.Type.CLASS_RETRANSFORMS, incr);
    }

    public void incrementValidationFailure(int incr) {
        incrementAggregator(BCIEngineCounterKey.Type.VALIDATION_FAILURES, incr);
    }

    public void incrementTransformationTimeout(int incr) {
        incrementAggregator(BCIEngineCounterKey.Type.TRANSFORMATION_TIMEOUTS, incr);
    }

    public void incrementBootstrapClassLookups(int incr) {
        incrementAggregator(BCIEngineCounterKey.Type.BOOTSTRAP_CLASS_LOOKUPS, incr);
    }

    public void incrementBootstrapClassLoadMisses(int incr) {
        incrementAggregator(BCIEngineCounterKey.Type.BOOTSTRAP_CLASS_LOAD_MISSES, incr);
    }

    public void incrementBootstrapClassRefreshes(int incr) {
        incrementAggregator(BCIEngineCounterKey.Type.BOOTSTRAP_CLASS_REFRESHES, incr);
    }

    public void incrementBootstrapClassLoads(int incr) {
        incrementAggregator(BCIEngineCounterKey.Type.BOOTSTRAP_CLASS_LOADS, incr);
    }

    public void incrementFailedRetransformRequests(int incr) {
        incrementAggregator(BCIEngineCounterKey.Type.FAILED_RETRANSFORM_REQUESTS, incr);
    }

    public void incrementAbandonedBCIs(int incr) {
        incrementAggregator(BCIEngineCounterKey.Type.ABANDONED_BCIS, incr);
    }

    public void incrementNumberBackgroundTransformations(int incr) {
        incrementAggregator(BCIEngineCounterKey.Type.BACKGROUND_TRANSFORMATIONS, incr);
    }

    public void incrementBackgroundTransformationTime(long incr) {
        incrementAggregator(BCIEngineCounterKey.Type.BACKGROUND_TRANSFORMATION_TIME, incr);
    }

    public void incrementNumberOfMetaDataCreated(int incr) {
        incrementAggregator(BCIEngineCounterKey.Type.META_DATA_OBJECTS_CREATED, incr);
    }

    public void incrementTimeToCreateMetaData(long incr) {
        incrementAggregator(BCIEngineCounterKey.Type.META_DATA_CREATION_TIME, incr);
    }

    public void incrementNumberOfPurgeMetaDataOperations(int incr) {
        incrementAggregator(BCIEngineCounterKey.Type.META_DATA_PURGE_OPERATIONS, incr);
    }

    public void incrementTimeToPurgeMetaData(long incr) {
        incrementAggregator(BCIEngineCounterKey.Type.META_DATA_PURGE_TIME, incr);
    }

    public void incrementNumberOfClassFileReads(int incr) {
        incrementAggregator(BCIEngineCounterKey.Type.CLASS_FILE_READS, incr);
    }

    public void incrementTimeToReadClassFiles(long incr) {
        incrementAggregator(BCIEngineCounterKey.Type.CLASS_FILE_READ_TIME, incr);
    }

    /**
     * Only drops the aggregator references. Later increments are not blocked and rebuild the array
     * from the factory on their next call.
     */
    public void  hotDisable() {
        allBCIAggregators = null;
    }

    private void incrementAggregator(BCIEngineCounterKey.Type counterType, long incr) {
        // When initialization fails the value is lost; the failure itself was already logged
        // inside initAggregators.
        if (initAggregators()) {
            try {
                int typeOrdinal = EnumHelper.getOrdinal(counterType);
                // If hotDisable nulls the array between the check above and this read, or a slot
                // holds null, the NullPointerException is caught and logged below.
                IMetricAggregator aggr = allBCIAggregators[typeOrdinal];
                aggr.report(incr);
            } catch (Exception e) {
                logError(e, counterType);
            }
        }
    }

    /**
     * The key exists only to derive the identifier that the factory looks the aggregator up by.
     */
    private IMetricAggregator  getAggregatorForType(BCIEngineCounterKey.Type counterType, IMetricReporterFactory aggregatorFactory) throws Exception {
        BCIEngineCounterKey counter = new BCIEngineCounterKey(counterType);
        return aggregatorFactory.safeGetAggregator(counter.generateMetricIdentifier());
    }

    private static void logError(Throwable t, BCIEngineCounterKey.Type counterType) {
        logger.error(String.format("%s caught trying to obtain BCI aggregator type %s", t, EnumHelper.getName(counterType, counterType)),t);
    }

}
