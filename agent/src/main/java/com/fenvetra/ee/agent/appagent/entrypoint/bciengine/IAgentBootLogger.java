package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * Logger used by boot classes and the agent class loader before the agent's logging is set up.
 * Implementations must never throw into instrumented code.
 */
public interface IAgentBootLogger
{
    void warn(String msg, Throwable t);

    void warn(String msg);

    void info(Object o);

    /**
     * Message and values are passed apart, leaving formatting to the implementation.
     */
    void debugParams(String msg, Object... objects);
}
