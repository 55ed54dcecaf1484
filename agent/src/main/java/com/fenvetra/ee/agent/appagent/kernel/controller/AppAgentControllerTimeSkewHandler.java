/*
 * Supplies the inherited time-skew handler with controller host, port, machine ID, node ID and the
 * on/off switch for skew checks, all read from a configuration channel injected through
 * setConfigChannel. Until a channel is set, the host, port and machine ID getters throw
 * IllegalStateException, the check reports itself disabled, and the node ID is null. After the
 * superclass computes skew, the agent delegate is notified.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller;

import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentRequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.AControllerTimeSkewHandler;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentRequest;

public class AppAgentControllerTimeSkewHandler extends AControllerTimeSkewHandler {
    /**
     * Volatile so a channel set on one thread is visible to threads calling the getters; null
     * until setConfigChannel runs.
     */
    private volatile ConfigurationChannel configChannel;

    public AppAgentControllerTimeSkewHandler() {
        super(ADLoggerFactory.getLogger("com.fenvetra.ControllerTimeSkewHandler"));
    }

    @Override
    protected String getControllerHost() {
        if (configChannel == null) {
            throw new IllegalStateException("config channel is not set yet");
        }
        return configChannel.getControllerHost();
    }

    @Override
    protected int getControllerPort() {
        if (configChannel == null) {
            throw new IllegalStateException("config channel is not set yet");
        }
        return configChannel.getControllerPort();
    }

    @Override
    protected String getMachineID() {
        if (configChannel == null) {
            throw new IllegalStateException("config channel is not set yet");
        }
        return configChannel.getMachineID();
    }

    @Override
    protected boolean isSkewCheckDisabled() {
        // A missing channel reports the check as disabled instead of throwing like the connection
        // getters, and so does a channel whose controller communication is inactive.
        if (configChannel == null) {
            return true;
        }
        return !configChannel.isControllerCommunicationActive();
    }

    @Override
    protected String getComponentNodeId() {
        if (configChannel == null) {
            return null;
        }
        return configChannel.getNodeIDString();
    }

    public void setConfigChannel(ConfigurationChannel configChannel) {
        this.configChannel = configChannel;
    }


    @Override
    public void logRequestResponse(IAppAgentRequest request, IAppAgentRequest response) {
        AgentRequestLogger.log("TimeSkewRequest", request, response);
    }

    @Override
    public void calculateSkew(long controllerTimestamp) {
        super.calculateSkew(controllerTimestamp);
        // Notifies only after the superclass has recalculated, so the delegate sees the new skew
        // value.
        AgentDelegateFactory.getAgentDelegate().notifySkewChange(this);
    }
}
