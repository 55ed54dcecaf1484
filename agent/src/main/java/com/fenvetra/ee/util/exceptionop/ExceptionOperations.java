package com.fenvetra.ee.util.exceptionop;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stack trace printing and message text for throwables.
 */
public final class ExceptionOperations
{
    private ExceptionOperations()
    {
    }

    public static void printStackTrace(Throwable t)
    {
        if (t != null)
        {
            // Prints to System.err; a null throwable prints nothing.
            t.printStackTrace();
        }
    }

    public static void printStackTrace(Throwable t, PrintWriter writer)
    {
        if (t != null)
        {
            t.printStackTrace(writer);
        }
    }

    /** Appends the full stack trace, causes included, to the builder. */
    public static void printStackTrace(Throwable t, StringBuilder builder)
    {
        if (t != null)
        {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            // Appends the writer's text, so the trace ends with the line separator printStackTrace
            // writes.
            builder.append(sw);
        }
    }

    /**
     * The throwable's message, or its class name when it has none.
     */
    public static String getMessage(Throwable t)
    {
        if (t == null)
        {
            return null;
        }
        String m = t.getMessage();
        // Falls back to the class name, e.g. "java.lang.IllegalStateException", so the result is
        // non-null for any throwable.
        return m != null ? m : t.getClass().getName();
    }
}
