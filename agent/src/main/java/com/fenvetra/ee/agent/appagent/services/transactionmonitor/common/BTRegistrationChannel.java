/*
 * Sends business transaction registrations to the controller over REST and turns the reply into a
 * BTRegistrationResponseObject. registerWithController builds a request from the configuration
 * channel and lets the backend and federation delegates add their data. It then optionally
 * attaches EUM-eligible IDs, sends the request and parses the response, and any failure yields
 * null. Debug events go out through BTRegistrationChannelDebugHelper when listeners exist. Each
 * successful round trip's elapsed time goes to an averaging metric aggregator, which hotDisable
 * drops and hotEnable recreates.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.AgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentRequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistrationDelegate;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.ChattyLogger;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Basic communication layer mechanism for:
 * <ul>
 * <li> Registering business transactions
 * </ul>
 */
@Singleton
public class BTRegistrationChannel {
    /**
     * Limit on consecutive "unable to get response" warnings; the count resets after any parsed
     * response.
     */
    private static final int BAD_RESPONSE_MAX_WARNINGS = 5;

    private final IConfigurationChannel configChannel;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BT.BTRegistrationChannel");
    private final ILogger btRESTRequestLogger;
    private final BackendRegistrationDelegate backendRegistrationDelegate;
    private final FederationMetadataRegistrationDelegate metadataRegistrationDelegate;
    private final IMetricReporterFactory metricReporterFactory;
    /**
     * Null when creation failed or after hotDisable; timing is reported only while it is non-null.
     */
    private IMetricAggregator artMetricAggregator;
    /**
     * Counts consecutive calls whose response could not be parsed.
     */
    private int numBadResponseWarningsIssued = 0;

    @Inject
    BTRegistrationChannel(IConfigManager configManager,
                          IMetricHandler metricHandler,
                          BackendRegistrationDelegate backendRegistrationDelegate,
                          FederationMetadataRegistrationDelegate metadataRegistrationDelegate) {
        this.backendRegistrationDelegate = backendRegistrationDelegate;
        this.metadataRegistrationDelegate = metadataRegistrationDelegate;
        configChannel = configManager.getIConfigChannel();
        // Request and response logging goes through a ChattyLogger that wraps the class logger.
        btRESTRequestLogger = new ChattyLogger(logger);
        metricReporterFactory = metricHandler.getAggregatorFactory();
        artMetricAggregator = getARTMetricAggregator(metricReporterFactory);
    }

    /**
     * Builds the metric identity Agent / Agent Channels / BT Registration, with average
     * aggregation and time rollup, individual cluster rollup and regular-counter hole handling.
     * Any exception is logged and yields null, which simply turns off timing reports.
     */
    private IMetricAggregator getARTMetricAggregator(IMetricReporterFactory metricAggregatorFactory) {
        CategoryNav metricPrefix = new CategoryNav("Agent");
        metricPrefix.addMetricLink("Agent Channels");
        PerformanceCounter counterString = new PerformanceCounter(metricPrefix,
                "BT Registration");
        final AgentRawMetricIdentifier metricIdentifier = new
                AgentRawMetricIdentifier(counterString.getStringRepresentation(),
                MetricAggregatorType.AVERAGE,
                MetricTimeRollupType.AVERAGE,
                MetricClusterRollupType.INDIVIDUAL,
                MetricHoleHandlingType.REGULAR_COUNTER);
        try {
            return metricAggregatorFactory.safeGetAggregator(metricIdentifier);
        } catch (Exception e) {
            logger.warn("Failed to create metric aggregator for BT Registration", e);
            return null;
        }
    }

