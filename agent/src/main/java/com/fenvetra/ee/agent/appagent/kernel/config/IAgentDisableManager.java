/*
 * Contract for agent disablement and metric-reporting suppression, set separately from a node
 * property, the config channel, the data channel or app-level config, with queries for the overall
 * and individual states.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

public interface IAgentDisableManager {
	boolean isAgentDisabled();

	void setAgentDisabledByNodeProperty(boolean flag);

	void setJvmMetricReportingDisabledByProperty(boolean flag);
	
	void setAllMetricReportingDisabledByConfigChannel(boolean flag);

	void setAgentDisabledByDataChannel(boolean flag);

	void setAgentDisabledAtAppConfigLevel(boolean flag);

	boolean isAgentMetricReportingDisabled();
	boolean isAgentJvmMetricReportingDisabled();
	boolean isJvmMetricReportingDisabledByProperty();
	boolean isAllMetricReportingDisabledByConfigChannel();
}
