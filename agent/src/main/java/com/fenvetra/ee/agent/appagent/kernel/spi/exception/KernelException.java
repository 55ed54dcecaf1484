/*
 * Checked exception holding a message and optionally the exception that caused it;
 * KernelStartException extends it.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi.exception;

public class KernelException extends Exception
{
    public KernelException(String msg)
    {
        super(msg);
    }

    public KernelException(String msg, Exception ex)
    {
        super(msg, ex);
    }

}
