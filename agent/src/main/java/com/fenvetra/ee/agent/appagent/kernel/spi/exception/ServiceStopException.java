/*
 * ServiceException subtype for stop failures, passing its message and optional cause straight to
 * ServiceException.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.exception;

public class ServiceStopException extends ServiceException
{
    public ServiceStopException(String msg)
    {
        super(msg);
    }

    public ServiceStopException(String msg, Exception ex)
    {
        super(msg, ex);
    }

}
