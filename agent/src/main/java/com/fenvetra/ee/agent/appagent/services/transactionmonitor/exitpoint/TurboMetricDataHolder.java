/*
 * Keeps two performance data holders for one turbo exit point and flushes both through the
 * parent's flushMetrics. Setup counts as done once the second holder passed to setupDataHolders is
 * not null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.GeneralPerformanceDataHolder;

public class TurboMetricDataHolder extends MetricDataHolder {

    private GeneralPerformanceDataHolder componentDataHolder;
    private GeneralPerformanceDataHolder btPerfDatafHolder;

    @SuppressWarnings("NullableProblems")
    public TurboMetricDataHolder() {
        // The parent receives null and false; the working holders arrive later through
        // setupDataHolders.
        super(null, false);
    }

    @Override
    public void flushMetrics() {
        flushMetrics(componentDataHolder);
        flushMetrics(btPerfDatafHolder);
    }

    public boolean isPerfCounterSet() {
        return btPerfDatafHolder != null;
    }


    public void setupDataHolders(GeneralPerformanceDataHolder componentDataHolder, GeneralPerformanceDataHolder btPerfDatafHolder) {
        this.componentDataHolder = componentDataHolder;
        this.btPerfDatafHolder = btPerfDatafHolder;
    }
}
