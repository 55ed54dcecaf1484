/*
 * Adds end-user monitoring counter labels on top of the base set, for the delegates that extend
 * this class.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;

import java.util.Map;

public abstract class AAppAgentDelegate extends AAgentDelegate {

    public AAppAgentDelegate() {
        super();
    }

    @Override
    public void setBTPerfCounters(Map<BTPerformanceCounterType, String> perfCounters) {
        // Calling super first fills in the base labels, then the seven end-user entries are added;
        // because put replaces, an entry added here would win over a base label with the same key.
        super.setBTPerfCounters(perfCounters);

        perfCounters.put(BTPerformanceCounterType.EUM_EUART, "End User Average Response Time (ms)");
        perfCounters.put(BTPerformanceCounterType.EUM_RENDERTIME, "End User Page Render Average Response Time (ms)");
        perfCounters.put(BTPerformanceCounterType.EUM_SLOW, "End User Slow Requests Per Minute");
        perfCounters.put(BTPerformanceCounterType.EUM_NETWORK_ART, "End User Network Average Response Time (ms)");
        perfCounters.put(BTPerformanceCounterType.EUM_DOWNLOAD_TIME, "End User Download Average Response Time (ms)");
        perfCounters.put(BTPerformanceCounterType.EUM_DOWNLOAD_SIZE, "End User Average Download Size (bytes)");
        perfCounters.put(BTPerformanceCounterType.EUM_VSLOW, "End User Very Slow Requests Per Minute");

    }

}
