/*
 * Writes warnings and info lines with a fixed prefix to standard output, with stack traces on the
 * same stream. Debug lines go through format, which fills each "{}" placeholder from the
 * parameters left to right.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.io.PrintStream;

/**
 * Boot logger writing to the console. Debug output is printed only when the
 * "appdynamics.agent.boot.debug" system property is "true".
 */
public class SysOutAgentBootLogger implements IAgentBootLogger
{
    private static final String PREFIX = "[agent boot] ";

    /**
     * Read once when the logger is constructed, so setting the property later does not turn debug
     * output on for an existing logger.
     */
    private final boolean debugEnabled = Boolean.getBoolean("appdynamics.agent.boot.debug");

    /**
     * System.out is read on each call, so a stream replaced through System.setOut is picked up.
     */
    private PrintStream out()
    {
        return System.out;
    }

    public void warn(String msg, Throwable t)
    {
        out().println(PREFIX + "WARN " + msg);
        if (t != null)
        {
            t.printStackTrace(out());
        }
    }

    public void warn(String msg)
    {
        out().println(PREFIX + "WARN " + msg);
    }

    public void info(Object o)
    {
        out().println(PREFIX + "INFO " + o);
    }

    /**
     * Replaces each "{}" in the message with the next parameter, in order.
     */
    public void debugParams(String msg, Object... objects)
    {
        if (!debugEnabled)
        {
            return;
        }
        out().println(PREFIX + "DEBUG " + format(msg, objects));
    }

    static String format(String msg, Object... objects)
    {
        // With no parameters the message comes back unchanged, so a literal "{}" survives and a
        // null message stays null.
        if (msg == null || objects == null || objects.length == 0)
        {
            return msg;
        }
        StringBuilder sb = new StringBuilder();
        int argIndex = 0;
        int from = 0;
        int at;
        // Stops when either no placeholder or no parameter is left: format("a {} b {}", 1) appends
        // "a 1", stops with from at 4, and returns "a 1 b {}"; extra parameters are dropped and a
        // null parameter prints as "null".
        while ((at = msg.indexOf("{}", from)) >= 0 && argIndex < objects.length)
        {
            sb.append(msg, from, at).append(objects[argIndex++]);
            from = at + 2;
        }
        sb.append(msg.substring(from));
        return sb.toString();
    }
}
