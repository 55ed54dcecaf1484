/*
 * Configuration entry point for agent services. It is initialised with a life cycle manager and
 * exposes the configuration channel, per-service configuration, bootstrap information, node
 * properties, the runtime directory and a trust store. Listeners can register for whole-service
 * data changes, single or multiple property changes, agent XML configuration and watched config
 * files.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceInfo;

import java.security.KeyStore;
import java.util.Collection;

/**
 * Agent - Agent Boot, Agent Dynamic Loader
 */

public interface IConfigManager
{	
	void initialize(ILifeCycleManager lifeCycleManager);
	
	IConfigurationChannel getIConfigChannel();
	
	IServiceInfo getServiceConfig(String serviceName);
	
	IServiceBootStrapRepository getServiceBootstapInfo();
	
	void registerConfigDataChangeListener(String serviceName, IServiceConfigListenerBase listener);
	
	/**
	 * The three overloads below differ only in how the watched fields are named: a single field,
	 * an array, or a collection.
	 */
	void registerConfigPropertyChangeListener(String serviceName, String fieldName, IServicePropertyListener listener);
		
	void registerConfigPropertyChangeListener(String serviceName, String[] fieldName, IServicePropertyListener listener);
	
	void registerConfigPropertyChangeListener(String serviceName,
			Collection<String> methodsList, IServicePropertyListener listener);
	
	void registerAgentXMLConfigChangeListener(String serviceName,
			IAgentXMLServiceConfigListener listener);
	
    void registerConfigFileChange(String propertyName, IConfigFileChangeListener configFileListener);
	
    /**
     * This overload takes an arbitrary object rather than a service name and explicit field list.
     */
    void registerConfigPropertyChangeListener(Object pojo);

	void shutdown();
	
	String getNodeProperty(String propertyName);

    String getAgentRuntimeDir();
	
	KeyStore getTrustStore();

}
