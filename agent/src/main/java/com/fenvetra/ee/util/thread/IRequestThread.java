package com.fenvetra.ee.util.thread;

/**
 * Something that runs on (is owned by) a thread: a request or transaction context.
 */
public interface IRequestThread
{
    /**
     * The thread this context belongs to.
     */
    public Thread getOwnerThread();
}
