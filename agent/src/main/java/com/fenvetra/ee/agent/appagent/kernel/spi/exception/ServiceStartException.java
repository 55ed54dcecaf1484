/*
 * ServiceException subtype for start failures, passing its message and optional cause straight to
 * ServiceException unchanged.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.exception;

public class ServiceStartException extends ServiceException
{
    public ServiceStartException(String msg)
    {
        super(msg);
    }

    public ServiceStartException(String msg, Exception ex)
    {
        super(msg, ex);
    }

}
