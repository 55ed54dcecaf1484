/*
 * Every public log method passes its level constant to write. write drops the message when its
 * level is below the current threshold, and otherwise prints one entry while holding a lock on the
 * stream. The threshold is volatile, so a setLevel call from one thread takes effect for all
 * others.
 */
package com.fenvetra.ee.util.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logger used before the logging framework is set up: writes "timestamp LEVEL [thread] name -
 * message" lines to a PrintStream (System.out unless one is given). Trace and debug are written
 * only when the system property appdynamics.agent.debug.sysout is true (or the level is lowered
 * with setLevel); info and above are always written.
 */
public class SysOutLogger implements ILogger
{
    /**
     * The levels are ordered ints that also index LEVEL_NAMES. setLevel accepts any int: 6 or more
     * silences every level, and a negative value lets all through.
     */
    public static final int TRACE = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;
    public static final int FATAL = 5;

    private static final String[] LEVEL_NAMES = {"TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL"};

    private final String name;
    private final PrintStream out;
    private volatile int level;

    public SysOutLogger(String name)
    {
        this(name, System.out);
    }

    public SysOutLogger(String name, PrintStream out)
    {
        this.name = name;
        this.out = out != null ? out : System.out;
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; any
        // other value, or none, keeps INFO.
        this.level = Boolean.getBoolean("appdynamics.agent.debug.sysout") ? TRACE : INFO;
    }

    public String getName()
    {
        return name;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public int getLevel()
    {
        return level;
    }

    private void write(int msgLevel, String msg, Throwable t)
    {
        if (msgLevel < level)
        {
            return;
        }
        String stamp;
        // The format object is local to the call, and the lock on the static LEVEL_NAMES array
        // makes stamping happen one call at a time across every instance.
        synchronized (LEVEL_NAMES)
        {
            stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date());
        }
        // Locking the stream keeps the message line and its stack trace together when threads log
        // at once, and the flush makes each entry visible immediately.
        synchronized (out)
        {
            out.println(stamp + " " + LEVEL_NAMES[msgLevel] + " [" + Thread.currentThread().getName() + "] "
                    + name + " - " + msg);
            if (t != null)
            {
                t.printStackTrace(out);
            }
            out.flush();
        }
    }

    public void trace(String msg) { write(TRACE, msg, null); }

    public void trace(String msg, Throwable t) { write(TRACE, msg, t); }

    public void debug(String msg) { write(DEBUG, msg, null); }

    public void debug(String msg, Throwable t) { write(DEBUG, msg, t); }

    public void info(String msg) { write(INFO, msg, null); }

    public void info(String msg, Throwable t) { write(INFO, msg, t); }

    public void warn(String msg) { write(WARN, msg, null); }

    public void warn(String msg, Throwable t) { write(WARN, msg, t); }

    public void error(String msg) { write(ERROR, msg, null); }

    public void error(String msg, Throwable t) { write(ERROR, msg, t); }

    public void fatal(String msg) { write(FATAL, msg, null); }

    public void fatal(String msg, Throwable t) { write(FATAL, msg, t); }

    /**
     * The checks use the same threshold as write: at INFO (2), isDebugEnabled computes 2 <= 1 and
     * gives false, while isInfoEnabled gives true.
     */
    public boolean isTraceEnabled() { return level <= TRACE; }

    public boolean isDebugEnabled() { return level <= DEBUG; }

    public boolean isInfoEnabled() { return level <= INFO; }
}
