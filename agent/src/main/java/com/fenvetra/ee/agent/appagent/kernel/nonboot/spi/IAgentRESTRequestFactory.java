/*
 * Most calls come in pairs. A request method takes the controller host, port, machine id and a
 * logger. A response method takes an IHttpExecutionResponse and a logger and returns the same
 * interface type. File upload and mark-node-historical have only the request side.
 * AgentRestRequestFactory holds the process-wide instance, which is a JavaAgentRESTRequestFactory
 * unless replaced.
 */
package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

import com.fenvetra.ee.agent.commonservices.IResponsePiggyBackObjectHandler;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.MarkNodeHistoricalRequest;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentNodeNameRequest;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.rest.controller.request.spi.IEventDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.IFileUploadRequest;
import com.fenvetra.ee.rest.controller.request.spi.IMetricDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.IMetricRegistrationRequest;
import com.fenvetra.ee.rest.controller.request.spi.IMultiAppAppWideConfigurationRequest;
import com.fenvetra.ee.rest.controller.request.spi.ISnapshotDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.ISystemAgentRegistrationRequest;
import com.fenvetra.ee.rest.controller.request.spi.ISystemAgentReregistrationRequest;
import com.fenvetra.ee.rest.controller.request.spi.ITransientEventDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.controller.ITopSummaryStatsControllerRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.List;

/**
 * Builds the agent's controller requests (to fill and send) and reads the controller's answers
 * back into the same request types.
 */
public interface IAgentRESTRequestFactory {

    /**
     * The machine id identifies the agent's host to the controller; the logger is passed through
     * to the request.
     */
    IAppAgentNodeNameRequest getAppAgentNodeNameRequest(String controllerHost, int port, String machineId, ILogger logger);

    /**
     * Declares no checked exception, unlike most response readers, so callers get no
     * ResponseReadException from it.
     */
    IAppAgentNodeNameRequest getAppAgentNodeNameResponse(IHttpExecutionResponse response, ILogger logger);

    IAppAgentConfigurationRequest getAppAgentConfigurationRequest(String controllerHost, int port, String machineId, ILogger logger);

    IMetricRegistrationRequest getMetricRegistrationRequest(String controllerHost, int port, String machineId, ILogger logger);

    IMetricDataRequest getMetricDataRequest(String controllerHost, int port, String machineId, ILogger logger);

    IBTRegistrationRequest getBTRegistrationRequest(String controllerHost, int port, String machineId, ILogger logger);

    ISnapshotDataRequest getSnapshotDataRequest(String controllerHost, int port, String machineId, ILogger logger);

    IEventDataRequest getEventDataRequest(String controllerHost, int port, String machineId, ILogger logger);

    ITransientEventDataRequest getTransientEventDataRequest(String controllerHost, int port, String machineId, ILogger logger);

    /**
     * The only request builder without a machine id.
     */
    ISystemAgentRegistrationRequest getSystemAgentRegistrationRequest(String controllerHost, int port, ILogger logger);

    /**
     * Without an agent id; the overload below adds one.
     */
    ISystemAgentReregistrationRequest getSystemAgentReregistrationRequest(String controllerHost, int port, String machineId, ILogger logger);

    ISystemAgentReregistrationRequest getSystemAgentReregistrationRequest(String controllerHost, int port, String machineId, String agentId, ILogger logger);

    /**
     * Read failures surface as ResponseReadException, which callers must handle.
     */
    IAppAgentConfigurationRequest getAppAgentConfigurationResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    /**
     * Takes the response body as a String rather than an IHttpExecutionResponse, unlike the other
     * response readers.
     */
    IMetricRegistrationRequest getMetricRegistrationResponse(String responseBody, ILogger logger) throws ResponseReadException;

    IMetricDataRequest getMetricDataResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    IBTRegistrationRequest getBTRegistrationResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    ISnapshotDataRequest getSnapshotDataResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    IEventDataRequest getEventDataResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    ITransientEventDataRequest getTransientEventDataResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    ISystemAgentRegistrationRequest getSystemAgentRegistrationResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    ISystemAgentReregistrationRequest getSystemAgentReregistrationResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    /**
     * The extra name-value pairs are carried with the upload request; there is no matching
     * response reader.
     */
    IFileUploadRequest getFileUploadRequest(String controllerHost, int port, String machineId, ILogger logger, List<NameValuePair> paramsList);

    /**
     * Takes the logger first, before host, port and machine id, unlike the other request builders.
     */
    ITopSummaryStatsControllerRequest getTopSummaryStatsControllerRequest(ILogger logger, String controllerHost, int port, String machineId);

    ITopSummaryStatsControllerRequest getTopSummaryStatsControllerResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    /**
     * The handler is registered on the factory itself rather than on any single request.
     */
    void registerResponsePiggyBackObjectHandler(IResponsePiggyBackObjectHandler piggyBackObjectHandler);

    IMultiAppAppWideConfigurationRequest getMultiAppAppWideConfigurationRequest(String controllerHost, int controllerPort, String machineId, ILogger logger);

    /**
     * Like the node name reader, declares no ResponseReadException.
     */
    IMultiAppAppWideConfigurationRequest getMultiAppAppWideConfigurationResponse(IHttpExecutionResponse response, ILogger logger);

    /**
     * Returns a concrete class rather than an spi interface, needs the node id as a string, and
     * has no response reader.
     */
    MarkNodeHistoricalRequest getMarkNodeHistoricalRequest(String controllerHost, int controllerPort, String machineId, String nodeIdString, ILogger logger);
}
