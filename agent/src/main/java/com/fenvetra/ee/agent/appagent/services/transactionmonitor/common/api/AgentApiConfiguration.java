/*
 * Holds one switch that turns off all agent API functionality. It starts false and changes only
 * through the annotated setter, which carries the property key it is bound to.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "AgentApiConfiguration")
public class AgentApiConfiguration {
	private final static IADLogger apiLogger = ADLoggerFactory.getLogger("com.fenvetra.api.AgentApiConfiguration");


	private static final String DISABLE_AGENT_API_PROPERTY = "disable-agent-api";
	private final static boolean DEFAULT_DISABLE_AGENT_API = false;
	
	private boolean disableAgentApi = DEFAULT_DISABLE_AGENT_API;
	
	@Inject
	public AgentApiConfiguration(IConfigManager configManager) {
		// Registering in the constructor means the instance listens from the moment it is built.
		// The field initializer has already set the default by then.
		configManager.registerConfigPropertyChangeListener(this);
	}
	
	public boolean isDisableAgentApi() {
		return disableAgentApi;
	}	
	
	/**
	 * Both the key and the default come from the constants above, so the declared default text is
	 * "false". Each update is logged with its new value.
	 */
	@NodeProperty(key = DISABLE_AGENT_API_PROPERTY, description = "Flag to disable all agent API functionality", defaultValue = "" + DEFAULT_DISABLE_AGENT_API)
	public void setDisableAgentApi(boolean disableAgentApi) {
		this.disableAgentApi = disableAgentApi;
		apiLogger.info("Setting disableAgentApi to [" + disableAgentApi + "]");
	}
}
