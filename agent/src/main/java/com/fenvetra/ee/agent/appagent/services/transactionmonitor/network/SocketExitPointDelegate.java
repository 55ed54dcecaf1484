/*
 * Socket exit point delegate whose only work happens at init, where it passes the service
 * configuration to the NetViz and Java agent socket configurations. start and configureInternal
 * have empty bodies, so nothing is instrumented from here, and stop throws.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SocketExitPointDelegate extends AExitPointDelegate {

	private final NetVizSocketConfiguration netVizSocketConfiguration;
	private final JavaAgentSocketConfiguration javaAgentSocketConfiguration;

	@Inject
	public SocketExitPointDelegate(NetVizSocketConfiguration netVizSocketConfiguration,
			JavaAgentSocketConfiguration javaAgentSocketConfiguration) {
		this.netVizSocketConfiguration = netVizSocketConfiguration;
		this.javaAgentSocketConfiguration = javaAgentSocketConfiguration;
	}

	@Override
	public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
		// Both configurations are initialised from the same service config, the NetViz one first.
		netVizSocketConfiguration.init(serviceConfig);
		javaAgentSocketConfiguration.init(serviceConfig);
	}

	@Override
	public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService,
			boolean isConstructorMode) {

	}

	@Override
	protected void configureInternal(IExitPointConfiguration configuration, boolean initialized) {

	}

	@Override
	protected String getName() {
		return "SocketExitPointDelegate";
	}

	@Override
	public void stop() {
		// Any caller that stops this delegate gets an UnsupportedOperationException, so it must
		// not sit in a stop sequence that expects stop to return normally.
		throw new UnsupportedOperationException();
	}
}
