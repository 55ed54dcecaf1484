/*
 * Declares threshold work for business transactions: calculating per-minute slow thresholds,
 * holding them by BT id and checking measured values against them. Response time, EUM values and
 * ETE latency each have their own evaluation method, and a run method lets the calculator be
 * driven periodically.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ThresholdCompareResult;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTCurrentMinuteThresholds;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.RequestThreshold;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

public interface IBTThresholdCalculator {

    /**
     * Gets the current minute BT slow thresholds
     */
    public  BTCurrentMinuteThresholds  getCurrentMinuteThreshold(AgentBusinessTransaction atb);

    /**
     * Checks the response time against the thresholds
     */
    public  ThresholdCompareResult evaluateThreshold(AgentBusinessTransaction atb, int duration);



    /**
     * The no-argument run fits scheduling as a task that refreshes the thresholds.
     */
    public void run();

    public String getSummaryMessageForEvaluationType(RequestThreshold threshold);

    /**
     * The map is keyed by BT id and is the store that getCurrentMinuteThreshold and the evaluate
     * methods can draw on.
     */
    public ADConcurrentHashMap<Long, BTCurrentMinuteThresholds> getCalculatedThresholds();

    public void calculateThresholds(AgentBusinessTransaction eumBT);

    /**
     * Takes a bare BT id instead of an AgentBusinessTransaction, so the caller needs only the id.
     */
    public ThresholdCompareResult evaluateEUMThreshold(long eumBTId, int value);

    public ThresholdCompareResult evaluateETELatencyThreshold(AgentBusinessTransaction atb, int value);

}