    /**
     * Call API to register BT with backend
     *
     * @param transactionsToRegister transactions to register in the back end.
     * @return the registration response, or null if registration failed
     */
    BTRegistrationResponseObject registerWithController(final List<BusinessTransaction> transactionsToRegister, final long[] eumCanEnableArray) {
        // Timing starts before the request is built, so the reported value includes building,
        // sending and parsing.
        final long startTime = ClockUtils.getCurrentTime();
        IBTRegistrationRequest btRegistrationRequest = AgentRestRequestFactory
                .getAgentRESTRequestFactory()
                .getBTRegistrationRequest(
                        configChannel.getControllerHost(),
                        configChannel.getControllerPort(),
                        configChannel.getMachineID(),
                        btRESTRequestLogger);

        btRegistrationRequest.setComponentNodeId(configChannel.getNodeIDString());

        // An empty list still sends the request, which can carry backend, federation and EUM data.
        if (!transactionsToRegister.isEmpty()) {
            btRegistrationRequest.setTransactions(transactionsToRegister);
            logger.info("Sending transactions to register " + CollectionHelper.collectionToString(transactionsToRegister));
        }
        // The delegates run after the transactions are set and before sending, and each updates
        // the same request object.
        backendRegistrationDelegate.updateRequest(btRegistrationRequest);

        if (metadataRegistrationDelegate != null) {
            metadataRegistrationDelegate.updateRequest(btRegistrationRequest);
        }
        if (null != eumCanEnableArray && eumCanEnableArray.length > 0) {
            logger.info("Sending eum transactions to register " + StringOperations.convertToCommaSeparateString(eumCanEnableArray));
            btRegistrationRequest.setEumAutoEnablePossibleBtIds(eumCanEnableArray);
        }
        // The debug event captures the request after all fields are set and before it is sent.
        if (AgentDebugEventSender.hasBTChannelListeners) {
            BTRegistrationChannelDebugHelper.handleBTRegsitrationRequest(btRegistrationRequest);
        }
        IHttpExecutionResponse httpResponse = btRegistrationRequest.sendRequest();
        // If there was any error, return null.
        if (httpResponse.isExceptionHappened() || httpResponse.isStatusNotOk()) {
            logger.error("Could not register Business Transactions" + httpResponse.getExceptionMessage());
            return null;
        }
        // Process the controller response:
        IBTRegistrationRequest btRegistrationResponse;
        try {
            btRegistrationResponse = AgentRestRequestFactory
                    .getAgentRESTRequestFactory()
                    .getBTRegistrationResponse(httpResponse, btRESTRequestLogger);
            if (btRegistrationResponse != null) {
                // A parsed response resets the warning counter, so a later run of bad responses
                // warns again.
                numBadResponseWarningsIssued = 0;
                if (btRegistrationResponse.isContextualLoggingEnabled()) {
                    AgentRequestLogger.log("BTRegistration", btRegistrationRequest, btRegistrationResponse);
                }
            } else {
                // The post-increment compares the old count: counts 0 through 4 warn, giving five
                // warnings in a row, then silence until a good response.
                if (numBadResponseWarningsIssued++ < BAD_RESPONSE_MAX_WARNINGS) {
                    logger.warn("Unable to get BTRegistrationResponse from controller");
                }
            }
        } catch (ResponseReadException e) {
            logger.warn("Error in BT registration " + e);
            return null;
        }
        // Covers the unparsed case above; a null response is neither timed nor sent to debug
        // listeners.
        if (btRegistrationResponse == null) {
            return null;
        }
        if (AgentDebugEventSender.hasBTChannelListeners) {
            BTRegistrationChannelDebugHelper.handleBTRegistrationResponse(btRegistrationRequest, btRegistrationResponse, null);
        }
        // Reports the time elapsed since startTime; for example, a start of 1200 and an end of
        // 1450 report 250.
        if (artMetricAggregator != null)
            artMetricAggregator.report(ClockUtils.getCurrentTime() - startTime);

        return new BTRegistrationResponseObject(btRegistrationResponse);
    }

    /**
     * Stops timing reports by dropping the aggregator; hotEnable recreates it.
     */
    public void hotDisable() {
        artMetricAggregator = null;
    }

    public void hotEnable() {
        // Recreates the aggregator only when it is absent, so repeated enables keep the existing
        // one.
        if (artMetricAggregator == null) {
            artMetricAggregator = getARTMetricAggregator(metricReporterFactory);
        }
    }
}
