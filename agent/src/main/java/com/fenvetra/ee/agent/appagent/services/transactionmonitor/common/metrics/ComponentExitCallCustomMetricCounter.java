package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitComponentHelper;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Class managing metrics of a custom business transaction
 */
public final class ComponentExitCallCustomMetricCounter extends ComponentExitCallPerformanceCounter {

    /**
     * customMetricName of the business transaction
     * It is the granular type
     */
    private String customMetricName = null;

    /**
     * add the type to the metricname or not.
     */
    private boolean addTypeToMetricIdentifier;

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ComponentExitCallCustomMetricCounter");


    public ComponentExitCallCustomMetricCounter(long reportingComponentID, BTPerformanceCounterType type,
                                                TransactionExitPointType exitPointType, String toComponent, AExitComponent exitComponent,
                                                String customMetricName, boolean addTypeToMetricIdentifier) {
        // The exit type's own name is passed as the toComponent argument and toComponent as the
        // exit point name, so the argument order here differs from the other constructor.
        super(reportingComponentID, null, type, exitPointType, exitPointType.toString(), toComponent, exitComponent);
        this.customMetricName = customMetricName;
        this.addTypeToMetricIdentifier = addTypeToMetricIdentifier;
    }

    /**
     * Constructor
     *
     * @param reportingComponentID the id of the java component that this counter is reporting
     * @param type                 the type of this counter according to the BTPerformanceCounterType enumeration
     * @param exitPointType        the type of the exit point
     * @param toComponent          - the toComponent id of the custom business transaction.
     * @param customMetricName     the name used as the metric suffix
     * @param addTypeToMetricIdentifier whether the counter type id is appended to the metric name
     * @param exitPointName            -- for a java component is it the subnode of an exit point. for the custom we use this parameter as the custom exit point name
     */
    public ComponentExitCallCustomMetricCounter(long reportingComponentID, BTPerformanceCounterType type,
                                                TransactionExitPointType exitPointType, String toComponent, String customMetricName,
                                                boolean addTypeToMetricIdentifier, String exitPointName, AExitComponent exitComponent) {
        super(reportingComponentID, null, type, exitPointType, toComponent, exitPointName, exitComponent);
        this.customMetricName = customMetricName;
        this.addTypeToMetricIdentifier = addTypeToMetricIdentifier;
    }

    /**
     * Generates the metric id for the business transaction counter.
     * The metric name is the custom metric name, optionally followed by the type id.
     *
     * @return AgentRawMetricIdentifier  - The AgentRawMetricIdentifier associated with this counter.
     */
    @Override
    public final AgentRawMetricIdentifier generateMetricIdentifier() {

        CategoryNav metricPrefix = generateMetricPrefix();

        // A null customMetricName makes this StringBuilder constructor throw, so a counter must
        // have its name set before an identifier is built.
        StringBuilder suffix = new StringBuilder(this.customMetricName);

        if (this.addTypeToMetricIdentifier) {
            suffix.append(" ");
            // With the flag set, the counter type id follows after one space, as in "name ID".
            suffix.append(BTPerformanceCounterTypeHelper.getID(type));
        }


        PerformanceCounter counterString = new PerformanceCounter(metricPrefix, suffix.toString());

        if (logger.isTraceEnabled()) {
            logger.trace("Component Exit Call Method Metric generated [" + counterString + "]");
        }
        return MetricCounterUtil.generateMetricIdentifier(counterString.getStringRepresentation(), type);
    }

    @Override
    public AgentRawMetricIdentifier[] generateOtherMetricIdentifiers() {
        // Foreign components get no extra metric; only own components also report under the
        // backends prefix.
        boolean isforeignComponent = ExitComponentHelper.isForeignComponent(exitComponent);
        if (isforeignComponent) {
            return new AgentRawMetricIdentifier[0];
        }

        CategoryNav metricPrefix = new CategoryNav(BusinessTransactionMetrics.BACKENDS_METRICS_PREFIX);

        StringBuilder suffix = new StringBuilder(this.customMetricName);

        if (this.addTypeToMetricIdentifier) {
            suffix.append(" ");
            suffix.append(BTPerformanceCounterTypeHelper.getID(type));
        }

        // The target component is added as a link under the backends prefix, so the same custom
        // metric is also filed per target component.
        metricPrefix.addMetricLink("Component:" + toComponent);
        return new AgentRawMetricIdentifier[]{MetricCounterUtil.generateMetricIdentifier(
                metricPrefix.getStringRepresentation() + suffix.toString(), type)};
    }


