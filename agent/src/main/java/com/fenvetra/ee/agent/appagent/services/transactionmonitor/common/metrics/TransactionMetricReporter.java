/*
 * Pushes values for business transaction performance counters into metric aggregators. Each
 * reporting method asks the transaction's performance data holder for the aggregator that matches
 * the counter, reports one value, then releases the counter. Type mismatch and overflow exceptions
 * thrown inside the try are logged as warnings and swallowed, so callers never see them. Error
 * metrics take a separate path through the holder's error data holder, using a counter built for
 * each pair of error id and transaction id.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TransactionMetricReporter
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.TransactionMetricReporter");

    /**
     * Default count used when an occurrence rate is reported without an explicit call count.
     */
    public static final int VALUE_ONE = 1;

    @Inject
    public TransactionMetricReporter()
    {
        super();
    }

    /**
     * Counts one occurrence. release() runs only after the lookup and report succeed; the catch
     * paths leave the counter unreleased.
     */
    public void addToOccurrence(AgentBusinessTransaction bt, BTPerformanceCounter performanceCounter)
    {
        try {
            IMetricAggregator aggregator = bt.getPerformanceDataHolder().safeGetMetricAggregator(performanceCounter);
            aggregator.report(1L);
            performanceCounter.release();
        }
        catch (MetricReporterTypeMismatchException e) {
            logger.warn("Metric Reporter type mismatch for metric [" + performanceCounter.toString() + "]", e);
        }
        catch (MetricOverflowException e) {
            logger.warn("Metric Size exceeded, could not create reporter for [" + performanceCounter.toString() + "]", e);
        }
    }

    /**
     * Convenience form that reports a call count of VALUE_ONE.
     */
    public void addToOccurrenceRate(AgentBusinessTransaction bt, BTPerformanceCounter performanceCounter)
    {
        addToOccurrenceRate(bt, performanceCounter, VALUE_ONE);
    }

    /**
     * Passes callCount to report as it is, for example 5 for five calls, rather than making one
     * report per call.
     */
    public void addToOccurrenceRate(AgentBusinessTransaction bt, BTPerformanceCounter performanceCounter, int callCount)
    {
        try {
            IMetricAggregator aggregator = bt.getPerformanceDataHolder().safeGetMetricAggregator(performanceCounter);
            aggregator.report(callCount);
            performanceCounter.release();
        }
        catch (MetricReporterTypeMismatchException e) {
            logger.warn("Metric Reporter type mismatch for metric [" + performanceCounter.toString() + "]", e);
        }
        catch (MetricOverflowException e) {
            logger.warn("Metric Size exceeded, could not create reporter for [" + performanceCounter.toString() + "]", e);
        }
    }

    /**
     * Follows the same lookup, report and release sequence, passing the custom exit point custom
     * metric value through unchanged as a long.
     */
    public void reportCustomExitPointCustomMetricCounter(AgentBusinessTransaction bt, BTPerformanceCounter btCounter, long value)
    {
        try {
            IMetricAggregator btAggregator = bt.getPerformanceDataHolder().safeGetMetricAggregator(btCounter);
            btAggregator.report(value);
            btCounter.release();
        } catch (MetricReporterTypeMismatchException e) {
            logger.warn("Metric Reporter type mismatch for metric [" + btCounter.toString() + "]", e);
        } catch (MetricOverflowException e) {
            logger.warn("Metric Size exceeded, could not create reporter for [" + btCounter.toString() + "]", e);
        }
    }

    /**
     * Timing values go through the two-argument report with true as the flag, unlike the
     * occurrence and rate methods above, which use the single-argument form.
     */
    public void reportTimeTaken(AgentBusinessTransaction bt, BTPerformanceCounter performanceCounter, long timeTaken)
    {
        try {
            IMetricAggregator aggregator = bt.getPerformanceDataHolder().safeGetMetricAggregator(performanceCounter);
            aggregator.report(timeTaken, true);
            performanceCounter.release();
        }
        catch (MetricReporterTypeMismatchException e) {
            logger.warn("Metric Reporter type mismatch for metric [" + performanceCounter.toString() + "]", e);
        }
        catch (MetricOverflowException e) {
            logger.warn("Metric Size exceeded, could not create reporter for [" + performanceCounter.toString() + "]", e);
        }

    }

    /**
     * Sends an explicit value through the flagged two-argument report, whereas the two-argument
     * addToOccurrence sends 1L through the single-argument one.
     */
    public void addToOccurrence(AgentBusinessTransaction bt, BTPerformanceCounter performanceCounter, int value)
    {
        try {
            IMetricAggregator aggregator = bt.getPerformanceDataHolder().safeGetMetricAggregator(performanceCounter);
            aggregator.report(value, true);
            performanceCounter.release();
        }
        catch (MetricReporterTypeMismatchException e) {
            logger.warn("Metric Reporter type mismatch for metric [" + performanceCounter.toString() + "]", e);
        }
        catch (MetricOverflowException e) {
            logger.warn("Metric Size exceeded, could not create reporter for [" + performanceCounter.toString() + "]", e);
        }
    }

    /**
     * Counts one error for the pair of error id and transaction id under the ERRORS_PER_MIN type.
     * The aggregator comes from the error data holder rather than from safeGetMetricAggregator,
     * and no counter is released afterwards.
     */
    public void reportError(AgentBusinessTransaction abt, IErrorObject errorObject) {
        // The guard keeps the string concatenation off the path when debug logging is off.
        if(logger.isDebugEnabled()){
            logger.debug("Reporting BT-Error metric - Error Id: " + errorObject.getId()+" BT-Id: "+abt.getId());
        }
        BTErrorADDMetricDataHolder btErrorADDMetricDataHolder = abt.getPerformanceDataHolder().getBtErrorADDMetricDataHolder();
        BTErrorADDPerformanceCounter counter = new BTErrorADDPerformanceCounter("Error", errorObject.getId(),abt.getId(), BTPerformanceCounterType.ERRORS_PER_MIN);
        // Stays null if either lookup exception is caught; the check below then logs a warning
        // instead of reporting.
        IMetricAggregator aggregator =null;
        try{
            aggregator = btErrorADDMetricDataHolder.getADDAggregator(counter);
        }catch(MetricReporterTypeMismatchException e) {
            logger.warn(" In Transaction MetricReporter.reportBTError :: Metric Reporter type mismatch for metric ["
                    + counter.toString() + "]" + e);
        } catch(MetricOverflowException e){
            logger.warn("In Transaction MetricReporter.reportBTError :: Metric Size exceeded, could not create reporter for [" + counter.toString() + "]" + e);
        }

        if(aggregator != null){
            aggregator.report(1L);
        }else{
            logger.warn(" In Transaction MetricReporter.reportBTError :: No matching Metric Aggregator found for metric ["+counter.toString()+"]");
        }

    }
}
