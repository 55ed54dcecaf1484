package com.fenvetra.ee.util.javaspecific.locks;

import com.fenvetra.ee.agent.util.thread.ThreadUtil;

import java.util.concurrent.locks.ReentrantLock;

/**
 * An extended version of {@link ReentrantLock} which allows us to interrogate
 * the thread holding a lock.
 * <p/>
 * <p/>
 * This is useful for embedding extra information in error messages.
 */
public class ADReentrantLockExtension extends ReentrantLock
{

    /**
     * Get a description of the call-stack of the thread holding the lock, if
     * any.
     *
     * @return String representation of the call-stack, or null if no live
     *         thread is holding the lock.
     */
    public String getCallStackForOwningThread()
    {
        // getOwner is protected in ReentrantLock, so only this subclass can expose it; the result
        // may be stale by the time it is read.
        Thread owningThread = getOwner();
        // A thread that died while holding the lock yields null rather than an empty stack.
        if (owningThread != null && owningThread.isAlive())
        {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Thread holding lock:  %d  %s \n", owningThread.getId(), owningThread.getName()));
            // The stack is sampled while the owner keeps running, so it may not show where the
            // lock was taken.
            String stackSummary = ThreadUtil.getUnfilteredADStackSummary(owningThread.getStackTrace());
            sb.append(stackSummary);
            return sb.toString();
        } else
        {
            return null;
        }
    }

}
