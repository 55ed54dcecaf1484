/*
 * Builds the app agent's MetricGenerationService once, at injection time, and wires it to an
 * AppMetricAggregatorFactory, an AppAgentMetricSender subscriber, the configuration channel and
 * two kernel property keys. Two node properties can then adjust it at runtime. The metric cap is
 * forwarded to the aggregator factory. The timeslice queue length lives in an atomic integer that
 * the service was handed at construction, so changing it needs no rebuild.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.metrics;

import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.config.KernelProperties;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.eventgeneration.EventGenerationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.MetricGenerationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AppMetricAggregatorFactory;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;
import com.fenvetra.ee.util.system.SystemUtilsTranslateable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton()
@NodePropertyListener(id = "MetricGenerationServiceFactory")
public class MetricGenerationServiceFactory {

    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.METRICS.MetricHandler");


    /**
     * Number of MetricTimeSlices allowed to queue up before throwing away.
     */
    private static final int DEFAULT_METRIC_QUEUE_LENGTH = 2;
    /**
     * Used when the system property is not set. It matches the default declared on the max-metrics
     * node property.
     */
    public static final int DEFAULT_APP_AGENT_MAX_METRICS = 5000;
    /**
     * 60 * 1000 = 60000, passed to the service as its aggregation frequency.
     */
    private static final int AGGREGATION_FREQUENCY = 60 * 1000;
    /**
     * The service holds this same object, so a value written by setMetricPublishQueueLength is
     * seen by the service directly.
     */
    private final IAgentAtomicInteger queueLength = new AgentAtomicIntegerImpl(DEFAULT_METRIC_QUEUE_LENGTH);

    private final MetricGenerationService metricGenerationService;
    private final AppMetricAggregatorFactory appMetricAggFactory;
    private int maxMetricsAllowed;

    @Inject
    public MetricGenerationServiceFactory(
            IConfigManager configManager,
            EventGenerationServiceFactory eventGenerationServiceFactory,
            IAgentSchedulerManager schedulerManager,
            IAgentDisableManager agentDisableManager,
            IAgentDelegate agentDelegate)
    {
        // Registering with the config manager lets the annotated setters below be called when node
        // properties change.
        configManager.registerConfigPropertyChangeListener(this);
        final IConfigurationChannel configChannel = configManager.getIConfigChannel();
        // A system property, when present, replaces the default of 5000 as the starting cap.
        maxMetricsAllowed = SystemUtilsTranslateable.getIntProperty("appdynamics.agent.maxMetrics", DEFAULT_APP_AGENT_MAX_METRICS);

        EventGenerationService egs = eventGenerationServiceFactory.getEventGenerationService();

        // One aggregator factory serves three roles: the service's aggregator source, the sender's
        // source for its timing aggregators, and a listener on the configuration channel.
        appMetricAggFactory = new AppMetricAggregatorFactory(logger, egs, maxMetricsAllowed);
        logger.info("Initialized with maximum number of metrics allowed of " + maxMetricsAllowed);
        AppAgentMetricSender metricSubscriber =
                new AppAgentMetricSender(configChannel, logger,
                        configChannel.getControllerPort(),
                        configChannel.getControllerHost(),
                        egs,
                        appMetricAggFactory,
                        agentDisableManager);

        configChannel.addEventListener(appMetricAggFactory);

        configChannel.addMetricAggregatorFactory(appMetricAggFactory);
        // The subscriber is attached after construction, so the service exists before it has a
        // sender.
        metricGenerationService =
                new MetricGenerationService(queueLength,
                        AGGREGATION_FREQUENCY,
                        logger,
                        configChannel.getSkewHandler(),
                        agentDelegate.getAgentType(),
                        appMetricAggFactory,
                        false,
                        schedulerManager);
        metricGenerationService.setMetricSubscriber(metricSubscriber);
        // The same service listens to both kernel property keys.
        KernelProperties.getKernelProperties().addListener("metric-data-request", metricGenerationService);
        KernelProperties.getKernelProperties().addListener("metric-data-aggregation", metricGenerationService);
    }

    @NodeProperty(
            key = "max-metrics-allowed",
            description = "Maximum number of metrics allowed on agent",
            defaultValue = "5000")
    public void setMaxMetricsAllowed(int value){
        // Negative values are ignored and leave the cap unchanged; zero is accepted.
        if(value < 0){
            logger.info("Maximum number of metrics allowed will not change from " + maxMetricsAllowed);
            return;
        }
        // Both branches store the new value; they differ only in the log text. Lowering the cap
        // from 5000 to 3000 logs the note that no new metrics register while more than 3000 are
        // registered.
        if(value > maxMetricsAllowed){
            logger.info("Maximum number of metrics allowed has been updated from " + maxMetricsAllowed + " to " + value);
        }
        else{
            logger.info("Maximum number of metrics allowed has been updated from "
                    + maxMetricsAllowed
                    + " to " + value
                    + ". Please note if number of metrics registered is greater than the new value,"
                    + " no new metrics will be registered.");
        }
        maxMetricsAllowed = value;
        appMetricAggFactory.setMaxMetricsAllowed(maxMetricsAllowed);
    }

    @NodeProperty(
            key ="max-metric-queue-length",
            description = "Maximum time to hold a MetricTimeslice before discarding",
            defaultValue = "2")
    public void setMetricPublishQueueLength(int value) {
        // The value is stored without range checks and is read by the service through the shared
        // atomic integer.
        queueLength.set(value);
    }

    public MetricGenerationService getMetricGenerationService() {
        return metricGenerationService;
    }
}
