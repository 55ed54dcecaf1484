package com.fenvetra.ee.util.runtime;

/**
 * Runtime calls kept in one place; shutdown hooks that cannot be added or removed (the JVM is
 * already shutting down) are ignored.
 */
public final class RuntimeUtils
{
    private RuntimeUtils()
    {
    }

    public static boolean addShutdownHook(Thread hook)
    {
        try
        {
            Runtime.getRuntime().addShutdownHook(hook);
            return true;
        }
        catch (IllegalStateException e)
        {
            // Thrown once shutdown has begun.
            return false;
        }
        catch (IllegalArgumentException e)
        {
            // Thrown when this hook is already registered or has already been started.
            return false;
        }
    }

    public static boolean removeShutdownHook(Thread hook)
    {
        try
        {
            return Runtime.getRuntime().removeShutdownHook(hook);
        }
        catch (IllegalStateException e)
        {
            // Removal during shutdown reports false, the same as a hook that was never added.
            return false;
        }
    }

    public static int availableProcessors()
    {
        return Runtime.getRuntime().availableProcessors();
    }
}
