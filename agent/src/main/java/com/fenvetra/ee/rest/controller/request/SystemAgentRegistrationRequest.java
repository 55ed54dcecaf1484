package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.ISystemAgentRegistrationRequest;
import com.fenvetra.ee.util.logging.ILogger;

/**
 * Registers a machine agent (request path {@value #PATH}, machine id "0"); the answer's
 * {@code machineId} is the id to use from then on.
 */
public class SystemAgentRegistrationRequest extends AControllerRequest implements ISystemAgentRegistrationRequest {

    public static final String PATH = "machine/register";

    public SystemAgentRegistrationRequest(String controllerHost, int port, ILogger logger) {
        // Registration always goes out under machine id "0"; the real id comes back through
        // getMachineId.
        super(logger, controllerHost, port, "0");
    }

    /**
     * This variant reads the raw answer body as a String rather than an HTTP response object.
     */
    public SystemAgentRegistrationRequest(String responseBody, ILogger logger) throws ResponseReadException {
        super(responseBody, logger);
    }

    @Override
    protected String getRequestPath() {
        return PATH;
    }

    @Override
    public void setHostName(String hostName) {
        put("hostName", hostName);
    }

    @Override
    public String getMachineId() {
        return getString("machineId");
    }
}
