/*
 * Suspends dev mode when calls per minute get too high. The constructor registers the monitor as
 * an observer of the metric service's MetricReporter. On each notification, update reads the last
 * aggregated calls-per-minute value. If that value is at or above DevModeConfig's threshold, it
 * sends a WARN agent event to the controller and turns dev mode off through updateDevModeSetting.
 * unregister removes the observer.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.ErrorSender;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricReporter;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.Observable;
import java.util.Observer;

/**
 *
 * Listen for CPM metric. If CPM crosses the configured threshold, suspend the dev mode instrumentation
 * Notify the controller about the suspension via agent event
 */
class DevModeMonitor implements Observer
{
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.DevModeMonitor");

    private MetricReporter metricReporter;
    private final DevModeConfig devModeConfig;

    DevModeMonitor(IMetricHandler metricHandler, DevModeConfig devModeConfig)
    {
        this.devModeConfig = devModeConfig;
        this.metricReporter = metricHandler.getMetricService().getMetricReporter();
        metricReporter.addObserver(this);
    }

    @Override
    public void update(final Observable o, final Object arg)
    {
        // get current minute CPM value
        final long cpmValue = TransactionMonitoringService.getTransactionMonitor()
                .getComponentMetricReporter()
                .getComponentPerformanceDataHolder()
                .getCallsPerMinReporter(null)
                .getLastAggregatedValue();

        // The comparison is inclusive: with the default threshold 500, a reading of 500 suspends
        // and 499 does not. The notification argument is not used; only the reporter's current
        // value counts.
        if (cpmValue >= devModeConfig.getDevModeSuspendCPMValue())
        {
            // send an agent event
            sendEventToController(devModeConfig.getDevModeSuspendCPMValue(), cpmValue);
            // Turning dev mode off notifies DevModeConfig's observers only if it was on.
            devModeConfig.updateDevModeSetting(false);
        }
    }

    private void sendEventToController(final int devModeSuspendValue, final long currentCPM)
    {
        final String summary = String.format(
                "Dev Mode suspended because current CPM %d exceeds suspend threshold %d", currentCPM, devModeSuspendValue);

        // The summary carries both numbers, for example "current CPM 620 exceeds suspend threshold
        // 500".
        AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(),
                NotificationSeverity.WARN, EventType.AGENT_EVENT, null, summary);
        if (logger.isDebugEnabled())
        {
            logger.debug(summary);
        }
        // The subtype sets this event apart from other AGENT_EVENT notifications.
        eventData.setSubType("DEV_MODE_DISABLED_BY_AGENT");

        IAgentScheduledExecutorService scheduler = AgentSchedulerManager.getAgentGlobalScheduler();
        new ErrorSender(eventData, scheduler).attemptToSend();
    }

    /**
     * Stops update calls from the metric reporter.
     */
    void unregister()
    {
        if (metricReporter != null)
        {
            metricReporter.deleteObserver(this);
        }
    }

}
