/*
 * Watches heap usage on a fixed schedule. When usage crosses a configured fraction of the maximum
 * heap, it switches to rapid polling of garbage-collection counts, so the decision waits for at
 * least one collection to run. After a collection, a heap still above the shutdown fraction either
 * disables the agent through the life-cycle manager or only raises a warning, and a heap above the
 * dev-mode fraction ends dev mode. Regular checks (future) and rapid checks (gcCountChecker) are
 * kept apart: run() cancels itself after starting the rapid checker, and checkGCCounts() cancels
 * the rapid checker before scheduling run() again. Settings arrive through servicePropertyChanged,
 * dev-mode changes through update(), and init() applies the starting state. After a disable, a
 * HeapStorageMonitorReEnabler thread watches for usage to fall back below the re-enable fraction.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.jvm;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.BaseMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.kernel.ErrorSender;
import com.fenvetra.ee.agent.appagent.kernel.JavaAgent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IKernel;
import com.fenvetra.ee.agent.appagent.kernel.spi.ILifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceInfo;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryUsageProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.lang.management.MemoryUsage;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.inject.Inject;

/**
 * Monitor JVM memory usage, and issue shutdown and other events based on
 * heap usage percentage.
 *
 */
public class HeapShortageMonitor
	implements IAgentRunnable, IServicePropertyListener, Observer
{
	// property names
	private static final String ENABLED_PROPERTY = "heap-storage-monitor-enabled";
  private static final String SHUTDOWN_ACTION_PROPERTY = "heap-storage-monitor-shutdown-action";
  private static final String CHECK_FREQUENCY_PROPERTY = "heap-storage-monitor-check-frequency";
	private static final String GC_CHECK_FREQUENCY_PROPERTY = "heap-storage-monitor-gc-check-frequency";
  private static final String TRIGGER_PCT_PROPERTY = "heap-storage-monitor-trigger-pct";
  private static final String DEVMODE_TRIGGER_PCT_PROPERTY = "heap-storage-monitor-devmode-disable-trigger-pct";
	private static final String REENABLE_TRIGGER_PCT_PROPERTY = "heap-storage-monitor-reenable-trigger-pct";
  private static final String MAX_GC_COUNT_ITERATIONS_PROPERTY = "heap-storage-monitor-max-gc-counts";
	/**
	 * Every property this monitor reacts to. The same list drives both the startup read in
	 * getExistingProperties and the listener registration in init, so a new property must be
	 * listed here as well as handled in servicePropertyChanged.
	 */
	private static final String[] PROPERTIES = {
			SHUTDOWN_ACTION_PROPERTY,
			CHECK_FREQUENCY_PROPERTY,
			GC_CHECK_FREQUENCY_PROPERTY,
			TRIGGER_PCT_PROPERTY,
			ENABLED_PROPERTY,
			DEVMODE_TRIGGER_PCT_PROPERTY,
			MAX_GC_COUNT_ITERATIONS_PROPERTY,
			REENABLE_TRIGGER_PCT_PROPERTY
	};
	private static final IADLogger logger = ADLoggerFactory.getLogger( "com.fenvetra.JMX.HeapShortageMonitor" );
	// default values for properties
	private static final long DEFAULT_CHECK_FREQUENCY = 30000L;
	private static final long DEFAULT_GC_CHECK_FREQUENCY = 5L;
	private static final boolean DEFAULT_ENABLED = true;
	private static final boolean DEFAULT_SHUTDOWN_ACTIVE = true;
	/**
	 * Fractions of maximum heap: the shutdown trigger fires at or above 95%, the dev-mode trigger
	 * at or above 90%, and the re-enabler acts once usage is strictly below 80%.
	 */
	private static final float DEFAULT_TRIGGER_PCT = 0.95F;
	private static final float DEFAULT_DEVMODE_TRIGGER_PCT = 0.9F;
	private static final float DEFAULT_REENABLE_TRIGGER_PCT = 0.8F;
	private static final int MAX_GC_COUNT_ITERATIONS_DEFAULT = 500;

	/**
	 * Upper bound on rapid GC-count ticks before giving up and returning to regular checks.
	 * numGCCountIterations counts toward it and is reset each time run() detects a shortage.
	 */
	private int maxGCCountIterations = MAX_GC_COUNT_ITERATIONS_DEFAULT;

	private final IMemoryUsageProvider memoryUsageProvider;
	private final IConfigManager configManager;

	private long checkFrequency = DEFAULT_CHECK_FREQUENCY;
	private long gcCheckFrequency = DEFAULT_GC_CHECK_FREQUENCY;
	private volatile boolean enabled = DEFAULT_ENABLED;
	/**
	 * Set once a disable has been scheduled. While set, it blocks scheduleToRun and skips dev-mode
	 * handling, until the life-cycle enable observer clears it.
	 */
	private volatile boolean shutdownInProcess = false;
	private boolean shutdownActive = DEFAULT_SHUTDOWN_ACTIVE;
	private volatile float triggerPct = DEFAULT_TRIGGER_PCT;
	private volatile float devmodeTriggerPct = DEFAULT_DEVMODE_TRIGGER_PCT;
	private volatile float reenableTriggerPct = DEFAULT_REENABLE_TRIGGER_PCT;

	private IAgentScheduledExecutorService agentGlobalSchedular;
	/**
	 * True while the regular run() schedule held in future is active; it prevents a second
	 * schedule from being created.
	 */
	private boolean isScheduledToRun;
	private volatile int numGCCountIterations;
	/**
	 * Minor and major collection counts captured when run() saw a shortage. checkGCCounts compares
	 * against them to tell whether a collection has happened since.
	 */
	long[] lastGCCounts;
	IAgentScheduledFuture gcCountChecker;
	private volatile boolean devModeEnabled;
	private IAgentScheduledFuture future;
    /**
     * True while the rapid checker in gcCountChecker is scheduled; scheduleToRun will not start
     * regular checks while it is set.
     */
    boolean fastGCCheckingEnabled;

	/**
	 * Bit flags returned by isHeapShortageTriggered; both can be set together, giving 0x03.
	 */
	static final byte DEVMODE_TRIGGER_REACHED = 0x01;
	static final byte SHUTDOWN_TRIGGER_REACHED = 0x02;

	/**
	 * Ensures the enable/disable observer in triggerAction is registered with the life-cycle
	 * manager only on the first disable.
	 */
	private volatile boolean registeredAsLifeCycleObserver;

	/**
	 * Watcher thread started by triggerAction. It is cleared by the enable observer, or by the
	 * thread itself through resetHeapStorageMonitorReEnabler.
	 */
	private HeapStorageMonitorReEnabler heapStorageMonitorReEnabler;
	private final DevModeConfig devModeConfig;


	/**
	 * Built by dependency injection. The global scheduler is fetched once here and used for
	 * regular checks, rapid checks, the delayed disable and event sending.
	 */
	@Inject
	public HeapShortageMonitor( IAgentSchedulerManager agentSchedulerManager, IConfigManager configManager, 
			IMemoryUsageProvider memoryUsageProvider, DevModeConfig devModeConfig)
	{
		this.configManager = configManager;
		this.memoryUsageProvider = memoryUsageProvider;
		this.devModeConfig = devModeConfig;
		agentGlobalSchedular = agentSchedulerManager.getAgentGlobalScheduler();

		// be notified of dev mode changes through update()
		devModeConfig.registerDevModeChangeObserver(this);
	}

	
	/**
	 * Initialize the monitor, applying its property settings,
	 * and get the original settings.
	 */
	public void init()
    {
		// With the default enabled value, this schedules regular checks at the default 30-second
		// period, because configured properties are read only afterwards. A configured check
		// frequency applies from the next time scheduleToRun creates a schedule.
		setEnabled(enabled);

		// get present settings
		getExistingProperties();

		// register for config changes
		configManager.registerConfigPropertyChangeListener( "JMXService", PROPERTIES, this );
		
	    // dev mode may already be enabled, so apply it to the monitor now
		if(devModeConfig.isDevModeEnabled()) {
		  // Dev mode that is already on at startup is applied by calling update directly with the
		  // same kind of value the dev-mode observer passes.
		  update(null, new ADBoolean(true));
		}		
	}


	/**
	 * Get my settings from the current JMXService configuration
	 */
	private void getExistingProperties()
    {
		IServiceInfo serviceInfo = configManager.getServiceConfig( "JMXService" );

		// A missing level (service info, configuration or property map) leaves every setting at
		// its current value.
		if (serviceInfo != null)
        {
			IServiceConfig config = serviceInfo.getConfiguration();

			if (config != null)
            {
				Map<String,String> props = config.getConfigProperties();

				if (props != null)
                {
					for ( String prop : PROPERTIES )
                    {
						String value = props.get( prop );
						if ((value != null))
						{
							// Each present value takes the same path as a live change, so parsing
							// and validation live in one place. Properties absent from the map
							// keep their current values.
							servicePropertyChanged( "JMXService", prop, value );
						}
					}
				}
			}
		}
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener#servicePropertyChanged(java.lang.String, java.lang.String, java.lang.String)
	 */
	public synchronized void servicePropertyChanged( String serviceName, String propertyName, String newPropertyValue )
	{
		// Only JMXService properties are applied; anything else is ignored.
		if (serviceName.equals( "JMXService" ))
		{
			logger.info( "Applying property " + propertyName + ", val " + newPropertyValue );

			if (propertyName.equals( ENABLED_PROPERTY ))
			{
				boolean newEnabled = com.fenvetra.ee.util.string.StringOperations.safeParseBoolean( newPropertyValue, enabled );
				// setEnabled is called only on an actual change, so repeating the same value does
				// nothing.
				if (enabled != newEnabled)
				{
					setEnabled( newEnabled );
				}
			}
			else if (propertyName.equals( SHUTDOWN_ACTION_PROPERTY ))
			{
				shutdownActive = com.fenvetra.ee.util.string.StringOperations.safeParseBoolean( newPropertyValue, shutdownActive );
			}
			else if (propertyName.equals( CHECK_FREQUENCY_PROPERTY ))
			{
				// Stored only; the running schedule keeps its period until scheduleToRun next
				// creates one.
				checkFrequency = com.fenvetra.ee.util.string.StringOperations.safeParseLong( newPropertyValue, checkFrequency );
			}
			else if (propertyName.equals( GC_CHECK_FREQUENCY_PROPERTY ))
			{
				gcCheckFrequency = com.fenvetra.ee.util.string.StringOperations.safeParseLong( newPropertyValue, gcCheckFrequency );
			}
			else if (propertyName.equals( TRIGGER_PCT_PROPERTY ))
			{
				// Percent properties are whole numbers, e.g. "95" becomes 0.95. A negative parse
				// result leaves the current fraction unchanged; the same rule holds for the
				// dev-mode and re-enable fractions below.
				int iTriggerPct = com.fenvetra.ee.util.string.StringOperations.safeParseInteger( newPropertyValue );
				if (iTriggerPct >= 0)
				{
					this.triggerPct = iTriggerPct / 100.0f;
				}
			}
			else if (propertyName.equals( DEVMODE_TRIGGER_PCT_PROPERTY ))
			{
				int iDevModeTriggerPct = com.fenvetra.ee.util.string.StringOperations.safeParseInteger(newPropertyValue);
				if (iDevModeTriggerPct >= 0)
				{
					this.devmodeTriggerPct = iDevModeTriggerPct / 100.0f;
				}
			}
			else if (propertyName.equals( MAX_GC_COUNT_ITERATIONS_PROPERTY ))
            {
                // The local shadows the field. Negative values are ignored, and 0 makes the rapid
                // checker give up on its first tick that finds no collection.
                int maxGCCountIterations = com.fenvetra.ee.util.string.StringOperations.safeParseInteger( newPropertyValue );
                if (maxGCCountIterations >= 0)
                {
                    this.maxGCCountIterations = maxGCCountIterations;
                }
            }
			else if (propertyName.equals(REENABLE_TRIGGER_PCT_PROPERTY))
			{
				int reenableTriggerPct = com.fenvetra.ee.util.string.StringOperations.safeParseInteger(newPropertyValue);
				if (reenableTriggerPct >= 0)
				{
					this.reenableTriggerPct = reenableTriggerPct / 100.0f;
				}
			}
		}
	}


	/**
	 * Set our enabled state
	 * @param enabled new state
	 */
	synchronized void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		// Dev mode alone keeps checks scheduled, because the dev-mode trigger is evaluated even
		// when the shutdown trigger is off.
		if (enabled || devModeEnabled)
        {
			scheduleToRun( false );
		}
        else
        {
			unschedule(false);
		}
	}


	/**
	 * If monitor is enabled and is not currently scheduled to run,
	 * then schedule it.
	 */
	synchronized void scheduleToRun(boolean resuming)
	{
		// Nothing is scheduled while rapid GC checking is active or a disable is pending.
		// checkGCCounts and the enable observer call setEnabled or scheduleToRun again once those
		// states end.
		if (!isScheduledToRun &&
                !fastGCCheckingEnabled &&
                !shutdownInProcess)
		{
			// Initial delay and period both equal checkFrequency, so the first check comes one
			// full period after scheduling.
			future = agentGlobalSchedular.scheduleAtFixedRate( this, checkFrequency, checkFrequency, AgentTimeUnit.MILLISECONDS );
			isScheduledToRun = true;
			if ( !resuming )
			{
				logger.info("HeapStorageMonitor is now active");
			}
			else if (logger.isDebugEnabled())
			{
				logger.debug("HeapStorageMonitor is resuming");
			}
		}
	}


	/**
	 * If scheduled to run, then cancel it.
	 */
	private synchronized void unschedule( boolean toResume )
	{
		// cancel(false) lets a check already in progress finish, which matters because run() calls
		// this on itself.
		if (isScheduledToRun)
		{
			if (future != null) 
			{
				future.cancel( false );
				future = null;
			}
			isScheduledToRun = false;
			if ( !toResume )
			{
				logger.info("HeapStorageMonitor is now inactive");
			}
			else if (logger.isDebugEnabled())
			{
				logger.debug("HeapStorageMonitor temporarily suspended");
			}
		}
	}


	/**
	 * While there is more heap room available then return 0.
	 * If devMode is running and used heap is greater than devModeTrigger
	 * then return DEVMODE_TRIGGER_REACHED.
	 * If regular agent is enabled and used heap is greater than trigger
	 * then return SHUTDOWN_TRIGGER_REACHED.
	 * @return zero or more of the *_TRIGGER_REACHED values
	 */
	private byte isHeapShortageTriggered()
	{
		// Starts at 0, which is also the result when the provider returns no usage data.
		byte triggerStatus = 0;

		MemoryUsage mu = memoryUsageProvider.getHeapMemoryUsage();
		if (mu != null)
		{
			if (logger.isTraceEnabled())
			{
				logger.trace("Heap usage stats extracted:  used: " + Long.toString( mu.getUsed() ) + "   max: " + Long.toString( mu.getMax() ) );
			}
			long max = mu.getMax();
			long used = mu.getUsed();
			if (enabled)
			{
				// Example: a max of 1,000,000,000 bytes x 0.95 gives 950,000,000, so used
				// 960,000,000 sets SHUTDOWN_TRIGGER_REACHED. The threshold is truncated to a long
				// and compared at-or-above.
				float triggerValue = max * triggerPct;
				if (used >= (long)triggerValue)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug( "Max heap trigger reached" );
					}
					triggerStatus = SHUTDOWN_TRIGGER_REACHED;
				}

			}
			if (devModeEnabled)
			{
				float triggerValue = max * devmodeTriggerPct;
				if (used >= (long)triggerValue)
				{
					if (logger.isDebugEnabled())
					{
						logger.debug( "Max heap trigger reached for DevMode" );
					}
					// OR keeps any shutdown bit already set, so usage above both fractions yields
					// 0x03.
					triggerStatus |= DEVMODE_TRIGGER_REACHED;
				}
			}
		}

		return triggerStatus;
	}


	/**
	 * Get an array containing the minor and major GC counts.
	 * @return a two-entry array where [0] = minor GC count
	 * and [1] = major GC count
	 */
	private long[] getGCCounts()
	{
		// Index 0 is the minor count and index 1 the major count, matching the comparisons in
		// checkGCCounts.
		long[] gcCounts = {
				memoryUsageProvider.getMinorGCCount(),
				memoryUsageProvider.getMajorGCCount() };
		return gcCounts;
	}


	/* (non-Javadoc)
	 * @see com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable#run()
	 */
	public synchronized void run()
	{
		// Runs on the regular schedule. The monitor lock keeps it from overlapping checkGCCounts,
		// which the rapid checker calls through the same lock.
		if (enabled || devModeEnabled)
		{
			byte status = isHeapShortageTriggered();
			if (status != 0)
            {
				// heap size is too small
				// turn on fast GC checking
				lastGCCounts = getGCCounts();
				if (logger.isDebugEnabled())
				{
					logger.debug( "Heap usage trigger threshold reached.  Waiting for at least 1 GC to run" );
				}
				numGCCountIterations = 0;
				// Rapid ticks start after gcCheckFrequency ms and repeat at that period; each tick
				// blocks until this method releases the lock.
				gcCountChecker = agentGlobalSchedular.scheduleAtFixedRate(
											new IAgentRunnable() {
												public void run()
                                                {
													HeapShortageMonitor.this.checkGCCounts();
												}
											}, gcCheckFrequency, gcCheckFrequency, AgentTimeUnit.MILLISECONDS );
                // Set before unscheduling, so a later setEnabled or dev-mode update cannot restart
                // regular checks during the rapid phase.
                fastGCCheckingEnabled = true;
				// toResume=true logs at debug level only, since regular checks come back after the
				// rapid phase.
				unschedule(true);
			}
		}
	}


	/**
	 * Check if there has been at least 1 GC since our heap check.
	 * If so, then proceed to trigger devmode shutdown or agent
	 * disable if heap is still too small.
	 * If heap size is now okay, then cancel the rapid GC check and
	 * go backto normal heap checking.
	 */
	synchronized void checkGCCounts()
	{
		// Every tick counts toward maxGCCountIterations, whether or not a collection is found.
		numGCCountIterations ++;

		long[] currentGCCounts = getGCCounts();
		// A rise in either count is enough. The heap is then measured again, because the
		// collection may have freed enough to clear the shortage.
		if ((currentGCCounts[0] > lastGCCounts[0]) ||
				(currentGCCounts[1] > lastGCCounts[1]) )
		{
			byte status = isHeapShortageTriggered();
			if ((status & SHUTDOWN_TRIGGER_REACHED) > 0)
            {
                // The disable itself is delayed 60 seconds after the error event is sent.
                // shutdownInProcess is set at once, so regular checks stay off and the dev-mode
                // step below is skipped.
                if (shutdownActive)
                {
                    logger.error( "Agent shutdown triggered because max heap usage percentage reached" );
					sendEventToController(new AgentEventData( ClockUtils.getCurrentTime(), NotificationSeverity.ERROR, EventType.AGENT_EVENT,
							null, "AppDynamics agent disabled because of JVM Heap Shortage"));
                    agentGlobalSchedular.schedule(new IAgentRunnable() {
						
						@Override
						public void run() {
							triggerAction();							
						}
					}, 60, AgentTimeUnit.SECONDS );
					shutdownInProcess = true;
				}
                else
                {
					issueWarning();
                }
			}

			// Dev mode ends only when no disable is pending. devModeEnabled is cleared directly so
			// the reschedule test below sees the new state.
			if((status & DEVMODE_TRIGGER_REACHED) > 0 && !shutdownInProcess)
			{
				quitDevMode();
				devModeEnabled = false;
			}

            // Rapid checks stop whatever this branch decided. Regular checks resume only if the
            // monitor or dev mode is still enabled and no disable is pending.
            cancelFastGCChecking();
			// if still enabled, then go back to normal scheduled checking
			if ((enabled || devModeEnabled) && !shutdownInProcess)
			{
				scheduleToRun( true );
			}
			
		} 
        else
		{
			// no GC has run
			// keep waiting up to the number of allowed attempts
			if (numGCCountIterations >= maxGCCountIterations)
			{
				// give up
				// no GC has run after many iterations of sampling
				// so give up trying to see heap shrink and go
				// back to normal sampling
				logger.info( "Maximum GC counting iterations reached.  Resuming normal heap monitoring" );
                // Reached after maxGCCountIterations ticks with no collection, e.g. about 500 x 5
                // ms = 2.5 seconds with defaults. A shortage that persists is caught again by the
                // next regular check.
                cancelFastGCChecking();
				if (enabled || devModeEnabled)
                {
					scheduleToRun( true );
                }
			}
		}
	}


    /**
     * Called only from checkGCCounts, which already holds the monitor lock. cancel(false) does not
     * interrupt the current tick, which is the caller itself.
     */
    private void cancelFastGCChecking()
    {
        if (gcCountChecker != null)
        {
            gcCountChecker.cancel(false);
        }
        gcCountChecker = null;
        fastGCCheckingEnabled = false;
    }


	/**
	 * Turn off the agent.
	 */
    synchronized  void  triggerAction()
	{
		// Runs on the scheduler 60 seconds after the decision in checkGCCounts. The agent is
		// marked disabled even when no kernel or life-cycle manager is available; disabling
		// services and starting the watcher happen only when both exist.
		IKernel kernel = JavaAgent.getInstance().getKernel();

		if(kernel != null) {
			ILifeCycleManager lifeCycleManager = kernel.getLifeCycleManager();
			
			if (lifeCycleManager != null)
			{
				if (!registeredAsLifeCycleObserver)
				{
					// When the life-cycle manager reports Boolean true, a pending shutdown is
					// undone. The flag is checked again inside the monitor lock so that only one
					// notification acts on it.
					lifeCycleManager.registerEnableDisableListeners(new Observer()
					{
						public void update ( Observable observable, Object o )
						{
							if ((o instanceof Boolean && ((Boolean) o).booleanValue()))
							{
								if (shutdownInProcess) {
									synchronized (HeapShortageMonitor.this) {
										if (shutdownInProcess) {
											// Cleared before setEnabled, because scheduleToRun
											// refuses to schedule while shutdownInProcess is set.
											// setEnabled then restarts regular checks using the
											// outer enabled field.
											shutdownInProcess = false;
											setEnabled( enabled );
											BaseMethodInterceptorDelegatorBoot.setAgentDisabled(false);
											if (heapStorageMonitorReEnabler != null) {
												// Stops the watcher thread, since the agent is
												// already enabled again.
												heapStorageMonitorReEnabler.requestShutdown();
												heapStorageMonitorReEnabler = null;
											}
										}
									}
								}
							}							
						}
					});

					registeredAsLifeCycleObserver = true;
				}
				lifeCycleManager.hotDisableServices();

				// The watcher polls heap usage and flags a re-enable once usage falls below the
				// re-enable fraction.
				heapStorageMonitorReEnabler = new HeapStorageMonitorReEnabler(this, lifeCycleManager, memoryUsageProvider, configManager);
				heapStorageMonitorReEnabler.start();
			}
		}
		BaseMethodInterceptorDelegatorBoot.setAgentDisabled(true);
	}


	/**
	 * Log and report that the heap usage trigger was reached.
	 */
	private void issueWarning()
    {
		// Used instead of a disable when the shutdown action is off. A shortage that persists may
		// be reported again after each rapid-check cycle.
		logger.warn( "Agent has detected that max heap usage percentage reached" );
		sendEventToController(new AgentEventData( ClockUtils.getCurrentTime(), NotificationSeverity.WARN, EventType.AGENT_EVENT,
				null, "AppDynamics agent has detected shortage of JVM Heap Shortage"));
	}


	/*
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
    public synchronized void update ( Observable observable, Object o )
	{
		// a dev mode change; keep the monitor scheduled while dev mode is on
		if (o instanceof ADBoolean)
		{
			// Values other than ADBoolean are ignored. Re-applying the current enabled flag
			// schedules checks when dev mode turns on, and cancels them when both are off.
			devModeEnabled = ((ADBoolean)o).get();
			logger.info( String.format( "dev mode set to %s", Boolean.toString(devModeEnabled) ) );

			setEnabled(enabled);
		}

    }
	
	/**
	 * Package-private so the watcher thread can send events through the same scheduler; each call
	 * creates a new ErrorSender for one event.
	 */
	void sendEventToController(AgentEventData eventData)
	{	
		ErrorSender sender = new ErrorSender(eventData, agentGlobalSchedular);
		sender.attemptToSend();
		if (logger.isDebugEnabled()) {			
			logger.debug("Notification event sent to controller");
		}	
	}
	

	/**
	 * Reports first, then turns dev mode off in the shared dev-mode configuration.
	 */
	private void quitDevMode()
	{
		sendDevModeEndedEventToController();
		devModeConfig.updateDevModeSetting(false);
	}

	private void sendDevModeEndedEventToController()
	{
		AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(), NotificationSeverity.WARN, EventType.AGENT_EVENT, null,
				String.format("Dev Mode suspended because Java heap utilization exceeded threshold %d%%", (int)(devmodeTriggerPct * 100)));
		eventData.setSubType("DEV_MODE_DISABLED_BY_AGENT");
		sendEventToController(eventData);
	}

	/**
	 * Read from the watcher thread without the monitor lock; the field is volatile, so a changed
	 * setting is seen on the watcher's next poll.
	 */
	public float getReenableTriggerPct() {
		return reenableTriggerPct;
	}

	synchronized void resetHeapStorageMonitorReEnabler ( HeapStorageMonitorReEnabler heapStorageMonitorReEnabler  )
	{
		// Identity check: a finished older watcher clears the reference only if no newer watcher
		// has replaced it.
		if(this.heapStorageMonitorReEnabler == heapStorageMonitorReEnabler) {
			this.heapStorageMonitorReEnabler = null;
		}
	}
}
