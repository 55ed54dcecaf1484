/*
 * Periodically registers locally counted error entries with the controller and reports their
 * per-minute error counts, running on a scheduled executor rather than on the instrumented thread.
 * Subclasses supply the logger, the registration channel and the shared maps and counter, while
 * this class owns the schedule and the run loop. On each run with controller communication active
 * and a positive unregistered count, the entries from getAddToRegister are sent and each returned
 * name that has a local ErrorValue gets its controller id stored, is marked registered and lowers
 * the count. The ErrorProcessor then receives the returned mapping, and reportMetrics sends and
 * resets the counter of every registered name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.ErrorValue;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADIterator;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Asynchronous message processor. This ensures that the instrumented thread is not used to process addition and processing of error
 * messages to the controller.
 */
public abstract  class AMessageProcessor implements IAgentRunnable {
    /**
     * The first run comes 5 seconds after construction, and each later run starts 60 seconds after
     * the previous one ends.
     */
    private static final int INITIAL_RUN_DELAY_IN_SECONDS = 5;
    private static final int RUN_INTERVAL_IN_SECONDS = 60;
    private IConfigurationChannel configChannel;
    private ErrorProcessor errorProcessor;
    /**
     * Handle returned by the scheduler; here it is only logged.
     */
    private IAgentScheduledFuture future;


    /**
     * Leaves configChannel null and schedules nothing, so a call to run returns at once.
     */
    protected AMessageProcessor() {
    }

    /**
     * Constructs a <code>MessageProcessor<code> and schedules it to run with a fixed delay
     * on the given executor.
     *
     * @param configChannel the configuration channel for this agent
     * @param exec          the {@link IAgentScheduledExecutorService} that will periodically schedule the update
     *                      tasks and report error messages.
     */
    protected AMessageProcessor(IConfigurationChannel configChannel, ErrorProcessor errorProcessor,
                                           IAgentScheduledExecutorService exec) {
        this.configChannel = configChannel;
        this.errorProcessor = errorProcessor;
        // With a fixed delay, a slow registration call pushes later runs back instead of letting
        // them overlap.
        this.future = exec.scheduleWithFixedDelay(this, INITIAL_RUN_DELAY_IN_SECONDS, RUN_INTERVAL_IN_SECONDS, AgentTimeUnit.SECONDS);
        getLogger().info(getImplementationName() + " is scheduled to run: " + future);
    }

    protected abstract IADLogger getLogger();
    protected abstract ADDRegistrationChannel getRegistrationChannel();
    /**
     * Name to controller-assigned id; its keys decide which names reportMetrics reports.
     */
    protected abstract ADConcurrentHashMap<String, ADLong> getRegisteredADDsFromControllerContextVsId();
    protected abstract ADConcurrentHashMap<String, ErrorValue> getAddNameVsCounter();
    /**
     * Count of names still waiting for an id; run skips registration while it is zero or below.
     */
    protected abstract IAgentAtomicInteger getUnregisteredCount();
    protected abstract String getImplementationName();
    protected abstract List<ApplicationDiagnosticData> getAddToRegister();
    public abstract void unregisterAddIds(Set<Long> addIds);

    /**
     * Reports under the controller id of each registered name that also has an ErrorValue.
     * getAndSet(0) reads and zeroes in one step, so errors counted concurrently land in the next
     * report instead of being lost; a counter at 7 is reported as 7 and left at 0.
     */
    protected void reportMetrics() {
        ApplicationMetricReporter metricReporter = TransactionMonitoringService.getTransactionMonitor().getApplicationMetricReporter();
        ADIterator<String> keys = getRegisteredADDsFromControllerContextVsId().keySetIterator();
        while (keys.hasNext()) {
            String key = keys.next();
            ErrorValue errorValue = getAddNameVsCounter().get(key);
            if (errorValue != null) {
                metricReporter.reportError(getRegisteredADDsFromControllerContextVsId().get(key).get(), errorValue.getPerMinuteErrorCounter().getAndSet(0));
            }
        }
    }

    @SuppressWarnings({"CaughtExceptionImmediatelyRethrown"})
    public void run() {
        // Stays 0 unless debug logging is on, so the clock is read only when the timing will be
        // logged.
        long startTime = 0;
        try {
            // The finally block still runs on this early return.
            if (configChannel == null || !configChannel.isControllerCommunicationActive()) {
                return;
            }
            if (getLogger().isDebugEnabled()) {
                startTime = ClockUtils.getCurrentTime();
            }
            if (getUnregisteredCount().get() > 0 && configChannel.isControllerCommunicationActive()) {
                List<ApplicationDiagnosticData> addToRegister = getAddToRegister();

                if (addToRegister.size() > 0) {
                    // The whole pending list goes in one call; only names the controller verifies
                    // come back in the map.
                    ADDRegistrationResponse output = getRegistrationChannel().registerWithController(addToRegister, getLogger());
                    Map<String, Long> registeredAdds = output.getVerifiedRegisteredADDs();
                    if (registeredAdds != null) {
                        for (String key: registeredAdds.keySet()){
                            ErrorValue errorValue = getAddNameVsCounter().get(key);
                            // A returned name with no local ErrorValue is neither stored nor
                            // counted, though it still reaches the ErrorProcessor with the full
                            // map.
                            if (errorValue == null) {
                                continue;
                            }
                            getLogger().info("Registering " + key + ", " + registeredAdds.get(key)); //We only need this info at the time of registration
                            getRegisteredADDsFromControllerContextVsId().put(key, new ADLong(registeredAdds.get(key)));
                            errorValue.setRegistered(true);
                            // One decrement per registered name, so the count reaches zero once
                            // every pending name has an id.
                            getUnregisteredCount().decrementAndGet();
                        }
                        errorProcessor.updateErrorKeyFromControllerToLocalMap(registeredAdds);
                    }
                }
            }

            // Runs even when registration was skipped or returned nothing, so names registered
            // earlier keep being reported.
            reportMetrics();
        } catch (Throwable e) {
            // The throwable is logged here rather than thrown out of run.
            getLogger().error("Error in registering and/or reporting agent error messages", e);
        } finally {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Total Time taken in processing messages = " + (ClockUtils.getCurrentTime() - startTime));
            }
        }
    }
}
