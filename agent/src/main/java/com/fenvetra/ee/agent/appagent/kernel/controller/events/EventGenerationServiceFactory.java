/*
 * Lazily creates one EventGenerationService per factory, using the global scheduler, the
 * configuration channel's skew handler and a publish interval in milliseconds. The interval
 * defaults to 60000 and can be overridden in the constructor by a system property given in
 * seconds. A non-integer value is logged and the default is kept.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.events;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.eventgeneration.EventGenerationService;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;
import com.fenvetra.ee.util.system.SystemUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EventGenerationServiceFactory
{
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.event.EventGenerationService");
	private final IAgentScheduledThreadPoolExecutor agentGlobalScheduler;
	private final IControllerTimeSkewHandler skewHandler;
	/**
	 * In milliseconds; 60 * 1000 gives one minute.
	 */
	private int publishFrequency = 60 * 1000;
    /**
     * Volatile so that a thread passing the unsynchronized null check in getEventGenerationService
     * sees a fully built service.
     */
    private volatile EventGenerationService instance;

	@Inject
	public EventGenerationServiceFactory(IAgentSchedulerManager schedulerManager, IConfigurationChannel channel) {
		this.agentGlobalScheduler = schedulerManager.getAgentGlobalScheduler();
		this.skewHandler = channel.getSkewHandler();
		String publishFrequencyOverride = SystemUtils.getProperty("appdynamics.event.publish.interval");
		if (publishFrequencyOverride != null) {
			try {
				// The property is in seconds, so "30" gives 30000. The product is plain int
				// arithmetic, so any value above 2147483 wraps: 2147484 * 1000 exceeds 2147483647.
				publishFrequency = Integer.parseInt(publishFrequencyOverride) * 1000;
			}catch(NumberFormatException e) {
				// Only parse failures reach here, and publishFrequency keeps the 60000 default.
				logger.error(String.format("Invalid %s value: %s", "appdynamics.event.publish.interval", publishFrequencyOverride));
			}
		}
	}

    /**
     * Get the global event generation service object, creating it on first use
     * @return the shared event generation service
     */
    public EventGenerationService getEventGenerationService()
    {
        // The first check skips locking once the service exists. The second check, under the lock,
        // stops two threads that both saw null from creating two services.
        if (instance == null) {
            synchronized(this) {
                if (instance == null) {
                    instance = new EventGenerationService(logger, publishFrequency, agentGlobalScheduler, skewHandler);
                }
            }
        }
        return instance;
    }

}
