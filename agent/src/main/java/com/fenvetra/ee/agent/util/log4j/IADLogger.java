/*
 * Logging contract that joins ILogger and IAgentBootLogger with Object-message overloads,
 * ADLevel-based logging, level control, and appender management typed as Object so callers need no
 * log4j classes. Log4JLogger implements it over a log4j Logger, and AgentLoggerWrapper takes one
 * to wrap.
 */
package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;
import com.fenvetra.ee.util.logging.ILogger;

public interface IADLogger extends ILogger, IAgentBootLogger
{
    public String getName();

    public void trace(Object message);

    public void trace(Object message, Throwable t);

    /**
     * Takes a message pattern and its arguments; in Log4JLogger the pattern is formatted only if
     * trace is enabled.
     */
    public void traceParams(String msg, Object ... params);

    public void debug(Object message);

    public void debug(Object message, Throwable t);

    public void debugParams(String msg, Object ... params);

    public void info(Object message);

    public void info(Object message, Throwable t);

    public void warn(Object message);

    public void warn(Object message, Throwable t);

    public void error(Object message);

    public void error(Object message, Throwable t);

    public void fatal(Object message);

    public void fatal(Object message, Throwable t);

    public void log(ADLevel level, Object message);

    public void log(ADLevel level, Object message, Throwable t);

    public boolean isErrorEnabled();

    public boolean isFatalEnabled();

    public boolean isWarnEnabled();

    public void addAppender(Object appender);

    public void removeAppender(Object appender);

    public void removeAllAppenders();

    public void setLevel(ADLevel level);

    public ADLevel getLevel();

    public void setAdditivity(boolean additivity);
}
