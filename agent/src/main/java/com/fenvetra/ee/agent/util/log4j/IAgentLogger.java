package com.fenvetra.ee.agent.util.log4j;

/**
 * Minimal logging surface shared by AgentLogger and AgentLoggerWrapper: generic ADLevel logging,
 * debug output and the Throwable variants of error and warn.
 */
public interface IAgentLogger {
    
    public void log(ADLevel level, Object message, Throwable t);

    public java.lang.String getName();

    public boolean isDebugEnabled();

    public void debug(Object message);

    public void debug(Object message, Throwable t);

    public void error(Object message, Throwable t);

    public void warn(Object message, Throwable t);

}
