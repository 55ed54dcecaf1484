/*
 * KernelException subtype for start failures, with the same message and cause constructors as its
 * parent.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.exception;

public class KernelStartException extends KernelException
{

    public KernelStartException(String msg)
    {
        super(msg);
    }

    public KernelStartException(String msg, Exception ex)
    {
        super(msg, ex);
    }

}
