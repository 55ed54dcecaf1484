/*
 * Records metrics for a finished backend (exit) call of a business transaction, and custom metrics
 * on custom exit points. Each report looks up a counter keyed by the reporting component ID from
 * TransactionMonitoringService, the metric type, the caller chain, the exit type and the backend.
 * It then passes that counter to the transaction-level reporter, the component-level reporter, or
 * both. The two reporters are injected once and shared by every call, and the class holds no other
 * state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTExitCallCustomMetricCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTExitCallPerformanceCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentExitCallCustomMetricCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

public class BackendCallHandler
{

    private final ComponentMetricReporter componentMetricReporter;
    private final TransactionMetricReporter transactionMetricReporter;

    /**
     * Both reporters are stored as given, and a null one causes a NullPointerException as soon as
     * a method that uses it runs.
     */
    public BackendCallHandler(ComponentMetricReporter componentMetricReporter, TransactionMetricReporter transactionMetricReporter)
    {
        this.componentMetricReporter = componentMetricReporter;
        this.transactionMetricReporter = transactionMetricReporter;
    }

    /**
     * Reports a single call by forwarding to the private overload with callCount and
     * errorCallCount both set to 1. With isResponseTimeAndErrorReporter set, one completed call
     * adds 1 to calls per minute and, when exception is true, 1 to errors per minute.
     */
    public void endBackendInvocation(AgentBusinessTransaction bt, int totalTime, String backendComponentName,
            TransactionExitPointType exitPointType, List<ComponentLink> callerChain,
            boolean exception, boolean isResponseTimeAndErrorReporter, AExitComponent exitComponent)
    {
        endBackendInvocation(bt, totalTime, backendComponentName, exitPointType, callerChain, exception,
                isResponseTimeAndErrorReporter, 1, 1, exitComponent);
    }

    private void endBackendInvocation(AgentBusinessTransaction bt, int totalTime, String backendComponentName,
            TransactionExitPointType exitPointType, List<ComponentLink> callerChain,
            boolean exception, boolean isResponseTimeAndErrorReporter, int callCount, int errorCallCount, AExitComponent exitComponent)
    {
        // The call count goes first. It and the response-time and error steps below touch the
        // transaction reporter only when isResponseTimeAndErrorReporter is true, so a
        // non-reporting caller leaves transaction-level metrics unchanged.
        incrementBackendCallCount(bt, exitPointType, callerChain, backendComponentName, isResponseTimeAndErrorReporter, callCount, exitComponent);
        if (isResponseTimeAndErrorReporter)
        {
            reportTimeTakenForBackend(bt, exitPointType, callerChain, backendComponentName, totalTime, exitComponent);
            reportError(bt, exitPointType, callerChain, backendComponentName, exception, errorCallCount, exitComponent);
        }
        // The component-level occurrence is recorded in every case, with the flag, counts, time
        // and exception passed through for the component reporter to use.
        componentMetricReporter.addToComponentExitCallOccurrence(callerChain, exitPointType, backendComponentName, totalTime, exception, isResponseTimeAndErrorReporter, callCount, errorCallCount);
    }

    public void reportCustomExitCallCustomMetric(AgentBusinessTransaction bt, TransactionExitPointType exitType,
                                                 List<ComponentLink> callerChain, String backendComponentName,
                                                 String customMetricName,
                                                 BTPerformanceCounterType type,
                                                 long value, long customExitPointId, AExitComponent exitComponent)
    {

        // The reporting component ID is read on each call, so every counter is keyed by whatever
        // component ID the service returns at that moment.
        long reportingComponentID = TransactionMonitoringService.getComponentID();
        String customExitPointIdStr = String.valueOf(customExitPointId);
        BTExitCallCustomMetricCounter btCustomMetricCounter = BTExitCallCustomMetricCounter.get(reportingComponentID,
                type, callerChain, exitType,
                backendComponentName, customMetricName, false, customExitPointIdStr, exitComponent);

        // The component counter takes the same keys as the transaction counter above, except that
        // it gets null where the transaction counter gets the caller chain. The same value is then
        // reported to both reporters.
        ComponentExitCallCustomMetricCounter componentExitCallCustomMetricCounter = ComponentExitCallCustomMetricCounter.get(reportingComponentID,
                null, type, exitType, backendComponentName, customMetricName, false, customExitPointIdStr, exitComponent);

        transactionMetricReporter.reportCustomExitPointCustomMetricCounter(bt, btCustomMetricCounter, value);
        componentMetricReporter.reportCustomExitPointCustomMetricCounter(componentExitCallCustomMetricCounter, value);

    }

    /**
     * This variant is keyed by an ExitCallInfo instead of a backend name. It builds only the
     * transaction-level counter, so unlike the overload above it reports nothing at component
     * level.
     */
    public void reportCustomExitCallCustomMetric(AgentBusinessTransaction bt, TransactionExitPointType exitType,
                                                 List<ComponentLink> callerChain, ExitCallInfo exitCallInfo,
                                                 String customMetricName,
                                                 BTPerformanceCounterType type,
                                                 long value, long customExitPointId, AExitComponent exitComponent)
    {

        long reportingComponentID = TransactionMonitoringService.getComponentID();
        String customExitPointIdStr = String.valueOf(customExitPointId);
        BTExitCallCustomMetricCounter btCustomMetricCounter = BTExitCallCustomMetricCounter.get(reportingComponentID,
                type, callerChain, exitType,
                exitCallInfo, customMetricName, false, customExitPointIdStr, exitComponent);

        transactionMetricReporter.reportCustomExitPointCustomMetricCounter(bt, btCustomMetricCounter, value);

    }

    private void incrementBackendCallCount(AgentBusinessTransaction bt, TransactionExitPointType exitType,
                                           List<ComponentLink> callerChain, String backendComponentName, boolean isResponseTimeAndErrorReporter, int callCount, AExitComponent exitComponent)
    {
        long reportingComponentID = TransactionMonitoringService.getComponentID();

        // Calls per minute grow by callCount only for the response-time-and-error reporter;
        // otherwise this method does nothing.
        if (isResponseTimeAndErrorReporter)
        {
            BTExitCallPerformanceCounter callsPerMinCounter = BTExitCallPerformanceCounter.get(reportingComponentID,
                    BTPerformanceCounterType.CALLS_PER_MIN,
                    callerChain,
                    exitType,
                    backendComponentName, exitComponent);
            transactionMetricReporter.addToOccurrenceRate(bt, callsPerMinCounter, callCount);

        }
    }

    private void reportTimeTakenForBackend(AgentBusinessTransaction bt,
                                           TransactionExitPointType exitType,
                                           List<ComponentLink> callerChain,
                                           String backendComponentName, int timeTaken, AExitComponent exitComponent)
    {

        long reportingComponentID = TransactionMonitoringService.getComponentID();


        // Response time goes to an AVERAGE_RESPONSE_TIME counter, and the reporter is given this
        // call's totalTime exactly as it was passed into endBackendInvocation.
        BTExitCallPerformanceCounter timeTakenCounter = BTExitCallPerformanceCounter.get(reportingComponentID,
                BTPerformanceCounterType.AVERAGE_RESPONSE_TIME,
                callerChain,
                exitType,
                backendComponentName, exitComponent);


        transactionMetricReporter.reportTimeTaken(bt, timeTakenCounter, timeTaken);
    }

    private void reportError(AgentBusinessTransaction bt,
                             TransactionExitPointType exitType,
                             List<ComponentLink> callerChain,
                             String backendComponentName,
                             boolean thrownException, int errorCallCount, AExitComponent exitComponent)
    {

        long reportingComponentID = TransactionMonitoringService.getComponentID();

        // Errors per minute grow by errorCallCount only when the call threw. Through the public
        // entry point that is 1 per failed call, and a successful call adds nothing here.
        if (thrownException)
        {
            BTExitCallPerformanceCounter errorsPerMinCounter = BTExitCallPerformanceCounter.get(reportingComponentID,
                    BTPerformanceCounterType.ERRORS_PER_MIN,
                    callerChain,
                    exitType,
                    backendComponentName, exitComponent);
            transactionMetricReporter.addToOccurrenceRate(bt, errorsPerMinCounter, errorCallCount);
        }
    }

}
