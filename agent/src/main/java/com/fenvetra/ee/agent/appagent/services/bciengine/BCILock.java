/*
 * A ReentrantLock that can be named and that has a bounded acquire: synchronize waits at most
 * LOCK_TIMEOUT and then throws TimeoutWaitingForLockException carrying the owner thread.
 * unsynchronize releases the lock.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class BCILock extends ReentrantLock {
    
    private final String name;
    /**
     * 10 * 1000 = 10000 ms, i.e. ten seconds.
     */
    private static final long LOCK_TIMEOUT = 10 * 1000;
    
    public BCILock(String name) {
        this.name = name;
    }
    
    public void synchronize() throws TimeoutWaitingForLockException {
        try {
            if (! tryLock(LOCK_TIMEOUT, TimeUnit.MILLISECONDS)) {
                // getOwner returns null if the lock was released between the failed tryLock and
                // this call.
                Thread threadHoldingLock = getOwner();
                throw new TimeoutWaitingForLockException(this, threadHoldingLock);
            }
        }
        catch (InterruptedException e) {
            // An interrupt during the wait is reported the same way as a timeout.
            Thread threadHoldingLock = getOwner();
            throw new TimeoutWaitingForLockException(this, threadHoldingLock);
        }
    }
    
    public void unsynchronize() {
        // The lock is reentrant, so each successful synchronize needs one matching call here.
        // Calling it from a thread that does not own the lock throws IllegalMonitorStateException.
        unlock();
    }
    
    public String toString() {
        return "BCILock for " + name;
    }
}
