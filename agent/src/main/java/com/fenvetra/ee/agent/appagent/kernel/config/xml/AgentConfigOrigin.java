/*
 * Tags each AgentConfigPropertyValue with its source: app agent config or controller.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

public enum AgentConfigOrigin {
    APP_AGENT_CONFIG,
    CONTROLLER;

}
