package com.appdynamics.apm.appagent.api.debug;

/**
 * The handle the agent hands out for its in-process debug communicator. The agent only stores and
 * returns it; the debug side (AgentCommunicator) adds its listeners and views.
 */
public interface IAgentCommunicator {
}
