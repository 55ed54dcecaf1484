/*
 * Describes one service for the boot repository: its name, the names of services it depends on,
 * its optional dependencies, and a ServiceConfig built from the class name, properties and config
 * data.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceInfo;

import java.util.Map;
import java.util.Set;

public class ServiceInfo implements IServiceInfo {

	private String serviceName;
    private final ServiceConfig serviceConfig;
	private Set<String> dependentServices;
	private Set<String> optionalDependecies;
	
	/**
	 * The dependency sets are stored as given, not copied, and the setters replace them outright.
	 */
	public ServiceInfo(String serviceName, String serviceClassName, Set<String> serviceDependencies, Set<String> optionalDeps, Map<String, String> props, IServiceConfigData configData) {
		this.serviceName = serviceName;
		this.dependentServices = serviceDependencies;
		this.optionalDependecies = optionalDeps;
		this.serviceConfig = new ServiceConfig(serviceClassName, props, configData);
	}


	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}


	public String getServiceName() {
		return serviceName;
	}

	
	public IServiceConfig getConfiguration() {
		return serviceConfig;
	}

	
	/**
	 * Always true. Whether a service counts as enabled is decided by which map of
	 * ServiceBootStrapRepository holds its entry.
	 */
	public boolean isEnabled() {
		return true;
	}


	public void setDependentServices(Set<String> dependentServices) {
		this.dependentServices = dependentServices;
	}


	/**
	 * Returns the set given as serviceDependencies to the constructor, or the set last passed to
	 * setDependentServices.
	 */
	public Set<String> getServicesDependingOn() {
		return dependentServices;
	}


	public Set<String> getOptionalDependecies() {
		return optionalDependecies;
	}


	public void setOptionalDependecies(Set<String> optionalDependecies) {
		this.optionalDependecies = optionalDependecies;
	}
}
