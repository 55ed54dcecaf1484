/*
 * Sends the app agent's metric registrations and timeslice data to the controller by supplying the
 * request building, response parsing and error handling that the AMetricSubscriber base class
 * calls as hooks. registerMetrics and publish wrap the base-class calls so that the elapsed time
 * of each call is reported into two agent-channel metric aggregators. hotDisable drops those
 * aggregators and hotEnable rebuilds them. After every publish, the error count held by
 * MetricDataBinaryRequest decides whether the agent is marked disabled or re-enabled through the
 * disable manager. Debug events are sent only while AgentDebugEventSender reports metric
 * listeners.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.metrics;

import com.fenvetra.ee.agent.appagent.kernel.AgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentRequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.config.IAgentDisableManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDataLifecycleListener;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.AMetricSubscriber;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.IMetricAggregatorFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricRegistrationException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricSendException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsForTimeslice;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.ChattyLogger;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.MetricDataBinaryRequest;
import com.fenvetra.ee.rest.controller.request.spi.IMetricDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.IMetricRegistrationRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppAgentMetricSender extends AMetricSubscriber implements IDataLifecycleListener {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.METRICS.MetricSender");
    /**
     * Registration requests are built with this wrapper around the class logger, while data
     * requests and response parsing use the plain logger.
     */
    private static final ILogger registrationLogger = new ChattyLogger(logger);

    /**
     * Caps how many "no response" warnings are logged in a row. The counter resets on the next
     * non-null response, so a long outage logs five warnings and then stays quiet until one
     * response succeeds.
     */
    private static final int BAD_RESPONSE_MAX_WARNINGS = 5;
    /**
     * publish disables the agent only when the error count is strictly greater than this, so at 23
     * or more.
     */
    private static final int METRIC_DATA_REQUEST_ERROR_LIMIT_THRESHOLD = 22;

    private final IConfigurationChannel configChannel;
    private final IMetricReporterFactory metricAggregatorFactory;
    /**
     * Both aggregators may be null, either because creation failed or because hotDisable cleared
     * them, so every report call is guarded by a null check.
     */
    private IMetricAggregator artMetricRegistrationAggregator;
    private IMetricAggregator artMetricReportingAggregator;
    private final IAgentDisableManager agentDisableManager;
    /**
     * Counts null data responses since the last non-null one. Only handleMetricDataResponse reads
     * or changes it.
     */
    private int numBadResponseWarningsIssued = 0;

    public AppAgentMetricSender(IConfigurationChannel configChannel, ILogger logger,
                                int controllerPort, String controllerHost,
                                IEventGenerationService egs,
                                IMetricReporterFactory metricAggregatorFactory,
                                IAgentDisableManager agentDisableManager) {
        super(logger, controllerPort, controllerHost, egs);
        this.configChannel = configChannel;
        this.metricAggregatorFactory = metricAggregatorFactory;
        // Both timing aggregators come from the same factory the sender is given for reporting.
        this.artMetricRegistrationAggregator = getARTMetricAggregator(metricAggregatorFactory, "Metric Registration");
        this.artMetricReportingAggregator = getARTMetricAggregator(metricAggregatorFactory, "Metric Reporting");
        this.agentDisableManager = agentDisableManager;
    }

    /**
     * Builds the identifier for an averaged timing metric named metricName, under category "Agent"
     * and link "Agent Channels", and asks the factory for its aggregator. It returns null instead
     * of throwing, so a failure here never stops the sender from being built or re-enabled.
     */
    private IMetricAggregator getARTMetricAggregator(IMetricReporterFactory metricAggregatorFactory, String metricName){
        CategoryNav metricPrefix = new CategoryNav("Agent");
        metricPrefix.addMetricLink("Agent Channels");
        PerformanceCounter counterString = new PerformanceCounter(metricPrefix, metricName);
        AgentRawMetricIdentifier metricIdentifier = new AgentRawMetricIdentifier(
                counterString.getStringRepresentation(), MetricAggregatorType.AVERAGE,
                MetricTimeRollupType.AVERAGE, MetricClusterRollupType.INDIVIDUAL,
                MetricHoleHandlingType.REGULAR_COUNTER);
        // Any exception from the factory, checked or not, is logged and turned into a null
        // aggregator.
        try{
            return metricAggregatorFactory.safeGetAggregator(metricIdentifier);
        }
        catch(Exception e){
            logger.warn("Failed to create metric aggregator for BT Registration", e);
            return null;
        }
    }

    @Override
    protected IMetricRegistrationRequest getMetricRegistrationRequest() {
        // A new request is built on every call, carrying the current machine id and node id from
        // the configuration channel.
        IMetricRegistrationRequest metricRegistrationRequest = AgentRestRequestFactory.getAgentRESTRequestFactory().
                getMetricRegistrationRequest(controllerHost, controllerPort, configChannel.getMachineID(), registrationLogger);
        metricRegistrationRequest.setComponentNodeId(configChannel.getNodeIDString());
        return metricRegistrationRequest;
    }

    @Override
    protected IMetricRegistrationRequest getMetricRegistrationResponse(
            IMetricRegistrationRequest metricRegistrationRequest, String responseBody) throws ResponseReadException {

        // The body is parsed into a request-typed object. The request/response pair is logged only
        // when the parsed response asks for contextual logging.
        IMetricRegistrationRequest metricRegistrationResponse = AgentRestRequestFactory.getAgentRESTRequestFactory().
                getMetricRegistrationResponse(responseBody, logger);
        if (metricRegistrationResponse.isContextualLoggingEnabled()) {
            AgentRequestLogger.log("MetricRegistration", metricRegistrationRequest, metricRegistrationResponse);
        }
        return metricRegistrationResponse;

    }

    @Override
    protected IMetricDataRequest getMetricDataRequest() {
        IMetricDataRequest metricDataRequest =  AgentRestRequestFactory.getAgentRESTRequestFactory().
                getMetricDataRequest(controllerHost, controllerPort, configChannel.getMachineID(), logger);
        metricDataRequest.setComponentNodeId(configChannel.getNodeIDString());
        return metricDataRequest;
    }

    @Override
    protected IMetricDataRequest getMetricDataResponse(IHttpExecutionResponse httpExecutionResponse) throws ResponseReadException {
        return AgentRestRequestFactory.getAgentRESTRequestFactory().getMetricDataResponse(httpExecutionResponse, logger);
    }

    @Override
    protected AgentType getAgentType() {
        return AgentType.APP_AGENT;
    }

    @Override
    protected int getMetricBlacklistLimit() {
        // Fixed value handed to the base class; it does not read the max-metrics node property.
        return 5000;
    }

    /**
     * Always throws after the optional debug event, so the caller sees the HTTP failure, including
     * the response's exception message, as a MetricRegistrationException.
     */
    @Override
    protected void handleRegistrationRequestError(List<AgentRawMetricData> unregisteredMetrics, IHttpExecutionResponse httpExecutionResponse) throws MetricRegistrationException {
        if (AgentDebugEventSender.hasMetricListeners) {
            AgentDebugEventSender.getInstance().sendMetricRegistrationFailedEvent(unregisteredMetrics);
        }
        throw new MetricRegistrationException("Error registering metrics with controller " + httpExecutionResponse.getExceptionMessage());
    }

    @Override
    protected void handleRegistrationFailed(List<AgentRawMetricData> unregisteredMetrics) {
        if (AgentDebugEventSender.hasMetricListeners) {
            AgentDebugEventSender.getInstance().sendMetricRegistrationFailedEvent(unregisteredMetrics);
        }
    }

    @Override
    protected void onMetricRegistrationEndEvent(List<RawMetricIdentifier> metricIDList,
                                                Map<String, String> registeredMetrics,
                                                List<AgentRawMetricData> unregisteredMetrics,
                                                Set<String> invalidMetricNameSet) {
        // Sends three separate debug events: still-unregistered metrics, invalid names, and the
        // registered name/id mapping.
        if (AgentDebugEventSender.hasMetricListeners) {
            AgentDebugEventSender.getInstance().sendMetricRegistrationEvent(unregisteredMetrics);
            AgentDebugEventSender.getInstance().sendInvalidMetricsEvent(invalidMetricNameSet);
            AgentDebugEventSender.getInstance().sendRegisteredMetricsEvent(registeredMetrics, metricIDList);
        }
    }

    @Override
    protected void handleEmptyMetricDataRequest(IMetricDataRequest request) {

    }

    @Override
    protected void handleMetricSendFailureEvent(MetricsForTimeslice metrics) {
        if (AgentDebugEventSender.hasMetricListeners) {
            AgentDebugEventSender.getInstance().sendMetricSendFailureEvent(metrics);
        }
    }

    @Override
    protected void handleMetricDataResponse(final MetricsForTimeslice metrics,
                                            IMetricDataRequest request,
                                            IMetricDataRequest response) {
        // A non-null response resets the warning counter. The post-increment compares the old
        // value: with counts 0 through 4 a warning is logged, and from 5 onward nothing is logged
        // until a response arrives.
        if (response != null) {
            numBadResponseWarningsIssued = 0;
            if (response.isContextualLoggingEnabled()) {
                AgentRequestLogger.log("MetricDataRequest", request, response);
            }
        } else if (numBadResponseWarningsIssued++ < BAD_RESPONSE_MAX_WARNINGS) {
            logger.warn("Unable to get MetricDataResponse from controller");
        }

        if (AgentDebugEventSender.hasMetricListeners) {
            AgentDebugEventSender.getInstance().sendMetricSendEvent(metrics);
        }

        // The guard skips building the message string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Reported metrics for TimeSlice [" + metrics.getTimesliceStartTimestamp() + "] " +
                    (response != null ? response.getStatusMessage() : "NULL RESPONSE"));
        }
    }

    @Override
    public void hotDisable() {
        // The aggregators are cleared before the base-class disable. From then on, the null checks
        // in registerMetrics and publish skip timing reports.
        this.artMetricRegistrationAggregator = null;
        this.artMetricReportingAggregator = null;
        super.hotDisable();
    }

    @Override
    public void hotEnable() {
        // Rebuilt before the base-class enable. Either aggregator may still end up null if the
        // factory fails again.
        this.artMetricReportingAggregator = getARTMetricAggregator(metricAggregatorFactory, "Metric Reporting");
        this.artMetricRegistrationAggregator = getARTMetricAggregator(metricAggregatorFactory, "Metric Registration");
        super.hotEnable();
    }

    @Override
    public List<AgentRawMetricData> registerMetrics(List<AgentRawMetricData> unregisteredMetrics,
                                                    IMetricAggregatorFactory aggregatorFactory) throws MetricRegistrationException {
        // When controller communication is inactive, the base class is not called and an empty
        // list is returned.
        if (canRegisterMetrics()) {
            // The finally block reports the duration even when the base call throws, for example
            // from handleRegistrationRequestError. A call that starts at 1000 and ends at 1250
            // reports 250, in the clock's units.
            long startTime = ClockUtils.getCurrentTime();
            try {
                return super.registerMetrics(unregisteredMetrics, aggregatorFactory);
            } finally {
                if (artMetricRegistrationAggregator != null) {
                    artMetricRegistrationAggregator.report(ClockUtils.getCurrentTime() - startTime);
                }
            }
        } else {
            return CollectionHelper.emptySerializableList();
        }

    }

    @Override
    public void publish(MetricsForTimeslice metrics) throws MetricSendException {
        long startTime = ClockUtils.getCurrentTime();
        try {
            super.publish(metrics);
        } finally {
            // This runs in finally, so a publish that throws still updates the disabled state.
            // Count 23 with the agent enabled disables it; count 0 with the agent disabled
            // re-enables it; counts 1 to 22 change nothing, so the state does not flip back and
            // forth near the limit.
            int errorCount = MetricDataBinaryRequest.getMetricDataRequestErrorCount();
            if (errorCount > METRIC_DATA_REQUEST_ERROR_LIMIT_THRESHOLD) {
                // The disable call is made only on the transition from enabled, not on every
                // failing publish.
                if (configChannel.isAgentEnabled()) {
                    agentDisableManager.setAgentDisabledByDataChannel(true);
                }
            } else if (errorCount == 0 && !configChannel.isAgentEnabled()) {
                agentDisableManager.setAgentDisabledByDataChannel(false);
            }
            if (artMetricReportingAggregator != null) {
                artMetricReportingAggregator.report(ClockUtils.getCurrentTime() - startTime);
            }
        }
    }

    @Override
    protected boolean isShouldMergeDuplicateMetrics() {
        return true;
    }

    @Override
    public boolean isInitialized() {
        // Data is treated as ready only once the configuration channel is registered and metric
        // reporting has not been disabled.
        return configChannel.isRegistered() && !agentDisableManager.isAgentMetricReportingDisabled();
    }

    private boolean canRegisterMetrics() {
        return configChannel.isControllerCommunicationActive();
    }

}
