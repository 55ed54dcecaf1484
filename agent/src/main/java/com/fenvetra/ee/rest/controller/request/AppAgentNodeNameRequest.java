package com.fenvetra.ee.rest.controller.request;

import com.fenvetra.ee.rest.controller.request.spi.IAppAgentNodeNameRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

/**
 * Asks the controller for a node name (request path {@value #PATH}); the answer's
 * {@code nodeName} is the name to use. An unreadable answer gives a failed status, no exception.
 */
public class AppAgentNodeNameRequest extends AControllerRequest implements IAppAgentNodeNameRequest {

    public static final String PATH = "nodename";

    /**
     * Builds a request to send; the setters below fill its body.
     */
    public AppAgentNodeNameRequest(ILogger logger, String controllerHost, int port, String machineId) {
        super(logger, controllerHost, port, machineId);
    }

    public AppAgentNodeNameRequest(IHttpExecutionResponse response, ILogger logger) {
        super(logger, response);
    }

    @Override
    protected String getRequestPath() {
        return PATH;
    }

    @Override
    public void setApplicationName(String applicationName) {
        // These key strings are the field names the controller reads, so renaming one changes the
        // request the controller gets.
        put("applicationName", applicationName);
    }

    @Override
    public void setApplicationComponentName(String componentName) {
        put("applicationComponentName", componentName);
    }

    @Override
    public void setNodeNamePrefix(String prefix) {
        put("nodeNamePrefix", prefix);
    }

    @Override
    public String getNodeName() {
        // Reads the answer's nodeName; the prefix sent above is not applied here.
        return getString("nodeName");
    }
}
