package com.fenvetra.ee.rest.controller.request.spi;

/**
 * Registers a machine (system) agent; the answer carries the machine id.
 */
public interface ISystemAgentRegistrationRequest extends IAgentRequest {

    void setHostName(String hostName);

    /**
     * Read from the answer; this is the id to use from then on.
     */
    String getMachineId();
}
