package com.fenvetra.ee.agent.configuration.impl;

/**
 * The agent's configuration could not be read, resolved or written.
 */
public class ConfigException extends Exception
{
    /**
     * Kept fixed so serialized instances stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    public ConfigException(String message)
    {
        super(message);
    }

    public ConfigException(Throwable cause)
    {
        super(cause);
    }

    public ConfigException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
