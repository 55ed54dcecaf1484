package com.fenvetra.ee.rest.controller.request.spi;

/**
 * A request sent on behalf of one app agent node.
 */
public interface IAppAgentRequest extends IAgentRequest {

    /**
     * Takes the node id as a String, while the configuration answer reports getComponentNodeId as
     * a long.
     */
    void setComponentNodeId(String componentNodeId);
}
