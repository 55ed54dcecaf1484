/*
 * Holds the "enable-kafka-consumer" node property, false by default, which turns Kafka consumer
 * support on or off. The instance registers itself with the config manager when built so that
 * property changes reach setConsumerEnabled. The flag is volatile, so threads reading
 * isConsumerEnabled see updates without locking.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "KafkaConfiguration")
public class KafkaConfiguration {
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.apache.kafka"
			+ KafkaConfiguration.class.getSimpleName());
	private static final String KAFKA_CONSUMER_ENABLED = "enable-kafka-consumer";
	private static final boolean KAFKA_CONSUMER_ENABLED_DEFAULT_ENABLED_STATE = false;

	private volatile boolean consumerEnabled = KAFKA_CONSUMER_ENABLED_DEFAULT_ENABLED_STATE;

	@Inject
	public KafkaConfiguration(IConfigManager configManager) {
		configManager.registerConfigPropertyChangeListener(this);
	}

	public boolean isConsumerEnabled() {
		return consumerEnabled;
	}

	/**
	 * The default value text is built from the boolean constant, so it is "false".
	 */
	@NodeProperty(key=KAFKA_CONSUMER_ENABLED,description="enable/disable kafka consumer", defaultValue=""+ KAFKA_CONSUMER_ENABLED_DEFAULT_ENABLED_STATE)
	public void setConsumerEnabled(boolean val) {
		// Only a change of value is logged and stored; repeating the current value does nothing.
		if (consumerEnabled != val) {
			logger.info("Setting " + KAFKA_CONSUMER_ENABLED + " to " + val);
			consumerEnabled = val;
		}
	}
}
