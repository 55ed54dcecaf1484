package com.fenvetra.ee.util.collections.bounded;

/**
 * Says that a bounded collection refused an element under EXCEPTION_IF_BOUND_EXCEEDED. It reaches
 * callers as the cause of a RuntimeException.
 */
public class BoundsExceededException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so checkCapacity wraps it. Callers catch RuntimeException and read getCause.
     */
    public BoundsExceededException(String message)
    {
        super(message);
    }
}
