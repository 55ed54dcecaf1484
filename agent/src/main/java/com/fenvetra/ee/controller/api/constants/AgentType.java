package com.fenvetra.ee.controller.api.constants;

/**
 * Kind of agent that registers with the controller.
 */
public enum AgentType {
    APP_AGENT,
    MACHINE_AGENT,
    DOT_NET_APP_AGENT,
    DOT_NET_MACHINE_AGENT,
    PHP_APP_AGENT,
    PHP_MACHINE_AGENT,
    NODEJS_APP_AGENT,
    NODEJS_MACHINE_AGENT,
    /**
     * PYTHON and RUBY have only an app agent constant; there is no machine agent kind for them.
     */
    PYTHON_APP_AGENT,
    RUBY_APP_AGENT,
    NATIVE_SDK,
    NATIVE_DYNAMIC,
    NATIVE_WEB_SERVER,
    GOLANG_SDK,
    WMB_AGENT
}
