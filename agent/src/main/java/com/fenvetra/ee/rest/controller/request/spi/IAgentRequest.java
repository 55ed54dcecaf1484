package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

/**
 * One agent-to-controller request. The same object is used on both sides: filled by the agent and
 * sent with {@link #sendRequest()}, or built from the controller's answer and read through the
 * getters.
 */
public interface IAgentRequest {

    /**
     * Sends the request; never throws for network or HTTP errors, they are reported in the result.
     */
    IHttpExecutionResponse sendRequest();

    /**
     * True when the controller reported the request as processed.
     */
    boolean isStatusSuccess();

    /**
     * The controller's message explaining its status, or null.
     */
    String getStatusMessage();

    /**
     * True when the controller asks the agent to log this exchange in full.
     */
    boolean isContextualLoggingEnabled();

    /**
     * Data the controller added to an answer for another part of the agent, or null.
     */
    ResponsePiggyBackObject getPiggyBackObject();

    /**
     * The request's data (or the answer's) in readable form.
     */
    String toStringPayload();
}
