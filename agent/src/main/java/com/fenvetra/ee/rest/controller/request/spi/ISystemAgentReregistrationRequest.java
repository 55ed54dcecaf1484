package com.fenvetra.ee.rest.controller.request.spi;

/**
 * Registers a machine (system) agent again under its known machine id.
 */
public interface ISystemAgentReregistrationRequest extends IAgentRequest {

    String getMachineId();

    /**
     * The agent id from the controller's answer, kept together with the machine id.
     */
    String getAgentId();
}
