/*
 * Runs as a background daemon thread after the agent has been disabled for heap shortage, checking
 * heap usage about once a minute. Once usage drops below the monitor's re-enable fraction, it
 * flags the agent for re-enabling. The thread ends after flagging, after requestShutdown, or after
 * any Throwable. In each case it calls resetHeapStorageMonitorReEnabler, so the monitor clears its
 * reference only if it still points to this thread.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.jvm;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryUsageProvider;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;

import java.lang.management.MemoryUsage;

class HeapStorageMonitorReEnabler extends Thread {
	private static final IADLogger logger = ADLoggerFactory.getLogger( "com.fenvetra.JMX.HeapStorageMonitorReEnabler" );
	private final HeapShortageMonitor heapShortageMonitor;
	private final ILifeCycleManager lifeCycleManager;
	private final IConfigManager configManager;
	private final IMemoryUsageProvider memoryUsageProvider;
	/**
	 * Guarded by this object's lock; set by requestShutdown and checked right after each wait.
	 */
	private boolean shutdownRequested;

	HeapStorageMonitorReEnabler (HeapShortageMonitor heapShortageMonitor, ILifeCycleManager lifeCycleManager, IMemoryUsageProvider memoryUsageProvider, IConfigManager configManager) {
		super("AppDynamics HeapStorageMonitorReEnabler Thread");
		this.heapShortageMonitor = heapShortageMonitor;
		this.lifeCycleManager = lifeCycleManager;
		this.memoryUsageProvider = memoryUsageProvider;
		this.configManager = configManager;
		// Daemon, so this thread does not keep the JVM alive.
		setDaemon(true);
	}
	
	public void run() {
		try
		{
			while (true)
			{
				synchronized (this) {
					// Waits up to 60 seconds; notify from requestShutdown ends the wait early, and
					// the flag check then leaves the loop.
					wait(60000);
					if (shutdownRequested)
					{
						break;
					}
				}				

				// Read on every pass, so a changed re-enable setting applies to the next check.
				float reenableTriggerPct = heapShortageMonitor.getReenableTriggerPct();			

				MemoryUsage mu = memoryUsageProvider.getHeapMemoryUsage();
				if (mu != null)
				{
					if (logger.isTraceEnabled())
					{
						logger.trace("Heap usage stats extracted:  used: " + Long.toString( mu.getUsed() ) + "   max: " + Long.toString( mu.getMax() ));
					}
					long max = mu.getMax();
					long used = mu.getUsed();
					
					// Example: a max of 1,000,000,000 bytes x 0.8 gives 800,000,000, so used
					// 790,000,000 flags a re-enable. Unlike the monitor's triggers, this test is
					// strictly below.
					float triggerValue = max * reenableTriggerPct;
					if (used < (long)triggerValue)
					{
						// Only sets a flag on the configuration context and sends an event; this
						// thread does not call the life-cycle manager itself.
						configManager.getIConfigChannel().getConfigurationContext().setAgentReEnableTriggered(true);

						logger.info( String.format( "Re-enable heap usage trigger reached: %d", used ) );
						heapShortageMonitor.sendEventToController(new AgentEventData( ClockUtils.getCurrentTime(), NotificationSeverity.INFO, EventType.AGENT_EVENT,
								null, String.format("AppDynamics agent re-enabled because JVM Heap Size dropped below threshold of %d%%",
										(int)(reenableTriggerPct * 100))));
						break;
					}
				}
			}
		}
		catch (Throwable e)
		{
			logger.error( e.toString(), e );
		}

		// Runs on every exit path, including errors caught above.
		heapShortageMonitor.resetHeapStorageMonitorReEnabler(this);		
	}
	
	synchronized void requestShutdown () 
	{
		shutdownRequested = true;
		notify();	
	}
}
