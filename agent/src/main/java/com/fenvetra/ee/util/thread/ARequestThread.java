/*
 * Abstract class implementing IRequestThread that leaves the switch counter and the owner-thread
 * getter and setter to subclasses.
 */
package com.fenvetra.ee.util.thread;

public abstract class ARequestThread implements IRequestThread {
	public abstract int getThreadSwitchCounter();

    public abstract void setOwnerThread(Thread thread);

    public abstract Thread getOwnerThread();
}
