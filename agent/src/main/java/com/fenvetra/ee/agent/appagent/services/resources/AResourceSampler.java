/*
 * Reads numeric values from the object behind a resource and reports each one to a metric
 * aggregator. Each MetricAggregatorDef describes one metric: how to pull its value (field, getter,
 * getter chain or a subclass-provided path) and how the controller rolls it up. collectSample
 * first creates one aggregator per def under a lock, with the defs sorted so slot i matches def i.
 * It skips sampling until every slot is filled, and skips it for good once creation throws.
 * setMetricHandler must run before the first collectSample, because creation needs the factory it
 * supplies.
 */
package com.fenvetra.ee.agent.appagent.services.resources;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.collections.EqualsUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class AResourceSampler implements IResourceSampler
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.resource.AResourceSampler");

    /**
     * Selects which branch of getValueFor pulls the value. FROM_NONSTANDARD and any unlisted
     * constant go to getNonStandardMetricValue.
     */
    public static enum AggregatorSourceType
    {
        /**
         * A field value will be extracted directly from the object.
         */
        FROM_FIELD,
        /**
         * A "zero-arg" method, or "getter" will be invoked on the object and the return value extracted.  The methodOrFieldName value
         * contains a method name.
         */
        FROM_GETTER_METHOD,

        /**
         * methodOrFieldName holds a chain that ReflectionUtility.parseGetterChainMethods turns
         * into an array of method names, which getValueFor passes to
         * ReflectionUtility.invokeSimpleGetterRecursive.
         */
        FROM_GETTER_CHAIN,
        /**
         * A Non-standard extraction mechanism, as decorated by the "sampledMetricType" value
         */
        FROM_NONSTANDARD
    }

    /**
     * Shared def for the pending-requests count. Because it uses the nonstandard constructor,
     * getValueFor routes it through getNonStandardMetricValue rather than reflection.
     */
    public static final MetricAggregatorDef pendingRequestsAggregatorDef =
            new MetricAggregatorDef(SampledMetricType.PENDING_REQUESTS,
                    MetricAggregatorType.OBSERVATION,
                    MetricTimeRollupType.CURRENT,
                    MetricClusterRollupType.COLLECTIVE,
                    MetricHoleHandlingType.REGULAR_COUNTER);

    /**
     * One slot per def, in sorted def order. The array is allocated once inside createAggregators,
     * and slot i pairs an aggregator with defs.get(i).
     */
    private volatile SamplerAggregator samplerAggregators[];

    /**
     * Read without the lock at the start of createAggregators. Once this or initFailed is true,
     * creation is never attempted again.
     */
    private volatile boolean allAggregatorsCreated;
    /**
     * Set when aggregator creation throws. collectSample then returns early on every later call,
     * because allAggregatorsCreated can no longer become true.
     */
    private volatile boolean initFailed;
    
    protected volatile IMetricHandler metricHandler;
    /**
     * Null until setMetricHandler copies it from the handler; _createAggregators asks it for every
     * aggregator.
     */
    protected volatile IMetricReporterFactory aggregatorFactory;

    protected final AResource resource;
    protected final ResourceMetricHome resourceMetricHome;

    protected final List<MetricAggregatorDef> metricAggregatorDefs;

    /**
     * Cleared at the start of each sampling round. It then holds the value of each def that has a
     * sampled metric type, indexed by the ordinal of that type's metric type. Slots whose value
     * came back null stay null for the round.
     */
    protected final Number lastCollectedForStandardMetricTypes[];

    //  MetricAggregatorDef identifies a desired metric or measure we wish to collect given the properties of this class
    static public class MetricAggregatorDef implements Comparable<MetricAggregatorDef>
    {
        // A unique string name that identifies what is being measured
        private final String metricName;

        // Type of attribute extraction to employ to compute the value for this
        // metric from the sampled object.
        private final AggregatorSourceType sourceType;

        // The method of field name for collection that corresponds to the sourceType
        private final String methodOrFieldName;

        // Controller math that should be performed on these samples
        private final MetricAggregatorType aggregatorType;

        // Controller time rollup type
        private final MetricTimeRollupType timeRollupType;

        // If a controller cluster rollup should occur at all
        private final MetricClusterRollupType clusterRollupType;

        // Handling strategy for missed or delayed samples
        private final MetricHoleHandlingType holeHandlingType;

        /**
         * Set only by the two SampledMetricType constructors, after they delegate. It stays null
         * for defs built from a plain name, whose values are then not kept in
         * lastCollectedForStandardMetricTypes.
         */
        private SampledMetricType sampledMetricType;

        /**
         * Parsed lazily by getGetterChain on its first call and cached after that.
         */
        private String[] getterChain;

        private String toStringValue;

        /**
         * Cached on first hashCode call. All inputs are set during construction, so the cached
         * value stays valid.
         */
        private volatile Integer hashValue;

        /**
         * @return the SampledMetricType, or null if creating a metric without a sampledMetricType
         */
        SampledMetricType getSampledMetricType() 
        {
            return sampledMetricType;
        }

        /**
         * Metric name is sampledMetricType.toString() and there is no method or field name. A null
         * sampledMetricType throws NullPointerException at the toString call.
         */
        public MetricAggregatorDef( SampledMetricType sampledMetricType,
                                    MetricAggregatorType aggregatorType,
                                    MetricTimeRollupType timeRollupType,
                                    MetricClusterRollupType clusterRollupType,
                                    MetricHoleHandlingType holeHandlingType)
        {
            this(sampledMetricType.toString(),
                    AggregatorSourceType.FROM_NONSTANDARD,
                    null,
                    aggregatorType,
                    timeRollupType,
                    clusterRollupType,
                    holeHandlingType);

            // Assigned after delegation because this(...) must come first and the delegate
            // constructor has no parameter for it.
            this.sampledMetricType = sampledMetricType;            
        }
        /**
         * The value of methodOrClassName is stored as methodOrFieldName and read back by
         * getValueFor.
         */
        public MetricAggregatorDef( SampledMetricType sampledMetricType,
                                    AggregatorSourceType sourceType,
                                    String methodOrClassName,
                                    MetricAggregatorType aggregatorType,
                                    MetricTimeRollupType timeRollupType,
                                    MetricClusterRollupType clusterRollupType,
                                    MetricHoleHandlingType holeHandlingType)
        {
            this(sampledMetricType.toString(),
                    sourceType,
                    methodOrClassName,
                    aggregatorType,
                    timeRollupType,
                    clusterRollupType,
                    holeHandlingType);

            this.sampledMetricType = sampledMetricType;
        }

        /**
         * Leaves sampledMetricType null, so compareTo treats this def as equal to every other def.
         */
        public MetricAggregatorDef( String metricName,
                                    AggregatorSourceType sourceType,
                                    String methodOrClassName,
                                    MetricAggregatorType aggregatorType,
                                    MetricTimeRollupType timeRollupType,
                                    MetricClusterRollupType clusterRollupType,
                                    MetricHoleHandlingType holeHandlingType)
        {
            this.metricName = metricName;
            this.sourceType = sourceType;
            this.methodOrFieldName = methodOrClassName;
            this.aggregatorType = aggregatorType;
            this.timeRollupType = timeRollupType;
            this.clusterRollupType = clusterRollupType;
            this.holeHandlingType = holeHandlingType;
        }

        public String getMetricName()
        {
            return metricName;
        }

        public MetricAggregatorType getAggregatorType()
        {
            return aggregatorType;
        }

        public MetricClusterRollupType getClusterRollupType()
        {
            return clusterRollupType;
        }

        public MetricHoleHandlingType getHoleHandlingType()
        {
            return holeHandlingType;
        }

        public String getMethodOrFieldName()
        {
            return methodOrFieldName;
        }

        public AggregatorSourceType getSourceType()
        {
            return sourceType;
        }

        public MetricTimeRollupType getTimeRollupType()
        {
            return timeRollupType;
        }

        public String[] getGetterChain()
        {
            // Parses the chain only for FROM_GETTER_CHAIN defs. Any other source type returns
            // null.
            if(sourceType == AggregatorSourceType.FROM_GETTER_CHAIN && getterChain == null)
            {
                getterChain = ReflectionUtility.parseGetterChainMethods(methodOrFieldName);
            }
            return getterChain;
        }

        @Override
        public boolean equals(Object o)
        {
            // Identity short-circuit; for other objects the field comparison decides.
            boolean bReturn = this == o ? true : false;

            if(!bReturn && o instanceof MetricAggregatorDef)
            {
                MetricAggregatorDef other = (MetricAggregatorDef)o;

                // Compares all eight fields pairwise, the same fields that hashCode folds in.
                bReturn = EqualsUtil.safeCompareStrings(metricName, other.metricName) &&
                        EqualsUtil.safeCompareObjects(sourceType, other.sourceType) &&
                        EqualsUtil.safeCompareStrings(methodOrFieldName, other.methodOrFieldName) &&
                        EqualsUtil.safeCompareObjects(aggregatorType, other.aggregatorType) &&
                        EqualsUtil.safeCompareObjects(timeRollupType, other.timeRollupType) &&
                        EqualsUtil.safeCompareObjects(clusterRollupType, other.clusterRollupType) &&
                        EqualsUtil.safeCompareObjects(holeHandlingType, other.holeHandlingType) &&
                        EqualsUtil.safeCompareObjects(sampledMetricType, other.sampledMetricType);
            }
            
            return bReturn;
        }

        @Override
        public int hashCode()
        {
            if(hashValue == null)
            {
                int hashCode = metricName != null ? metricName.hashCode() : 0;
                // Because += also adds the old value, each step computes hashCode*32 + next field
                // hash. With hashes 1 and 2: 1 + 31 + 2 = 34. Null fields add 0, and int overflow
                // wraps.
                hashCode += (hashCode * 31) + (sourceType != null ? sourceType.hashCode() : 0);
                hashCode += (hashCode * 31) + (methodOrFieldName != null ? methodOrFieldName.hashCode() : 0);
                hashCode += (hashCode * 31) + (aggregatorType != null ? aggregatorType.hashCode() : 0);
                hashCode += (hashCode * 31) + (timeRollupType != null ? timeRollupType.hashCode() : 0);
                hashCode += (hashCode * 31) + (clusterRollupType != null ? clusterRollupType.hashCode() : 0);
                hashCode += (hashCode * 31) + (holeHandlingType != null ? holeHandlingType.hashCode() : 0);
                hashCode += (hashCode * 31) + (sampledMetricType != null ? sampledMetricType.hashCode() : 0);

                hashValue = hashCode;
            }
            
            return hashValue.intValue();
        }

        @Override
        public String toString()
        {
            if(toStringValue == null)
            {
                // Uses the text "null" for any missing field, and enums by name().
                toStringValue = String.format(
                        "MetricAggregatorDef:<metricName:%s sourceType:%s methodOrFieldName:%s aggregatorType:%s timeRollupType:%s clusterRollupType:%s holeHandlingType:%s sampledMetricType:%s>",
                        metricName != null ? metricName : "null",
                        sourceType != null ? sourceType.name() : "null",
                        methodOrFieldName != null ? methodOrFieldName : "null",
                        aggregatorType != null ? aggregatorType.name() : "null",
                        timeRollupType != null ? timeRollupType.name() : "null",
                        clusterRollupType != null ? clusterRollupType.name() : "null",
                        holeHandlingType != null ? holeHandlingType.name() : "null",
                        sampledMetricType != null ? sampledMetricType.name() : "null");
            }
            return toStringValue;
        }

        @Override
        public int compareTo(MetricAggregatorDef o)
        {
            // Orders by the enums' declaration order. A def with no sampledMetricType on either
            // side compares as 0, even though equals still tells the two apart.
            if(this.sampledMetricType != null && o.sampledMetricType != null)
            {
                return this.sampledMetricType.compareTo(o.sampledMetricType);
            }
            else
            {
                return 0;
            }
        }
    }

    /**
     * Pairs a created aggregator with the def that says how to sample its value.
     */
    protected class SamplerAggregator
    {
        private final IMetricAggregator aggregator;
        private final MetricAggregatorDef metricAggregatorDef;

        SamplerAggregator(IMetricAggregator aggregator, MetricAggregatorDef metricAggregatorDef)
        {
            this.aggregator = aggregator;
            this.metricAggregatorDef = metricAggregatorDef;
        }

        IMetricAggregator getAggregator()
        {
            return aggregator;
        }

        MetricAggregatorDef getMetricAggregatorDef()
        {
            return metricAggregatorDef;
        }

        String[] getGetterChain()
        {
            // Returns null unless the def's source type is FROM_GETTER_CHAIN.
            if(this.metricAggregatorDef.getSourceType() == AggregatorSourceType.FROM_GETTER_CHAIN)
            {
                return metricAggregatorDef.getGetterChain();
            }

            return null;
        }

    }

    /**
     * The defs list is stored as given, not copied, and createAggregators sorts it in place. The
     * last-collected array has one slot per SampledMetricType constant.
     */
    protected AResourceSampler(
            AResource resource, 
            ResourceMetricHome resourceMetricHome,
            List<MetricAggregatorDef> metricAggregatorDefs)
    {
        this.resource = resource;
        this.resourceMetricHome = resourceMetricHome;
        this.metricAggregatorDefs = metricAggregatorDefs;
        lastCollectedForStandardMetricTypes = new Number[SampledMetricType.values().length];
    }

    public void setMetricHandler(IMetricHandler metricHandler)
    {
        this.metricHandler = metricHandler;
        // A null handler throws NullPointerException here.
        this.aggregatorFactory = metricHandler.getAggregatorFactory();
    }

    @Override
    public void collectSample()
    {

        // Costs only two volatile reads once creation has succeeded or failed.
        createAggregators();

        // Don't sample a resource until all of its aggregators can be created
        if (!allAggregatorsCreated) 
        {
            return;
        }

        // Don't sample a resource if we don't have a real object to which to refer - it is possible
        // for this value to become null even after real sampling has begun.
        Object realResource = resource.getRealResource();
        if(realResource == null)
        {
            return;
        }

        // reset the values we wish to persist after this round of computations
        Arrays.fill(lastCollectedForStandardMetricTypes, null);


        // Walks aggregators in sorted def order. A null value is neither reported nor recorded.
        for (SamplerAggregator nextAggr : samplerAggregators) 
        {
            Number metricValue = getValueFor(nextAggr, realResource);
            if (metricValue != null) 
            {
                IMetricAggregator aggr = nextAggr.getAggregator();

                // Reported as a long, so fractions are truncated; a Double of 2.9 is reported as
                // 2.
                aggr.report(metricValue.longValue());

                MetricAggregatorDef def = nextAggr.getMetricAggregatorDef();
                if (def.getSampledMetricType() != null) 
                {
                    // For example, a def whose sampled type maps to PENDING_REQUESTS_TYPE stores
                    // its value in the slot at that type's ordinal.
                    lastCollectedForStandardMetricTypes[def.getSampledMetricType().getMetricType().ordinal()] = metricValue;
                }
            }
        }
    }


    /**
     * Returns null when reflection fails, after logging it, or when no getter chain is available.
     * A value that is not a Number throws ClassCastException out of collectSample.
     */
    protected Number getValueFor(SamplerAggregator samplerAggregator, Object realResource)
    {
        Number metricValue = null;
        MetricAggregatorDef def = samplerAggregator.getMetricAggregatorDef();
        try
        {
            switch (def.getSourceType())
            {
                case FROM_FIELD:
                    // Reads the named field through the object's runtime class, not a declared
                    // type.
                    metricValue = (Number) ReflectionUtility.getFieldFromSpecifiedClassWithoutReporting(
                            realResource.getClass(), realResource, def.getMethodOrFieldName(), true);
                    break;
                case FROM_GETTER_METHOD:
                    metricValue = (Number) ReflectionUtility.invokeMethod(realResource, def.getMethodOrFieldName());
                    break;
                case FROM_GETTER_CHAIN:
                    // Goes through the overridable getGetterChain, so a subclass can supply the
                    // chain.
                    String[] getterChain = getGetterChain(samplerAggregator);
                    if(getterChain != null)
                    {
                        metricValue = (Number) ReflectionUtility.invokeSimpleGetterRecursive(realResource, getterChain);
                    }
                    break;
                case FROM_NONSTANDARD:
                default:
                    metricValue = getNonStandardMetricValue(def, realResource);
                    break;
            }
        }
        catch (ReflectionException e)
        {
            // The error is logged on every sampling round in which extraction keeps failing.
            logger.error(String.format("Exception \"%s\" caught trying to obtain value for aggregator \"%s\" sampler \"%s\"",
                    e.toString(),
                    def.getMetricName(),
                    this.toString()),
                    e);
        }
        return metricValue;
    }

    protected String[] getGetterChain(SamplerAggregator samplerAggregator)
    {
        return samplerAggregator.getGetterChain();
    }

    /**
     * Uses double-checked locking: a lock-free flag check, then the same check again under the
     * lock, so racing threads cannot create aggregators twice.
     */
    protected void createAggregators() {
        if (initFailed || allAggregatorsCreated) {
            return; // Nothing to do.... :-(
        }
        // Init the aggregators in a thread-safe but as-non-blocking-as-possible manner
        synchronized (this) {
            if (initFailed || allAggregatorsCreated) {
                // Avoid racing threads here
                return;
            }
            try {

                List<MetricAggregatorDef> defs = metricAggregatorDefs;
                // Sort the defs so that we always walk through them in the same order.
                Collections.sort(defs);
                if (samplerAggregators == null) {
                    // Allocated only once, so slots filled on an earlier call are kept.
                    samplerAggregators = new SamplerAggregator[defs.size()];
                }


                // True only when this pass filled every slot.
                allAggregatorsCreated = _createAggregators(defs);
            } catch (Exception e) {
                logger.error(
                        String.format("Exception \"%s\" caught trying to create aggregators for \"%s\"",
                                e.toString(), this.toString()),
                        e);
                // Any exception, including one from an unset factory, disables sampling for this
                // sampler permanently.
                initFailed = true;

            }
        }
    }

    /**
     * Builds each metric's path as Server, then Component with the component id, then Resource
     * with the resource name, then the def's metric name.
     */
    private boolean _createAggregators( List<MetricAggregatorDef> defs)
            throws MetricOverflowException, MetricReporterTypeMismatchException{
        boolean successfullyCreatedAllAggregators = true;
    
        for (int i = 0; i < samplerAggregators.length; i++) {
            // A resource without a name leaves its slots empty.
            if(samplerAggregators[i] == null && this.resource.getName() != null) {
                MetricAggregatorDef def = defs.get(i);
    
                CategoryNav categoryNav = new CategoryNav("Server");
                categoryNav.addMetricLink("Component", this.resourceMetricHome.getComponentId());
                categoryNav.addMetricLink("Resource", this.resource.getName());
    
                PerformanceCounter counterString = new PerformanceCounter(categoryNav, def.getMetricName());
    
                AgentRawMetricIdentifier metricIdentifier = 
                        new AgentRawMetricIdentifier(
                                counterString.getStringRepresentation(),
                                def.getAggregatorType(),
                                def.getTimeRollupType(),
                                def.getClusterRollupType(),
                                def.getHoleHandlingType());
    
                // MetricOverflowException and MetricReporterTypeMismatchException propagate to
                // createAggregators, which sets initFailed.
                IMetricAggregator aggregator = this.aggregatorFactory.safeGetAggregator(metricIdentifier);
    
                samplerAggregators[i] = new SamplerAggregator(aggregator, def);
            } else {
                successfullyCreatedAllAggregators = false;
            }
        }
        return successfullyCreatedAllAggregators;
    }

    protected Number getNonStandardMetricValue(MetricAggregatorDef def, Object realResource)
    {
        // Only PENDING_REQUESTS_TYPE is handled here. Any other type returns 0, which is then
        // reported as a real value.
        switch (def.getSampledMetricType().getMetricType())
        {
            case PENDING_REQUESTS_TYPE:
                return getPendingRequestCount();
        }
        return 0;
    }

    @Override
    public boolean isRealResourceExist()
    {
        // Checks only that the object behind the resource is non-null.
        return resource.getRealResource() != null;
    }

    protected Number getPendingRequestCount()
    {
        // Default source for the PENDING_REQUESTS_TYPE case; subclasses may override it.
        return resource.getNumberPendingRequests();
    }

    @Override
    public String toString() {
        // Adds the sampled resource to the default Object representation used in log messages.
        return String.format("%s [sampled resource: \"%s\"]",
                super.toString(),
                resource.toString());
    }


}
