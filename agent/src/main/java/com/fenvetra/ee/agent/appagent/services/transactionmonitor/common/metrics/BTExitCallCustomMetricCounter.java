/*
 * Keys a custom metric on a business transaction's exit call by adding a custom metric name, and a
 * flag for appending the counter type's ID, to the fields of BTExitCallPerformanceCounter.
 * generateMetricIdentifier builds the path from the BT root, an "Exit Call" link named by the exit
 * point name or the exit type, a "To" link with the formatted target component, and a suffix of
 * the custom name. The static get factories reuse one cached instance per thread: get reads it
 * from a ClearableThreadLocal, setValues empties that slot and overwrites every field, and release
 * recycles the instance back into the slot. Because of this, a counter must not be used after
 * release, since the next get on the same thread overwrites it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitComponentHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.List;

public final class BTExitCallCustomMetricCounter extends BTExitCallPerformanceCounter {
    /**
     * The name and flag are not final because setValues and recycle overwrite them when an
     * instance is reused.
     */
    private String customMetricName;
    private boolean addTypeToMetricIdentifier;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BTExitCallCustomMetricCounter");

    public BTExitCallCustomMetricCounter(final long reportingComponentID,
        final BTPerformanceCounterType counterType,
        final List<ComponentLink> callerChain,
        final TransactionExitPointType exitPointType,
        final String toComponent,
        final AExitComponent exitComponent,
        final String customMetricName,
        final boolean addTypeToMetricIdentifier) {
        // The exit point name is passed as null, so generateMetricIdentifier falls back to the
        // exit type's name for the "Exit Call" link.
        super(reportingComponentID, counterType, callerChain, exitPointType, null, toComponent, exitComponent);
        this.customMetricName = customMetricName;
        this.addTypeToMetricIdentifier = addTypeToMetricIdentifier;
    }

    public BTExitCallCustomMetricCounter(final long reportingComponentID,
        final BTPerformanceCounterType type,
        final List<ComponentLink> callerChain,
        final TransactionExitPointType exitType,
        final  String toComponent,
        final String customMetricName,
        final boolean addTypeToMetricIdentifier,
        final String exitPointName,
        final AExitComponent exitComponent) {
        super(reportingComponentID, type, callerChain, exitType, exitPointName, toComponent, exitComponent);
        this.customMetricName = customMetricName;
        this.addTypeToMetricIdentifier = addTypeToMetricIdentifier;
    }

    public BTExitCallCustomMetricCounter(final long reportingComponentID,
        final BTPerformanceCounterType type,
        final List<ComponentLink> callerChain,
        final TransactionExitPointType exitType,
        final ExitCallInfo exitCallInfo,
        final String customMetricName,
        final boolean addTypeToMetricIdentifier,
        final String customExitPointName,
        final AExitComponent exitComponent) {
        // Uses the parent constructor that takes an ExitCallInfo in place of a toComponent string.
        super(reportingComponentID, type, callerChain, exitType, customExitPointName, exitCallInfo, exitComponent);
        this.customMetricName = customMetricName;
        this.addTypeToMetricIdentifier = addTypeToMetricIdentifier;
    }

    public BTExitCallCustomMetricCounter(final long reportingComponentID,
        final BTPerformanceCounterType type,
        final List<ComponentLink> callerChain,
        final TransactionExitPointType exitType,
        final ExitCallInfo exitCallInfo,
        final String customMetricName,
        final boolean addTypeToMetricIdentifier,
        final AExitComponent exitComponent) {
        super(reportingComponentID, type, callerChain, exitType, null, exitCallInfo, exitComponent);
        this.customMetricName = customMetricName;
        this.addTypeToMetricIdentifier = addTypeToMetricIdentifier;
    }

    public AgentRawMetricIdentifier generateMetricIdentifier(final long btID) {
        String formattedToComponent = ExitComponentHelper.constructFormattedExitComponentIdentifier(exitComponent, toComponent);
        CategoryNav metricPrefix = generateBTMetricRoot(btID);
        // When exitPointName is null, the category becomes the name EnumHelper gives for exitType.
        // Otherwise the custom exit point name is used as it is.
        String categoryName = (exitPointName == null ? EnumHelper.getName(exitType, exitType) : exitPointName);
        metricPrefix.addMetricLink("Exit Call", categoryName);

        metricPrefix.addMetricLink("To", formattedToComponent);

        // The null check comes here, not in the constructors, so a null name is stored quietly and
        // only fails once an identifier is generated. It then fails as an IllegalArgumentException
        // instead of the NullPointerException that StringBuilder would throw.
        if (customMetricName == null) {
            throw new IllegalArgumentException("customMetricName should never be null. In case of cep, ui ensures its not a null. ");
        }

        StringBuilder suffix = new StringBuilder(customMetricName);

        // With the flag set, the suffix is the custom name, a space, and the type's ID. Without
        // it, the suffix is the name alone.
        if (addTypeToMetricIdentifier) {
            suffix.append(" ");
            suffix.append(BTPerformanceCounterTypeHelper.getID(type));
        }

        PerformanceCounter counterString = new PerformanceCounter(metricPrefix, suffix.toString());

        if (logger.isTraceEnabled()) {
            logger.trace("BT Exit Call Metric Generated [" + counterString + "]");
        }

        return MetricCounterUtil.generateMetricIdentifier(counterString.getStringRepresentation(), type);
    }

    /**
     * Only customMetricName is added to the parent hash. addTypeToMetricIdentifier is left out of
     * both hashCode and equals.
     */
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (customMetricName != null ? customMetricName.hashCode() : 0);
        return result;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The check requires the exact same class, which matches this class being final.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        BTExitCallCustomMetricCounter that = (BTExitCallCustomMetricCounter) o;

        return StringOperations.eqOrNull(customMetricName, that.customMetricName);
    }

    /**
     * Overwrites every field of the given instance, including the ones it sets to null, so no
     * value from its previous use carries into the new identifier.
     */
    public static BTExitCallCustomMetricCounter setValues(BTExitCallCustomMetricCounter cachedCounter,
        final long reportingComponentID,
        final BTPerformanceCounterType type,
        final List<ComponentLink> callerChain,
        final TransactionExitPointType exitType,
        final String toComponent,
        final String customMetricName,
        final boolean isMethod,
        final ExitCallInfo exitCallInfo,
        final String exitPointName,
        final AExitComponent exitComponent) {
        if (cachedCounter == null) {
            throw new IllegalArgumentException("cachedCounter should never be null");
        }
        // Clearing the slot means that a second get on this thread, while this instance is still
        // in use, builds a new object and does not return this one again.
        cache.set(null);

        cachedCounter.reportingComponentID = reportingComponentID;
        cachedCounter.type = type;
        cachedCounter.callerChain = callerChain;
        cachedCounter.exitType = exitType;
        cachedCounter.toComponent = toComponent;
        cachedCounter.exitCallInfo = exitCallInfo;
        cachedCounter.exitPointName = exitPointName;
        cachedCounter.customMetricName = customMetricName;
        cachedCounter.addTypeToMetricIdentifier = isMethod;
        cachedCounter.exitComponent = exitComponent;
        return cachedCounter;
    }

    /**
     * Holds at most one idle counter per thread. The slot is empty while the instance is in use
     * and is filled again by release.
     */
    private static ClearableThreadLocal<BTExitCallCustomMetricCounter> cache = new ClearableThreadLocal<BTExitCallCustomMetricCounter>();

    /**
     * factory method modified to reuse object
     */
    public static BTExitCallCustomMetricCounter get(final long reportingComponentID,
        final BTPerformanceCounterType type,
        final List<ComponentLink> callerChain,
        final TransactionExitPointType exitType,
        final String toComponent,
        final String customMetricName,
        final boolean isMethod,
        final String exitPointName,
        final AExitComponent exitComponent) {

        // The slot is null on the first call on a thread, and again whenever the cached instance
        // has been handed out and not yet released.
        BTExitCallCustomMetricCounter cachedCounter = cache.get();

        if (cachedCounter == null) {
            return new BTExitCallCustomMetricCounter(reportingComponentID, type, callerChain, exitType, toComponent,
                customMetricName, isMethod, exitPointName, exitComponent);
        } else {
            // toComponent-based variant: exitCallInfo is passed as null, so an ExitCallInfo from a
            // previous use does not stay on the reused object.
            return setValues(cachedCounter, reportingComponentID, type, callerChain, exitType, toComponent,
                customMetricName, isMethod, null, exitPointName, exitComponent);
        }
    }

    /**
     * factory method modified to reuse object
     */
    public static BTExitCallCustomMetricCounter get(final long reportingComponentID,
        final BTPerformanceCounterType type,
        final List<ComponentLink> callerChain,
        final TransactionExitPointType exitType,
        final ExitCallInfo exitCallInfo,
        final String customMetricName,
        final boolean isMethod,
        final String exitPointName,
        final AExitComponent exitComponent) {
        BTExitCallCustomMetricCounter cachedCounter = cache.get();

        if (cachedCounter == null) {
            return new BTExitCallCustomMetricCounter(reportingComponentID, type, callerChain, exitType, exitCallInfo,
                customMetricName, isMethod, exitPointName, exitComponent);
        } else {
            // ExitCallInfo-based variant: toComponent is passed as null for the same reason.
            return setValues(cachedCounter, reportingComponentID, type, callerChain, exitType, null, customMetricName,
                isMethod, exitCallInfo, exitPointName, exitComponent);
        }
    }

    public String getCustomMetricName() {
        return customMetricName;
    }

    public boolean isAddTypeToMetricIdentifier() {
        return addTypeToMetricIdentifier;
    }

    @Override
    public void release() {
        // canRecycleField is inherited. When it is false the instance is never cached and is
        // simply left to be discarded.
        if (!canRecycleField) {
            return;
        }

        // Only an empty slot is filled. If another instance is already cached, this one is not
        // recycled and is dropped.
        if (cache.get() == null) {
            recycle();
            cache.set(this);
        }
    }

    @Override
    protected void recycle() {
        // The parent fields are cleared first, then this class's name and flag are reset to null
        // and false.
        super.recycle();
        this.customMetricName = null;
        this.addTypeToMetricIdentifier = false;
    }
}
