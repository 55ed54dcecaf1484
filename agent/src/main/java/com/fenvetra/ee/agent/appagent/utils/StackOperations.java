package com.fenvetra.ee.agent.appagent.utils;

import com.fenvetra.ee.agent.util.io.Console;

import java.io.PrintStream;

/**
 * Prints stack traces to the agent console without going through the throwable's own
 * printStackTrace, whose overrides in application exception classes could run application code.
 */
public final class StackOperations
{
    /**
     * Bounds the walk, so a cause chain that loops back over several throwables still ends after
     * ten entries.
     */
    private static final int MAX_CAUSES = 10;

    private StackOperations()
    {
    }

    public static void printStackTrace(Throwable t)
    {
        printStackTrace(t, Console.out());
    }

    public static void printStackTrace(Throwable t, PrintStream out)
    {
        Throwable current = t;
        for (int depth = 0; current != null && depth < MAX_CAUSES; depth++)
        {
            out.println((depth == 0 ? "" : "Caused by: ") + current.getClass().getName() + ": " + current.getMessage());
            for (StackTraceElement element : current.getStackTrace())
            {
                out.println("\tat " + element);
            }
            // Without this, a throwable whose cause is itself would be printed again on every step
            // up to the cap.
            if (current.getCause() == current)
            {
                break;
            }
            current = current.getCause();
        }
    }
}
