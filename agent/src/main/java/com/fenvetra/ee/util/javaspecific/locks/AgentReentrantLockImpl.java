package com.fenvetra.ee.util.javaspecific.locks;

import com.fenvetra.ee.util.spi.IAgentCondition;
import com.fenvetra.ee.util.spi.IAgentLock;

import java.util.concurrent.TimeUnit;

/**
 * Agent implementation of {@link IAgentLock}.
 *
 */
public class AgentReentrantLockImpl implements IAgentLock {

	/**
	 * Underlying {@link ADReentrantLockExtension}.
	 */
	private ADReentrantLockExtension rl;

	/**
	 * Creates a new lock backed by an {@link ADReentrantLockExtension}.
	 */
	public AgentReentrantLockImpl () {
		rl  = new ADReentrantLockExtension();
	}

	/**
	 * See {@link IAgentLock#acquireLock()}.
	 */
	@Override
	public void acquireLock() {
		rl.lock();
	}

	/**
	 * See {@link IAgentLock#unlock()}.
	 */
	@Override
	public void unlock() {
		// Throws IllegalMonitorStateException if the current thread does not hold the lock.
		rl.unlock();
	}

    /**
     * Whether the current thread holds this lock.
     */
    public boolean isHeldByCurrentThread()
    {
        return rl.isHeldByCurrentThread();
    }

    /**
	 * Tries to acquire the lock within the given time.
	 */
	public boolean tryLock(long timeout, TimeUnit unit)
			throws InterruptedException {
		// Unlike acquireLock, this can give up; a false result means the lock is not held and
		// unlock must not be called.
		return rl.tryLock(timeout, unit);
	}

	/**
	 * See {@link IAgentLock#newCondition()}.
	 */
	@Override
	public IAgentCondition newCondition() {
		// Each call wraps a new condition bound to this lock; await and signal require holding it.
		return new AgentConditionImpl( rl.newCondition() );
	}

	/**
	 * Delegates to the underlying lock.
	 */
	@Override
	public String toString() {
		return rl.toString();
	}

    /**
     * Returns null when no live thread holds the lock, so callers building messages must handle
     * null.
     */
    public String getCallStackForOwningThread() {
        return rl.getCallStackForOwningThread();
    }
}
