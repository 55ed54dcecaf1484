/*
 * Management interface that exposes dynamic service MBean names and registered services as
 * strings, activation and deactivation by service name, and a read-write external service
 * directory.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;

public interface DynamicServiceManagerMBean extends IDynamicMBeanBase 
{
	public String getDynamicServiceMBeanObjectNames();
	
	public String getRegisteredDynamicServices();
	
	public void deactivateService(String dynamicServiceName);
	
	public void activateService(String dynamicServiceName);
	
	public String getExternalServiceDirectory();
	
	public void setExternalServiceDirectory(String externalServiceDirectory);
}
