/*
 * Holds the process-wide switch for WebSocket entry tracking, which the config manager updates
 * through servicePropertyChanged once registerConfigProperties has run. When tracking is turned
 * off, the endpoint mappings in WebSocketSessions are cleared. The session interceptors read the
 * switch through isEnabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

public class WebSocketConfiguration implements IServicePropertyListener {

	private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.WebSocketConfiguration");
	
	public static final String ENTRIES_ENABLED = "websocket-entry-calls-enabled";
	public static final boolean DEFAULT_ENABLED_STATE = true;
	
	/**
	 * Static and volatile, so every interceptor thread sees the latest value without locking,
	 * whichever instance set it.
	 */
	private static volatile boolean enabled = DEFAULT_ENABLED_STATE;
		
	public void registerConfigProperties(IConfigManager configManager) {
		
		String[] propertyNames = new String[] { ENTRIES_ENABLED };
		configManager.registerConfigPropertyChangeListener(WebSocketConfiguration.class.getSimpleName(), propertyNames, this);
	}
	
	@Override
	public void servicePropertyChanged(String serviceName, String propertyName,
			String newPropertyValue)
	{
		if (propertyName.equals(ENTRIES_ENABLED))
		{
			// A value that cannot be parsed falls back to the default, true.
			boolean enabled = StringOperations.safeParseBoolean(newPropertyValue, DEFAULT_ENABLED_STATE);
			// Acts only on a real change, so pushing the same value again neither logs nor resets
			// the mappings.
			if (WebSocketConfiguration.enabled != enabled)
			{
				logger.info("Setting " + ENTRIES_ENABLED + " to " + enabled); 
				
				WebSocketConfiguration.enabled = enabled;
				// After switching off, the mappings start empty and refill only as the add
				// interceptor sees sessions again once tracking is back on.
				if (!enabled)
				{
					WebSocketSessions.resetMappings();
				}
			}
		}
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
}
