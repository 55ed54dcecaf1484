package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.ISystemAgentReregistrationRequest;
import com.fenvetra.ee.util.logging.ILogger;

/**
 * Registers a machine agent again under its machine id, optionally with its agent id (request
 * path {@value #PATH}); the answer's {@code machineId} and {@code agentId} are the ids to keep.
 */
public class SystemAgentReregistrationRequest extends AControllerRequest implements ISystemAgentReregistrationRequest {

    public static final String PATH = "machine/reregister";

    public SystemAgentReregistrationRequest(String controllerHost, int port, String machineId, ILogger logger) {
        // Same as the five-argument form with a null agent id, which is still put into the body.
        this(controllerHost, port, machineId, null, logger);
    }

    public SystemAgentReregistrationRequest(String controllerHost, int port, String machineId, String agentId, ILogger logger) {
        super(logger, controllerHost, port, machineId);
        // The machine id is used twice: by the superclass to address the request, and as the
        // machineId body field.
        put("machineId", machineId);
        put("agentId", agentId);
    }

    public SystemAgentReregistrationRequest(String responseBody, ILogger logger) throws ResponseReadException {
        // Reads the raw answer body; getMachineId and getAgentId then return the controller's
        // values.
        super(responseBody, logger);
    }

    @Override
    protected String getRequestPath() {
        return PATH;
    }

    @Override
    public String getMachineId() {
        return getString("machineId");
    }

    @Override
    public String getAgentId() {
        return getString("agentId");
    }
}
