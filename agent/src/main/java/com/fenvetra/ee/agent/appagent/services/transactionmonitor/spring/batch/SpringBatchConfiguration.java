/*
 * Holds the on/off switch for Spring Batch instrumentation. The singleton registers itself with
 * the config manager while it is being constructed, so node-property updates for
 * spring-batch-enabled arrive at changeProperty, and instrumentation code reads the current value
 * through isEnabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "SpringBatchConfiguration")
public class SpringBatchConfiguration implements SpringBatchConstants {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SpringBatchConfiguration");
	
	private static final boolean DEFAULT_ENABLED_STATE = true;
	
	/**
	 * volatile so a value written by the config-notification thread is seen by other threads
	 * without locking; the initial true matches the property's declared default.
	 */
	private volatile boolean enabled = DEFAULT_ENABLED_STATE;
	
	@Inject
	SpringBatchConfiguration(IConfigManager configManager) {
		configManager.registerConfigPropertyChangeListener(this);
	}
	

	@NodeProperty(key=SPRING_BATCH_ENABLED, defaultValue="true", description="Sets whether Spring Batch instrumentation should be enabled or disabled")
	@SuppressWarnings("unused")
	public void changeProperty(boolean newPropertyValue) {
		// Logs and writes only on an actual change, so repeated notifications carrying the same
		// value produce no log output.
		if (enabled != newPropertyValue) {
			logger.info("Setting " + SPRING_BATCH_ENABLED + " to " + newPropertyValue);
			enabled = newPropertyValue;
		}
	}
	
	public boolean isEnabled() {
		return enabled;
	}
}