    @Override
    public int hashCode() {
        int superCode = super.hashCode();

        int result = 17;
        // Builds on the superclass hash, so counters equal by equals always share a hash;
        // addTypeToMetricIdentifier is in neither.
        result = 37 * result + superCode;

        if (customMetricName != null) {
            result = 37 * result + customMetricName.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof ComponentExitCallCustomMetricCounter)) {
            return false;
        }

        ComponentExitCallCustomMetricCounter other = (ComponentExitCallCustomMetricCounter) o;

        // The superclass equals is given the other counter, and the custom names may both be null.
        return super.equals(other) && StringOperations.eqOrNull(this.customMetricName, other.customMetricName);


    }

    /**
     * Provides a String representation of this counter for debugging purposes.
     *
     * @return String - The String representation.
     */
    @Override
    public String toString() {
        return super.toString() + "Exit Call From[" + reportingComponentID + "] to [" + getToComponent() + "]";
    }

    /**
     * One spare counter per thread; get takes it out and release puts it back, so a thread never
     * has two users of the same instance.
     */
    static final ClearableThreadLocal<ComponentExitCallCustomMetricCounter> cache = new ClearableThreadLocal<ComponentExitCallCustomMetricCounter>();

    public static ComponentExitCallCustomMetricCounter get(long reportingComponentID, String asyncActivityAddId,
                                                           BTPerformanceCounterType type, TransactionExitPointType exitPointType,
                                                           String toComponent, String customMetricName,
                                                           boolean isMethod, String customExitPointId, AExitComponent exitComponent) {
        // With nothing cached a new counter is built, and asyncActivityAddId is not passed on to
        // it, unlike the reuse path.
        ComponentExitCallCustomMetricCounter cachedCounter = cache.get();
        if (cachedCounter == null) {
            return new ComponentExitCallCustomMetricCounter(reportingComponentID,
                    type,
                    exitPointType,
                    toComponent,
                    customMetricName,
                    isMethod,
                    customExitPointId,
                    exitComponent);
        }
        return setValues(cachedCounter, reportingComponentID, asyncActivityAddId, type, exitPointType, toComponent, customMetricName, isMethod, customExitPointId, exitComponent);
    }

    private static ComponentExitCallCustomMetricCounter setValues(ComponentExitCallCustomMetricCounter cachedCounter,
                                                                  long reportingComponentID, String asyncActivityAddId,
                                                                  BTPerformanceCounterType type, TransactionExitPointType exitPointType,
                                                                  String toComponent, String customMetricName, boolean isMethod,
                                                                  String exitPointName, AExitComponent exitComponent) {

        // The slot is emptied before reuse so a nested get on this thread builds a new counter
        // instead of handing out this one again.
        cache.set(null);
        cachedCounter.reportingComponentID = reportingComponentID;
        cachedCounter.asyncActivityAddId = asyncActivityAddId;
        cachedCounter.type = type;
        cachedCounter.exitType = exitPointType;
        cachedCounter.toComponent = toComponent;
        cachedCounter.customMetricName = customMetricName;
        cachedCounter.addTypeToMetricIdentifier = isMethod;
        cachedCounter.customExitPointId = exitPointName;
        cachedCounter.exitComponent = exitComponent;
        return cachedCounter;
    }

    @Override
    public void release() {
        // Only recyclable counters are returned, and only into an empty slot; a second release
        // while one is cached leaves this counter to the collector.
        if (canRecycleField && cache.get() == null) {
            recycle();
            cache.set(this);
        }
    }

    @Override
    protected void recycle() {
        super.recycle();

        // Reset to a state that setValues fully overwrites on the next reuse.
        this.customMetricName = null;
        this.addTypeToMetricIdentifier = false;
    }

}
