/*
 * Delivers one AgentEventData to the event generation service, retrying later if the service is
 * not yet available. attemptToSend, which the scheduler also reaches through run(), looks up the
 * injector from LifeCycleManager. When either the injector or its event service is null, it
 * reschedules this same object after retryDelay seconds.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IErrorSender;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

public class ErrorSender implements IAgentRunnable, IErrorSender
{
	/**
	 * Defaults for the two-argument constructor: up to 10 attempts, 10 seconds apart.
	 */
	private static final int RETRY_LIMIT = 10;
	private static final long RETRY_DELAY = 10;

	private final int retryLimit;
	private int retryCount = 0;
	private final long retryDelay;
	private final AgentEventData event;
	private final IAgentScheduledExecutorService scheduler;

	public ErrorSender(int retryLimit,
	                   long retryDelay,
	                   AgentEventData event,
	                   IAgentScheduledExecutorService scheduler)
	{
		this.retryLimit = retryLimit;
		this.retryDelay = retryDelay;
		this.event = event;
		this.scheduler = scheduler;
	}

	public ErrorSender(AgentEventData event, IAgentScheduledExecutorService scheduler)
	{
		this(RETRY_LIMIT, RETRY_DELAY, event, scheduler);
	}

	@Override
	public void run()
	{
		attemptToSend();
	}

	@Override
	public void attemptToSend()
	{
		boolean sendOK = false;
		ServiceComponent injector = LifeCycleManager.getInjector();
		if (injector != null)
		{
			IEventGenerationService eventService = injector.getEventHandler().getEventService();
			if (eventService != null)
			{
				eventService.addApplicationEvent(event);
				sendOK = true;
			}
		}

		if (!sendOK)
		{
			// retryCount is incremented before the test. With retryLimit 10, the first failure
			// schedules a retry at count 1, and the tenth failure stops at count 10: ten attempts
			// in total, after which the event is dropped without any message.
			if (++retryCount < retryLimit)
			{
				scheduler.schedule(this, retryDelay, AgentTimeUnit.SECONDS);
			}
		}
	}
}
