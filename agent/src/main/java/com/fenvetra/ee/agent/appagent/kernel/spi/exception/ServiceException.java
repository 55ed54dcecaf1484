package com.fenvetra.ee.agent.appagent.kernel.spi.exception;

/**
 * Base of the failures a service reports while starting or stopping.
 */
public class ServiceException extends Exception
{
    /**
     * Fixed so serialized instances stay compatible across recompiles.
     */
    private static final long serialVersionUID = 1L;

    public ServiceException(String msg)
    {
        super(msg);
    }

    public ServiceException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
