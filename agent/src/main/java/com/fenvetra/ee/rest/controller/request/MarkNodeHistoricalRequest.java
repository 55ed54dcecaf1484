package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.util.logging.ILogger;

/**
 * Tells the controller that a node is gone for good (request path {@value #PATH}), so its data
 * is kept as history and its name can be reused. Carries {@code nodeId}.
 */
public class MarkNodeHistoricalRequest extends AControllerRequest {

    public static final String PATH = "node/historical";

    public MarkNodeHistoricalRequest(String controllerHost, int port, String machineId, ILogger logger, String nodeIdString) {
        super(logger, controllerHost, port, machineId);
        // The id goes as the string given, with no parsing or check. A null or non-numeric value
        // is passed on unchanged.
        put("nodeId", nodeIdString);
    }

    @Override
    protected String getRequestPath() {
        return PATH;
    }

    public String getNodeIdString() {
        return getString("nodeId");
    }
}
