package com.fenvetra.ee.agent.appagent.kernel.spi.exception;

/**
 * The agent's configuration could not be read, resolved or written.
 */
public class ConfigException extends Exception
{
    /**
     * Fixed so serialized instances stay compatible when the class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    public ConfigException(String msg)
    {
        super(msg);
    }

    public ConfigException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public ConfigException(Throwable cause)
    {
        super(cause);
    }
}
