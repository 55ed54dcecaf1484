/*
 * Holds one service's implementation class name, property map and custom config data in final
 * fields; ServiceInfo builds it.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;

import java.util.Map;

public class ServiceConfig implements IServiceConfig {

	private final String serviceClassName;
	/**
	 * The map is stored as passed in, so later changes by the caller show through
	 * getConfigProperties.
	 */
	private final Map<String, String> props;
	private final IServiceConfigData serviceConfigData;
	
	
	public ServiceConfig(String serviceClassName, Map<String, String> props, IServiceConfigData configData) {
		this.serviceClassName = serviceClassName;
		this.props = props;
		this.serviceConfigData = configData;
	}

	
	public String getServiceImplementationClassName() {
		return serviceClassName;
	}

	
	public Map<String, String> getConfigProperties() {
		return props;
	}


	public IServiceConfigData getCustomConfig() {
		return serviceConfigData;
	}
}
