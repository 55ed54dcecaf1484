/*
 * Keeps service boot information in two maps keyed by service name, one for enabled and one for
 * disabled services, and builds each entry as a ServiceInfo from the registration arguments.
 * Lookups prefer the enabled map. The two name sets are read through CollectionHelper.getAllKeys.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceBootStrapRepository;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceInfo;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ServiceBootStrapRepository implements IServiceBootStrapRepository {

	/**
	 * Both maps are plain HashMaps with no locking. Registering the same name again in one map
	 * replaces the earlier entry.
	 */
	private final Map<String, ServiceInfo> serviceConfigMap;
	private final Map<String, ServiceInfo> disabledServiceConfigMap;


	public ServiceBootStrapRepository() {
		serviceConfigMap = new HashMap<String, ServiceInfo>();
		disabledServiceConfigMap = new HashMap<String, ServiceInfo>();
	}


	/**
	 * The two maps are not checked against each other, so a name can be present in both.
	 */
	public void addEnabledService(String serviceName, String serviceClassName,
			Set<String> dependencies, Set<String> optionalDependecies, Map<String, String> serviceProperties, IServiceConfigData configData) {
		serviceConfigMap.put(serviceName, new ServiceInfo(serviceName, serviceClassName, dependencies, optionalDependecies, serviceProperties, configData));
	}


	public void addDisabledService(String serviceName, String serviceClassName,
			Set<String> dependencies, Set<String> optionalDependencies, Map<String, String> serviceProperties, IServiceConfigData configData) {
		disabledServiceConfigMap.put(serviceName, new ServiceInfo(serviceName, serviceClassName, dependencies, optionalDependencies, serviceProperties, configData));
	}


	/**
	 * When a name is in both maps, the enabled entry is returned. An unknown name yields null.
	 */
	public IServiceInfo getInfoForService(String serviceName) {
		// looks into the enabled services first, 
		// if not found, then returns service info of the disabled service
		IServiceInfo serviceInfo = serviceConfigMap.get(serviceName);
		if (serviceInfo != null) {
			return serviceConfigMap.get(serviceName);
		}
		return disabledServiceConfigMap.get(serviceName);
	}


	public Set<String> getEnabledServices() {
		return CollectionHelper.getAllKeys(serviceConfigMap);
	}


	public Set<String> getDisabledServices() {
		return CollectionHelper.getAllKeys(disabledServiceConfigMap);
	}

}
