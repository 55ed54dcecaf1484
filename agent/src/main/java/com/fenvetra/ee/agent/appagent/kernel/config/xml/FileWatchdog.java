package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import java.io.File;

/**
 * Watches one file and calls {@link #doOnChange()} whenever its modification time changes, on a
 * daemon thread every {@link #setDelay(long) delay} milliseconds after {@link #start()}. The
 * modification time at construction is the starting point: subclasses read the file's initial
 * contents in their own constructors, so the first call only comes with a later change.
 */
public abstract class FileWatchdog
{
    /**
     * Default check interval: 60000 ms, one minute.
     */
    public static final long DEFAULT_DELAY = 60000L;

    protected final String filename;

    protected volatile long delay = DEFAULT_DELAY;

    private final File file;

    private long lastModified;

    private boolean warnedAlready;

    private volatile String name = "FileWatchdog";

    private volatile Thread thread;

    private volatile boolean stopped;

    protected FileWatchdog(String filename)
    {
        this.filename = filename;
        this.file = new File(filename);
        // A missing file counts as time 0, so a file created after construction differs from it
        // and triggers the first doOnChange().
        this.lastModified = file.exists() ? file.lastModified() : 0L;
    }

    protected abstract void doOnChange();

    public String getFilename()
    {
        return filename;
    }

    public void setName(String name)
    {
        this.name = name;
        Thread t = thread;
        if (t != null)
        {
            t.setName(name);
        }
    }

    public String getName()
    {
        return name;
    }

    public void setDelay(long delay)
    {
        this.delay = delay;
    }

    /**
     * Calls {@link #doOnChange()} when the file exists and its modification time differs from the
     * one seen last; a missing file is reported once.
     */
    protected synchronized void checkAndConfigure()
    {
        boolean exists;
        try
        {
            exists = file.exists();
        }
        catch (SecurityException e)
        {
            System.err.println("Not allowed to read file " + filename + ", stopping to watch it");
            // Ends the loop but leaves the thread field set, so start() does nothing until stop()
            // has been called.
            stopped = true;
            return;
        }
        if (exists)
        {
            long modified = file.lastModified();
            if (modified != lastModified)
            {
                // Recorded before doOnChange(), so each change is handled once even if the
                // callback throws.
                lastModified = modified;
                doOnChange();
                // Cleared only after the callback returns, so a later disappearance is reported
                // again.
                warnedAlready = false;
            }
        }
        else if (!warnedAlready)
        {
            System.err.println("Watched file [" + filename + "] does not exist");
            warnedAlready = true;
        }
    }

    public synchronized void start()
    {
        if (thread != null)
        {
            return;
        }
        stopped = false;
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                while (!stopped)
                {
                    try
                    {
                        // Sleeping first puts the first check one delay after start(); a changed
                        // delay applies from the next sleep.
                        Thread.sleep(delay);
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt without stop() only cuts the sleep short and checks at
                        // once.
                        if (stopped)
                        {
                            return;
                        }
                    }
                    if (!stopped)
                    {
                        try
                        {
                            checkAndConfigure();
                        }
                        catch (RuntimeException e)
                        {
                            // Runtime failures are logged and watching goes on; an Error still
                            // ends the thread.
                            System.err.println("Error checking file " + filename + ": " + e);
                        }
                    }
                }
            }
        }, name);
        // Daemon, so the watch thread never keeps the JVM alive.
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    public synchronized void stop()
    {
        stopped = true;
        Thread t = thread;
        thread = null;
        if (t != null)
        {
            t.interrupt();
        }
    }

    public boolean isRunning()
    {
        Thread t = thread;
        return t != null && t.isAlive() && !stopped;
    }
}
