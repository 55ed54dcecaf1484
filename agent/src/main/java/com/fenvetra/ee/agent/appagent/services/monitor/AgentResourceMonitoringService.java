/*
 * Agent service whose only work is to call init on an injected HeapShortageMonitor when the
 * service starts. Every other lifecycle hook does nothing, including stop and the hot enable and
 * disable calls, so this class never shuts down or reconfigures the monitor.
 */
package com.fenvetra.ee.agent.appagent.services.monitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.jmxservice.jvm.HeapShortageMonitor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Agent service that starts the resource monitoring, currently the heap shortage monitor.
 */
@Singleton
public class AgentResourceMonitoringService implements IAgentService {
	
	/**
	 * Supplied once through the constructor, and start is its only user.
	 */
	private final HeapShortageMonitor heapShortageMonitor;

	@Inject
	public AgentResourceMonitoringService(HeapShortageMonitor heapShortageMonitor) {
		this.heapShortageMonitor = heapShortageMonitor;
	}

	public String getName() {
		return "AgentResourceMonitor";
	}

	@Override
	public void setServiceContext(IServiceContext serviceContext) {
		
	}

	@Override
	public void configure(IServiceConfig serviceConfig) throws ConfigException {
		
	}

	/**
	 * Nothing guards this call, so a second start reaches init on the same monitor again.
	 */
	@Override
	public void start() throws ServiceStartException {
		//schedule the heap monitor if required
		this.heapShortageMonitor.init();
	}

	@Override
	public void allServicesStarted() {
		
	}

	public void stop() throws ServiceStopException {
		
	}

	@Override
	public void hotDisable() {
		
	}

	@Override
	public void hotEnable() {
		
	}

}
