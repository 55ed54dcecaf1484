package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error;

/**
 * Exception for when wallclock time and CPU time of a segment are inconsistent.
 */
public class InconsistentWallclockAndCPUTimeException extends Exception
{
    /**
     * Thrown when a segment's wallclock and CPU times contradict each other.
     */
    public InconsistentWallclockAndCPUTimeException()
    {
        super();
    }


    public InconsistentWallclockAndCPUTimeException(String s)
    {
        super(s);
    }


    public InconsistentWallclockAndCPUTimeException(String s, Throwable throwable)
    {
        super(s, throwable);
    }


    public InconsistentWallclockAndCPUTimeException(Throwable throwable)
    {
        super(throwable);
    }
}
