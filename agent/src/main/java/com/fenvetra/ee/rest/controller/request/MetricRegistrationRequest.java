package com.fenvetra.ee.rest.controller.request;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.spi.IMetricRegistrationRequest;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers metric names (request path {@value #PATH}). The request carries {@code metrics}
 * (the metric identifiers) and {@code agentType}; the answer carries {@code registeredMetrics}
 * (name to id), {@code invalidMetrics} (names refused), {@code executionCode} (0 when processed)
 * and {@code executionOutput}.
 */
public class MetricRegistrationRequest extends AControllerRequest implements IMetricRegistrationRequest {

    public static final String PATH = "metrics/register";

    public MetricRegistrationRequest(ILogger logger, String controllerHost, int port, String machineId) {
        super(logger, controllerHost, port, machineId);
    }

    /**
     * Reads the answer from its body text rather than from a response object.
     */
    public MetricRegistrationRequest(String responseBody, ILogger logger) throws ResponseReadException {
        super(responseBody, logger);
    }

    @Override
    protected String getRequestPath() {
        return PATH;
    }

    @Override
    public void setUnregisteredMetrics(List<RawMetricIdentifier> metrics, AgentType agentType) {
        // The metric list is copied, so later changes by the caller do not alter the request. A
        // null list and a null agent type are passed on as null.
        put("metrics", metrics == null ? null : new ArrayList<RawMetricIdentifier>(metrics));
        put("agentType", agentType);
    }

    @Override
    public Map<String, String> getRegisteredMetrics() {
        Map<String, String> registered = get("registeredMetrics", new TypeReference<LinkedHashMap<String, String>>() { });
        // Empty, not null, when the answer has no such part; that empty map is immutable.
        return registered == null ? Collections.<String, String>emptyMap() : registered;
    }

    @Override
    public List<String> getInvalidMetrics() {
        List<String> invalid = get("invalidMetrics", new TypeReference<List<String>>() { });
        // Empty, not null, when the answer has no such part; that empty list is immutable.
        return invalid == null ? Collections.<String>emptyList() : invalid;
    }

    /**
     * 0 when the controller processed the registration; an answer without a code counts as
     * processed when its status is success.
     */
    @Override
    public int getExecutionCode() {
        // The default applies only when the answer has no code. A success status gives 0 and any
        // other status 1, so a failed answer without a code never reads as processed.
        return getInt("executionCode", isStatusSuccess() ? 0 : 1);
    }

    @Override
    public String getExecutionOutput() {
        String output = getString("executionOutput");
        // Falls back to the status message when the answer has no output, so callers get the
        // status text instead.
        return output != null ? output : getStatusMessage();
    }
}
