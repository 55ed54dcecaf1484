/*
 * Plugs the launcher into the host agent's dynamic-service lifecycle. The host supplies a context,
 * configuration and manager, and start() passes the kernel's Instrumentation to
 * AgentStartupHookAdaptor.fromService, which does the actual launch.
 */
package com.cisco.mtagent.adaptors;

import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicServiceManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;

import java.lang.instrument.Instrumentation;
import java.util.Map;

public class AgentDynamicServiceAdaptor implements IDynamicService {

	private IDynamicServiceManager	serviceManager;
	private Map<String, String>		serviceProps	= null;
	private String					installDir;

	private Instrumentation			instrumentation;
	/**
	 * Read once per instance. If the system property is absent, getProperty falls back to the
	 * environment variable MULTI_TENANT_AGENT_DEBUG_DYNAMIC_SERVICE, then to "false".
	 */
	private boolean					debugDynamicService	= AgentStartupHookAdaptor.getProperty("multi.tenant.agent.debug.dynamic.service", "false").equals(
																"true");

	@Override
	public String getName() {
		return this.getClass().getName();
	}

	@Override
	public void setServiceContext(IServiceContext serviceContext) {
		installDir = serviceContext.getInstallDir();
		// This must run before start(). If the Instrumentation stored here is null, the launcher
		// looks one up by reflection instead.
		instrumentation = serviceContext.getKernel().getInstrumentation();
	}

	@Override
	public void configure(IServiceConfig serviceConfig) throws ConfigException {
		serviceProps = serviceConfig.getConfigProperties();
	}

	@Override
	public void start() throws ServiceStartException {
		try {
			if (debugDynamicService)
				System.out.println("Multi-Tenant-Agent-Dynamic-Service: starting service...");

			// A launch failure inside main() is recorded for didLaunch rather than thrown, so this
			// catch only sees errors that escape it.
			AgentStartupHookAdaptor.fromService(instrumentation, debugDynamicService);
			if (debugDynamicService)
				System.out.println("Multi-Tenant-Agent-Dynamic-Service: service started successfully...");
			return;
		} catch (Throwable e) {
			if (debugDynamicService)
				System.out.println("Multi-Tenant-Agent-Dynamic-Service: unable to start service: " + e);
			throw new ServiceStartException("Could not launch DynamicService..." + e);
		}

	}

	@Override
	public void allServicesStarted() {

	}

	@Override
	public void stop() throws ServiceStopException {

	}

	@Override
	public void hotDisable() {

	}

	@Override
	public void hotEnable() {

	}

	@Override
	public void setDynamicServiceManager(IDynamicServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

}
