package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config;

// Gives access to language specific EUM configuration data.
public class AgentEUMConfigurationHelper {
	/**
	 * Package-private access to the version, which is itself overridable by the
	 * appdynamics.eum.js.version property.
	 */
	static String getAgentVersionLanguageSpecific() {
		return AgentEUMConfiguration.getInstance().getAgentVersion();
	}

}
