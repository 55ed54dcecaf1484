/*
 * Holds two node-level settings for percentile metrics through annotated property setters, and
 * registers itself with the config manager: whether percentile metrics are enabled, and which
 * percentile algorithm is in use. Listeners added through addPercentileMethodListener are called
 * only when the algorithm actually changes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IPercentileMethodListener;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles.PercentileMethod;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles.PercentileMethodUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "PercentileMethodProperty")
public class PercentileMethodProperty {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BT.PercentileMethodProperty");

    private static final int METHOD_1_INT = 1;
    private static final int METHOD_2_INT = 2;

    /**
     * Starts true; setDisablePercentileMetrics stores the inverse, so
     * disable-percentile-metrics=true makes isPercentileMetricsEnabled return false.
     */
    private final IAgentAtomicBoolean percentileMetricsEnabled = new AgentAtomicBooleanImpl(true);

    /**
     * Starts on method 1, so a first setPercentileMethod(1) changes nothing and calls no listener.
     */
    private final PercentileMethodUtil
            percentileMethod = new PercentileMethodUtil(PercentileMethod.METHOD_1_EXTENDED_PSQUARE_ALGORITHM);

    /**
     * A HashSet, so adding an equal listener twice still calls it only once per change.
     */
    private Set<IPercentileMethodListener> percentileMethodListeners = new HashSet<IPercentileMethodListener>();


    @Inject
    public PercentileMethodProperty(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    public void addPercentileMethodListener(IPercentileMethodListener percentileMethodListener) {
        percentileMethodListeners.add(percentileMethodListener);
    }

    @NodeProperty(key = "disable-percentile-metrics", defaultValue = "false", description = "Whether we disable the percentil metrics")
    public void setDisablePercentileMetrics(boolean disablePercentileMetrics) {
        percentileMetricsEnabled.set(!disablePercentileMetrics);
    }

    @NodeProperty(key = "percentile-method-option", defaultValue = "1", description = "This sets the percentile method. 1 is extended p2, 2 is quantile digest")
    public void setPercentileMethod(int value) {
        PercentileMethod newMethod;
        // Only 2 selects the quantile digest algorithm; 1 and any other value, such as 0 or 3,
        // fall back to extended P-square.
        switch (value) {
            case METHOD_2_INT:
                newMethod = PercentileMethod.METHOD_2_QUANTILE_DIGEST_ALGORITHM;
                break;
            case METHOD_1_INT:
            default:
                newMethod = PercentileMethod.METHOD_1_EXTENDED_PSQUARE_ALGORITHM;
                break;
        }

        // Comparing before setting means an unchanged value triggers no listener callbacks.
        if (newMethod != percentileMethod.get()) {
            logger.info("Percentile config changed to:" + newMethod);
            percentileMethod.set(newMethod);
            for (IPercentileMethodListener percentileMethodListener : percentileMethodListeners) {
                percentileMethodListener.onPercentileMethodChange();
            }
        }
    }

    public boolean isPercentileMetricsEnabled() {
        return percentileMetricsEnabled.get();
    }

    public PercentileMethod getPercentileMethod() {
        return percentileMethod.get();
    }
}
