package com.fenvetra.ee.agent.util.io;

import java.io.PrintStream;

/**
 * The agent's console streams. They are captured when this class is first loaded, so output keeps
 * going to the JVM's original console even if the application later replaces System.out/err.
 */
public final class Console
{
    /**
     * volatile, so a stream set by one thread is seen by every other thread on its next call.
     */
    private static volatile PrintStream out = System.out;
    private static volatile PrintStream err = System.err;

    private Console()
    {
    }

    public static PrintStream out()
    {
        return out;
    }

    public static PrintStream err()
    {
        return err;
    }

    public static void setOut(PrintStream newOut)
    {
        // A null stream is ignored and the current one stays, so out() keeps returning what it
        // held before.
        if (newOut != null)
        {
            out = newOut;
        }
    }

    public static void setErr(PrintStream newErr)
    {
        if (newErr != null)
        {
            // A null stream is ignored here too, so err() keeps returning what it held before.
            err = newErr;
        }
    }
}
