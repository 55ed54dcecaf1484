package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

/**
 * Told when the configured method of computing percentiles changes, so percentile aggregators
 * built with the old method can be replaced.
 */
public interface IPercentileMethodListener {

    /**
     * Carries no argument, so the listener has to read the new method itself.
     */
    void onPercentileMethodChange();
}
