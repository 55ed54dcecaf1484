/*
 * Wraps a platform Thread around an IAgentRunnable and gives it an uncaught-exception handler
 * built from the supplied logger. Each IAgentThread call is passed straight to that one wrapped
 * thread.
 */
package com.fenvetra.ee.util.javaspecific.threads;

import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentThread;

public class AgentThreadImpl implements IAgentThread
{
	private final Thread thread;

	public AgentThreadImpl(final IAgentRunnable inRunnable, ILogger logger)
	{
		thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				inRunnable.run();
			}
		});
		DefaultUncaughtExceptionHandler exceptionHandler = new DefaultUncaughtExceptionHandler(logger);
		thread.setUncaughtExceptionHandler(exceptionHandler);
	}
	
	@Override
	public String toString()
	{
		return thread.toString();
	}

	@Override
	public void run()
	{
		// Thread.run runs the runnable on the calling thread, so an exception thrown here reaches
		// the caller, not the installed handler; start is what creates the separate thread.
		thread.run();
	}

	@Override
	public void start()
	{
		thread.start();
	}

	@Override
	public void join() throws InterruptedException
	{
		thread.join();
	}

	@Override
	public void setDaemon(boolean on)
	{
		thread.setDaemon(on);
	}

	protected Thread getThread()
	{
		return thread;
	}
	
}
