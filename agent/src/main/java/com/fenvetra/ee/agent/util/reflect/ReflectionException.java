package com.fenvetra.ee.agent.util.reflect;

/**
 * A reflective lookup or call failed: no such field or method, no access, or the called method
 * threw (then the cause is what it threw). Unchecked: many callers treat a failed lookup like a
 * missing value and let their interceptor's own guard handle it.
 */
public class ReflectionException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Set only by the caching constructor; the other two constructors leave it false.
     */
    private boolean cached;

    public ReflectionException(String message)
    {
        super(message);
    }

    public ReflectionException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * An exception made once and thrown again on every cache hit of a failed lookup; a cached
     * one records no stack, which would be wrong for all but its first use.
     */
    public ReflectionException(String message, boolean cached)
    {
        // Cause is null and suppression is off. With writableStackTrace false, no stack is
        // recorded, so the shared instance shows an empty stack every time it is thrown.
        super(message, null, false, !cached);
        this.cached = cached;
    }

    /**
     * True for the shared instances thrown again for a lookup that failed before; callers log
     * only the first failure.
     */
    public boolean isCached()
    {
        return cached;
    }
}
