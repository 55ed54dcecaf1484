/*
 * Reads the controller's clock for the skew handler, which supplies the logger, machine id,
 * controller address, node id and HTTP client. invoke stops at the first failed step (no machine
 * id, failed or non-OK HTTP call, unreadable body, unsuccessful status or non-positive timestamp),
 * logs it and returns false. Only a usable time reaches calculateSkew.
 */
package com.fenvetra.ee.agent.commonservices.timeskewhandling;

import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.AControllerRequest;
import com.fenvetra.ee.util.httpclient.HttpExecutionRequest;
import com.fenvetra.ee.util.httpclient.HttpExecutionResponse;
import com.fenvetra.ee.util.httpclient.SimpleHttpClientWrapper;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

/**
 * One round trip to read the controller's clock: sends a time request (path {@value TimeRequest#PATH}),
 * reads the {@code timestamp} of the answer and hands it to the skew handler.
 */
public class ControllerTimeSkewCommunicator {

    private final AControllerTimeSkewHandler handler;

    public ControllerTimeSkewCommunicator(AControllerTimeSkewHandler handler) {
        this.handler = handler;
    }

    /**
     * @return true when the controller's time was read and the skew computed
     */
    public boolean invoke() {
        ILogger logger = handler.getLogger();
        String machineId = handler.getMachineID();
        // This is logged at debug rather than warn, and false is returned before any request is
        // built or sent.
        if (machineId == null) {
            logger.debug("Skipping controller time request: agent not registered yet");
            return false;
        }
        TimeRequest request = new TimeRequest(logger, handler.getControllerHost(), handler.getControllerPort(), machineId);
        request.setComponentNodeId(handler.getComponentNodeId());
        IHttpExecutionResponse httpResponse = request.send(handler.getHttpClient());
        // Both checks come before parsing, so a body is only read from an HTTP exchange that
        // succeeded.
        if (httpResponse.isExceptionHappened() || httpResponse.isStatusNotOk()) {
            logger.warn("Could not get the current time from the controller: " + httpResponse.getExceptionMessage());
            return false;
        }
        TimeRequest response;
        try {
            // The same TimeRequest type parses the answer through its second constructor, and
            // logRequestResponse receives the request and the response only once parsing
            // succeeded.
            response = new TimeRequest(httpResponse, logger);
        } catch (ResponseReadException e) {
            logger.warn("Could not read the controller time response: " + e.getMessage());
            return false;
        }
        handler.logRequestResponse(request, response);
        long controllerTime = response.getControllerTimestamp();
        // A missing timestamp comes back as -1, so it fails the <= 0 test. For example, an answer
        // without "timestamp" yields -1 and invoke returns false. A zero time is rejected too.
        if (!response.isStatusSuccess() || controllerTime <= 0) {
            logger.warn("Controller time response carries no time: " + response.toStringPayload());
            return false;
        }
        handler.calculateSkew(controllerTime);
        return true;
    }

    /**
     * Asks the controller for its current time in milliseconds since the epoch.
     */
    static final class TimeRequest extends AControllerRequest {

        static final String PATH = "time";

        TimeRequest(ILogger logger, String controllerHost, int controllerPort, String machineId) {
            super(logger, controllerHost, controllerPort, machineId);
        }

        TimeRequest(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException {
            super(response, logger);
        }

        @Override
        protected String getRequestPath() {
            return PATH;
        }

        /**
         * Sends through the given client, or the shared controller client when null.
         */
        IHttpExecutionResponse send(SimpleHttpClientWrapper client) {
            // A null client falls back to the base class's sendRequest. Otherwise the same URL,
            // body and content type go out through the given wrapper.
            if (client == null) {
                return sendRequest();
            }
            HttpExecutionRequest httpRequest = new HttpExecutionRequest(getRequestUrl());
            httpRequest.setBody(getRequestBody(), getRequestContentType());
            HttpExecutionResponse response = client.executeHttpOperation(httpRequest, logger);
            return response;
        }

        long getControllerTimestamp() {
            // The -1 default marks a missing field for the positivity check in invoke.
            return getLong("timestamp", -1L);
        }
    }
}
