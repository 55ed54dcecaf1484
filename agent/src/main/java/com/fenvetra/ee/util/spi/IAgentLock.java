package com.fenvetra.ee.util.spi;

import java.util.concurrent.TimeUnit;

/**
 * A reentrant lock that can say which thread holds it.
 */
public interface IAgentLock
{
    public void acquireLock();

    /**
     * Reentrant, so each acquireLock by the same thread needs its own unlock before another thread
     * can take the lock.
     */
    public void unlock();

    public boolean isHeldByCurrentThread();

    public boolean tryLock(long timeout, TimeUnit unit) throws InterruptedException;

    public IAgentCondition newCondition();

    /**
     * The owning thread's name and stack, or null when no live thread holds the lock.
     */
    public String getCallStackForOwningThread();
}
