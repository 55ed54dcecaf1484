/*
 * Holds a shared flag saying whether entry point detection is disabled and notifies observers with
 * its value. Enable and disable only change the flag, so callers must call valueChanged afterwards
 * for observers to hear of it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicBoolean;

import java.util.Observable;

/**
 * This observable class notifies it's observers when the detection gets
 * activated an deactivated
 */
public class EntryPointDetectionObservable extends Observable
{
	protected final IAgentAtomicBoolean detectionDisabled = new AgentAtomicBooleanImpl();

	public EntryPointDetectionObservable()
	{
	}

	public void valueChanged()
	{
		// notifyObservers does nothing unless the changed mark is set first.
		setChanged();
		notifyObservers(Boolean.valueOf(detectionDisabled.get()));
	}

	public void disable()
	{
		detectionDisabled.set(true);
	}

	public void enable()
	{
		detectionDisabled.set(false);
	}

	public boolean isDetectionDisabled()
	{
		return detectionDisabled.get();
	}
}
