package com.fenvetra.ee.util.thread;

/**
 * The thread that made this object, as an IRequestThread.
 */
public class CurrentRequestThread implements IRequestThread
{
    /**
     * Captured when the object is built, so later calls from any thread return the creator.
     */
    private final Thread thread = Thread.currentThread();

    public Thread getOwnerThread()
    {
        return thread;
    }
}
