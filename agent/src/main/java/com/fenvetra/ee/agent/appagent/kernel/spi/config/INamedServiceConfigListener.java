package com.fenvetra.ee.agent.appagent.kernel.spi.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceConfigListenerBase;

/**
 * 
 * Services that need to get config changes specific to them can implement this interface. This allows the services to get
 * config changes specific to the service.
 *
 */
public interface INamedServiceConfigListener extends IServiceConfigListenerBase {
	
	/**To specify the the named tag for which the Listener wants notification of changes to the configuration
	 * 
	 * @return String : Name of the Tag in the bootstrap config file
	 */
	public String getServiceName();
}
