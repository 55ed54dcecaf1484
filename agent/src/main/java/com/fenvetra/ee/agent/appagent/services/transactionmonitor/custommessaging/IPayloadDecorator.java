package com.fenvetra.ee.agent.appagent.services.transactionmonitor.custommessaging;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;

/**
 * Reads and writes correlation headers in a message payload and names the service used to group
 * its exit calls.
 */
public interface IPayloadDecorator {

    // Adds a header to the message payload
    public boolean addHeaderToPayload(MethodExecutionEnvironment env, String header);

    // Gets a header stored in the message payload
    public String readHeaderFromPayload(MethodExecutionEnvironment env);

    // Gets the service name under which this message should be grouped
    public String getIdentifyingServiceName(MethodExecutionEnvironment env);
}
