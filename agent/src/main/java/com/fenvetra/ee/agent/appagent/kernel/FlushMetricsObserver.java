package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.MetricsForTimeslice;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;

/**
 * An Observer that prints each reported metrics timeslice and then releases a latch.
 */
public class FlushMetricsObserver implements Observer
{
	/**
	 * Each update releases one count, so the latch's initial count sets how many timeslices a
	 * waiter sees.
	 */
	private final CountDownLatch flushMetricsLatch;
	private final int flushMetricsSleepTime;

	/**
	 * The latch is released when the Observer reports a metric.
	 * The sleep time sets how long to sleep before releasing the CountDownLatch.
	 * 
	 * @param latch
	 * @param sleeptime
	 */
	public FlushMetricsObserver(CountDownLatch latch, int sleeptime)
	{
		flushMetricsLatch = latch;
		flushMetricsSleepTime = sleeptime;
	}

	/**
	 * A non-timeslice argument only prints a stack trace. The latch is still counted down, and an
	 * interrupted sleep still releases it, so waiters are never stuck by a bad update.
	 */
	@Override
	public void update(Observable o, Object arg)
	{
		try
		{
			MetricsForTimeslice timeslice = (MetricsForTimeslice) arg;
			Console.out().println("Metric reported: " + timeslice.getTimesliceStartTimestamp());
		}
		catch (Exception e)
		{
			ThreadUtil.printStackTrace(e);
		}

		// Blocks the notifying thread for the sleep time, in milliseconds, before the waiter is
		// released.
		try
		{
			// sleep before releasing the latch
			Thread.sleep(flushMetricsSleepTime);
		}
		catch (InterruptedException e)
		{
			ThreadUtil.printStackTrace(e);
		}

		flushMetricsLatch.countDown();
	}
}
