package com.fenvetra.ee.rest.controller.request.spi;

/**
 * Asks the controller for the node name to use for this agent.
 */
public interface IAppAgentNodeNameRequest extends IAppAgentRequest {

    void setApplicationName(String applicationName);

    void setApplicationComponentName(String componentName);

    void setNodeNamePrefix(String prefix);

    /**
     * Read from the answer; the three setters fill the request.
     */
    String getNodeName();
}
