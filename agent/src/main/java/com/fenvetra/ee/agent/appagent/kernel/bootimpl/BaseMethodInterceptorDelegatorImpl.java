/*
 * Base for method interceptor delegators that keeps two disable switches, one toggled through
 * disable and enable and one set for the whole agent, and reports disabled if either is on.
 * Logging goes through a replaceable boot logger that by default prints to the console. The safe
 * methods swallow any failure of that logger and fall back to printing a stack trace. A static
 * measurer can be installed at most once, shared by all instances.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IAgentBootLogger;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.IBaseMethodInterceptorDelegator;
import com.fenvetra.ee.agent.appagent.utils.StackOperations;
import com.fenvetra.ee.agent.util.io.Console;

public class BaseMethodInterceptorDelegatorImpl implements IBaseMethodInterceptorDelegator
{
    private IAgentBootLogger logger = new InternalConsoleAgentBootLogger();

    protected volatile boolean agentDisabled;

    protected volatile boolean disabled;

    protected volatile boolean usePrivilegedAction;

    protected static volatile IInterceptorMeasurer interceptorMeasurer;

    public boolean isDisabled()
    {
        return disabled || agentDisabled;
    }

    public void disable()
    {
        disabled = true;
    }

    public void enable()
    {
        disabled = false;
    }

    public void setAgentDisabled(boolean value)
    {
        agentDisabled = value;
    }

    /**
     * If the logger itself throws, prints the passed throwable t to the console, not the logger's
     * own error.
     */
    public final void safeWarn(String msg, Throwable t)
    {
        try
        {
            logger.warn(msg, t);
        }
        catch(Throwable err)
        {
            // Ignore exception...
            t.printStackTrace(Console.out());
        }
    }

    public final void setUsePrivilegedAction(boolean usePrivilegedAction)
    {
        this.usePrivilegedAction = usePrivilegedAction;
    }

    /**
     * Logs only the throwable's toString, without its stack trace, unless the logger fails.
     */
    public final void safeError(Throwable t)
    {
        try
        {
            logger.warn("Exception caught: " + t.toString());
        }
        catch(Throwable err)
        {
            // Ignore exception...
            t.printStackTrace(Console.out());
        }
    }

    /**
     * Default console logger in which only the two warn methods work; info and debugParams throw
     * UnsupportedOperationException, so they are usable only after setLogger installs another
     * logger.
     */
    private class InternalConsoleAgentBootLogger implements IAgentBootLogger
    {
        public void warn(String msg, Throwable t)
        {
            Console.out().println(msg);
            if(null != t)
            {
                StackOperations.printStackTrace(t);
            }
        }

        public void warn(String msg)
        {
            Console.out().println(msg);
        }

        public void info(Object o)
        {
            throw new UnsupportedOperationException();
        }

        public void debugParams(String msg, Object... objects)
        {
            throw new UnsupportedOperationException();
        }
    }

    public final void setLogger(IAgentBootLogger newLogger)
    {
        this.logger = newLogger;
    }

    /**
     * First call wins: when no measurer is stored, it stores the argument and returns true;
     * otherwise it keeps the existing one and returns false.
     */
    public final static boolean setInterceptorMeasurer(IInterceptorMeasurer interceptorMeasurer)
    {
        if (BaseMethodInterceptorDelegatorImpl.interceptorMeasurer == null)
        {
            BaseMethodInterceptorDelegatorImpl.interceptorMeasurer = interceptorMeasurer;
            return true;
        }
        else return false;
    }
}
