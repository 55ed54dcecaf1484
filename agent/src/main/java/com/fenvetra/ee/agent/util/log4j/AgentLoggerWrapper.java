/*
 * Wraps another IADLogger and mirrors messages to the agent's debug event sender when it has log
 * listeners, sending after the message is logged rather than before. String overloads call the
 * wrapped logger directly, while warn and error with an Object message and a Throwable are offered
 * to an agent error handler until it reports it has been called, and then logged through the
 * inherited methods. The handler is created per wrapper and replaced by the no-op FakeErrorHandler
 * if creation throws or returns null.
 */
package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.agent.appagent.kernel.boot.IJavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.boot.JavaAgentBootExtension;
import com.fenvetra.ee.agent.appagent.kernel.spi.IBootServiceProvider;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.ErrorHandlerFactory;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.IAgentErrorHandler;

public class AgentLoggerWrapper extends ADLoggerWrapper implements IAgentLogger
{

    /**
     * Its handling is empty and its flag stays false, so while it is installed, warn and error
     * with a Throwable are never logged, only mirrored to listeners.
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

    public AgentLoggerWrapper(IADLogger baseLogger)
    {
        super(baseLogger);
        try
        {
            errorHandler = ErrorHandlerFactory.createAgentErrorHandler(this);

        }
        catch (Exception e)
        {
            // Errors are printed to standard error instead of propagating, so a wrapper is always
            // built with some handler.
            e.printStackTrace(System.err);
        }
        // we must have handler down there! Even if a dumb one.
        if (errorHandler == null)
        {
            errorHandler = new FakeErrorHandler();
        }
    }

    public void error(Object message, Throwable t)
    {
        if (errorHandler.safeIsHandleErrorAlreadyCalled())
        {
            log(ADLevel.ERROR, message, t);
        }
        else
        {
            errorHandler.safeHandleError(message, t, ADLevel.ERROR);
        }
        // Listeners are notified after either branch, so they receive the message even when the
        // handler took it instead of the logger.
        sendIfLogListenersPresent("error", message, t);
    }

    public void error(String message, Throwable t)
    {
        // The cast selects error(Object, Throwable); without it the call would resolve to this
        // same String overload and recurse until the stack overflows.
        this.error((Object) message, t);
    }

    public void warn(Object message, Throwable t)
    {
        if (errorHandler.safeIsHandleErrorAlreadyCalled())
        {
            super.warn(message, t);
        }
        else
        {
            errorHandler.safeHandleError(message, t, ADLevel.WARN);
        }
        sendIfLogListenersPresent("warn", message, t);
    }

    public void warn(String message, Throwable t)
    {
        // The cast selects warn(Object, Throwable), for the same reason as in error(String,
        // Throwable).
        this.warn((Object) message, t);
    }

    /**
     * String overloads skip the error handler, log straight through the wrapped logger and then
     * notify listeners.
     */
    public void debug(String msg)
    {
        baseLogger.debug(msg);
        sendIfLogListenersPresent("debug", msg, null);
    }

    public void debug(String msg, Throwable t)
    {
        baseLogger.debug(msg, t);
        sendIfLogListenersPresent("debug", msg, t);
    }

    public void fatal(String msg)
    {
        baseLogger.fatal(msg);
        sendIfLogListenersPresent("fatal", msg, null);
    }

    public void fatal(String msg, Throwable t)
    {
        baseLogger.fatal(msg, t);
        sendIfLogListenersPresent("fatal", msg, t);
    }

    public void info(String msg)
    {
        baseLogger.info(msg);
        sendIfLogListenersPresent("info", msg, null);
    }

    public void info(String msg, Throwable t)
    {
        baseLogger.info(msg, t);
        sendIfLogListenersPresent("info", msg, t);
    }

    public void error(String msg)
    {
        baseLogger.error(msg);
        sendIfLogListenersPresent("error", msg, null);
    }

    public void warn(String msg)
    {
        baseLogger.warn(msg);
        sendIfLogListenersPresent("warn", msg, null);
    }

    /**
     * Sends only when the boot extension, its service provider and at least one log listener all
     * exist; otherwise it does nothing.
     */
    private void sendIfLogListenersPresent(String type, Object message, Throwable t) {
        if(javaAgentBootExtension != null) {
            IBootServiceProvider bootServiceProvider = javaAgentBootExtension.getBootServiceProvider();
            if(bootServiceProvider != null) {
                if(bootServiceProvider.agentDebugEventSenderHasLogListeners()) {
                    bootServiceProvider.getDebugEventSender().sendLogEvent(type, message, t);
                }
            }
        }

    }
}
