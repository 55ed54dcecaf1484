package com.appdynamics.agent.api.impl;

import com.appdynamics.agent.api.ExitCall;

/**
 * The exit call handed out when the agent API is disabled or no transaction is running: it has no
 * correlation header and its methods do nothing.
 */
public class NoOpExitCall implements ExitCall {

    @Override
    public String getCorrelationHeader() {
        // A null header means the call is not correlated, so no header is to be sent.
        return null;
    }

    @Override
    public void end() {
    }

    @Override
    public void stash(Object stashKey) {
    }
}
