package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;

import java.util.List;
import java.util.Map;

/**
 * Registers metric names with the controller; the answer maps each accepted name to its id.
 */
public interface IMetricRegistrationRequest extends IAppAgentRequest {

    /**
     * The agent type applies to every metric in the list.
     */
    void setUnregisteredMetrics(List<RawMetricIdentifier> metrics, AgentType agentType);

    /**
     * Metric name to the id the controller gave it.
     */
    Map<String, String> getRegisteredMetrics();

    /**
     * Names the controller refused.
     */
    List<String> getInvalidMetrics();

    /**
     * 0 when the controller processed the registration, another value when it rejected it.
     */
    int getExecutionCode();

    /**
     * Output text that accompanies getExecutionCode.
     */
    String getExecutionOutput();
}
