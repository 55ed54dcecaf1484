/*
 * Extends the log4j Logger so that each overridden level method first mirrors its message to the
 * agent's debug event sender, when that sender has log listeners, and then logs it. Warn and error
 * with a Throwable are handed to an agent error handler instead of log4j until that handler
 * reports it has already been called. The handler is created per logger and, if creation throws or
 * yields null, replaced by the no-op FakeErrorHandler.
 */
package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.agent.appagent.kernel.boot.IJavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.IBootServiceProvider;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.ErrorHandlerFactory;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.IAgentErrorHandler;
import com.fenvetra.util.org.apache.log4j.Logger;

@Deprecated
public class AgentLogger extends Logger implements IAgentLogger
{

    /**
     * Its flag always reads false and its handling does nothing, so while it is installed, warn
     * and error with a Throwable reach only the debug listeners.
     */
    private static class FakeErrorHandler implements IAgentErrorHandler
    {
        FakeErrorHandler()
        {
        }

        public void safeHandleError(Object message, Throwable t, ADLevel level)
        {
        }

        public boolean safeIsHandleErrorAlreadyCalled()
        {
            return false;
        }
    }

    private IAgentErrorHandler errorHandler;
    private final static IJavaAgentBootExtension javaAgentBootExtension = JavaAgentBootExtension.getInstance();

    public AgentLogger(String name)
    {
        super(name);
        try
        {
            errorHandler = ErrorHandlerFactory.createAgentErrorHandler(this);

        }
        catch (Exception e)
        {
            // A failure is printed to standard error rather than thrown, so construction still
            // succeeds and the null check below supplies the fallback.
            e.printStackTrace(System.err);
        }
        // we must have handler down there! Even if a dumb one.
        if (errorHandler == null)
        {
            errorHandler = new FakeErrorHandler();
        }
    }

    public void debug(Object message, Throwable t)
    {
        sendIfLogListenersPresent("debug", message, t);
        super.debug(message, t);
    }

    public void info(Object message)
    {
        sendIfLogListenersPresent("info", message, null);
        super.info(message);
    }

    public void info(Object message, Throwable t)
    {
        sendIfLogListenersPresent("info", message, t);
        super.info(message, t);
    }

    public void error(Object message)
    {
        sendIfLogListenersPresent("error", message, null);
        super.error(message);
    }

    public void fatal(Object message)
    {
        sendIfLogListenersPresent("fatal", message, null);
        super.fatal(message);
    }

    public void fatal(Object message, Throwable t)
    {
        sendIfLogListenersPresent("fatal", message, t);
        super.fatal(message, t);
    }

    public void warn(Object message)
    {
        sendIfLogListenersPresent("warn", message, null);
        super.warn(message);
    }

    public void warn(Object message, Throwable t)
    {
        sendIfLogListenersPresent("warn", message, t);
        // Until the handler reports it has been called, the message goes to the handler at WARN
        // instead of log4j.
        if (errorHandler.safeIsHandleErrorAlreadyCalled())
        {
            super.warn(message, t);
        }
        else
        {
            errorHandler.safeHandleError(message, t, ADLevel.WARN);
        }

    }

    public void error(Object message, Throwable t)
    {
        sendIfLogListenersPresent("error", message, t);
        if (errorHandler.safeIsHandleErrorAlreadyCalled())
        {
            // Routes through log so that ADLevel.ERROR is converted to a log4j level by
            // ADLevelUtil.
            log(ADLevel.ERROR, message, t);
        }
        else
        {
            errorHandler.safeHandleError(message, t, ADLevel.ERROR);
        }

    }

    /**
     * Sends the level name, message and Throwable only when the boot extension, its service
     * provider and at least one log listener are all present; otherwise it does nothing.
     */
    private void sendIfLogListenersPresent(String type, Object message, Throwable t)
    {
        if (javaAgentBootExtension != null)
        {
            IBootServiceProvider bootServiceProvider = javaAgentBootExtension.getBootServiceProvider();
            if (bootServiceProvider != null)
            {
                if (bootServiceProvider.agentDebugEventSenderHasLogListeners())
                {
                    bootServiceProvider.getDebugEventSender().sendLogEvent(type, message, t);
                }
            }
        }

    }

    public void log(ADLevel level, Object message, Throwable t)
    {
        super.log(ADLevelUtil.toLog4JLevel(level), message, t);
    }
}
