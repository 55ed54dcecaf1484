/*
 * Periodically measures the deep memory size of tracked objects and publishes each one as an
 * average metric in whole megabytes. Each run merges the class, method and static-field object
 * maps. It then either recomputes every size with the calculator or republishes the value last
 * cached under each metric name. The maps and the name set are stored by reference from the
 * constructor, so their contents at run time decide what gets reported. The enable flag and the
 * interval are read from AgentDiagnosticConfig on every run.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.memory;

import com.appdynamics.apm.appagent.api.IMetricAndEventReporter;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.AgentDiagnosticConfig;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.memory.IMemoryCalculator;
import com.fenvetra.ee.util.memory.MemoryCalculatorFactory;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public class SizeReporter implements IAgentRunnable {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.diagnostics.SizeReporter");
    private IServiceContext serviceContext;
    private int iteration;
    private Map<String, Long> objectSizeCache;
    private MemoryCalculatorFactory calcFactory;
    /**
     * Divisor from the calculator's size to megabytes, using decimal megabytes and integer
     * division, so 2,500,000 becomes 2.
     */
    private int factor = 1000 * 1000; //MB

    private Map<Object, String> classObjectsToTrack;
    private Map<Object, String> methodObjectsToTrack;
    private Map<Object, String> fieldObjectsToTrack;
    private Set<String> objectNamesToLog;

    public SizeReporter(IServiceContext serviceContext, Map<Object, String> methodObjectsToTrack, Map<Object, String> fieldObjectsToTrack, Map<Object, String> classObjectsToTrack,
                        Set<String> objectNamesToLog, MemoryCalculatorFactory calcFactory) {
        this.serviceContext = serviceContext;
        this.classObjectsToTrack = classObjectsToTrack;
        this.methodObjectsToTrack = methodObjectsToTrack;
        this.fieldObjectsToTrack = fieldObjectsToTrack;
        this.objectNamesToLog = objectNamesToLog;
        this.calcFactory = calcFactory;
        this.iteration = 0;
        // Keyed by metric name, so two objects that share a name also share one cached size.
        objectSizeCache = new HashMap<String, Long>();
    }

    @Override
    public void run() {
        // Nothing is reported while the monitor is off or all three maps are empty; the iteration
        // counter is also left unchanged in that case.
        if (!AgentDiagnosticConfig.isMemoryMonitorEnabled() || (methodObjectsToTrack.isEmpty() && fieldObjectsToTrack.isEmpty() && classObjectsToTrack.isEmpty())) {
            if (logger.isDebugEnabled()) {
                logger.debug("Not reporting metrics MemoryMonitor[" + AgentDiagnosticConfig.isMemoryMonitorEnabled() + "], objcts[" + methodObjectsToTrack.size() + "]");
            }
            return;
        }
        try {
            IMetricAndEventReporter reporter = serviceContext.getKernel().getLifeCycleManager().getMetricAndEventPublisher();
            // Sizes are recomputed when the counter is a multiple of the interval. With an
            // interval of 3, runs go 0 (compute), 1 (cached), 2 (cached), 3 (compute). The reset
            // keeps the counter from growing without bound. An interval of zero makes the modulo
            // throw ArithmeticException, which the catch below only logs.
            boolean reportCurrent = ((iteration % AgentDiagnosticConfig.getMemoryMonitorInterval()) == 0);
            if (reportCurrent) {
                iteration = 0;
            }
            // Identity keys mean an object found in several maps is reported once, under the name
            // from the last map that holds it, so field names win over method and class names.
            IdentityHashMap<Object, String> objectsToReport = new IdentityHashMap<Object, String>();
            objectsToReport.putAll(classObjectsToTrack);
            objectsToReport.putAll(methodObjectsToTrack);
            objectsToReport.putAll(fieldObjectsToTrack);

            IMemoryCalculator calculator = calcFactory.getCalculator();
            for (Object obj : objectsToReport.keySet()) {
                String metricName = objectsToReport.get(obj);
                if (reportCurrent) {
                    reportCurrentMetric(reporter, calculator, obj, metricName);
                } else {
                    reportlastMinuteMetric(reporter, metricName);
                }
            }
            // Reached only on success, so a failed run does not advance the schedule.
            iteration++;
        } catch (Throwable t) {
            logger.error("Error in reporting object size ", t);
        }
    }

    private void reportlastMinuteMetric(IMetricAndEventReporter reporter, String metricName) {
        // Before the first computation for a name there is no cached value, and nothing is
        // reported.
        Long size = objectSizeCache.get(metricName);
        if (size != null) {
            reporter.reportAverageMetric(metricName, size);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Reporting last minute metrics for " + metricName + ", size=" + size);
        }
    }

    private void reportCurrentMetric(IMetricAndEventReporter reporter, IMemoryCalculator calculator, Object obj, String metricName) {
        long startTime = System.currentTimeMillis();
        // The calculator is shared across the loop, so logging is switched on or off for each
        // object before its size is computed.
        calculator.enableObjectDumpLogging(objectNamesToLog.contains(metricName));
        long memSizeInMB = calculator.deepSize(obj, metricName, -1L) / factor;
        objectSizeCache.put(metricName, memSizeInMB);
        reporter.reportAverageMetric(metricName, memSizeInMB);
        if (logger.isDebugEnabled()) {
            logger.debug("For " + metricName + " reported size=" + memSizeInMB + " MB, time taken to compute=" + (System.currentTimeMillis() - startTime));
        }
    }
}
