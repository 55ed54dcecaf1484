/*
 * Wires WebSocket exit tracking into the agent. init registers WebSocketConfiguration for property
 * changes. start binds WebSocketExitInterceptor and adds a rule that instruments the send methods
 * of javax.websocket.RemoteEndpoint$Basic. On each configuration pass, the backend discovery
 * configs are filled with WebSocket identity options and defaults, then pushed to the shared
 * WebSocketBackendResolver.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.websockets;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.DefaultBackendDiscoveryConfigs;

import java.util.ArrayList;
import java.util.List;

public class WebSocketExitPointDelegate extends AExitPointDelegate {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.WebSocketExitPointDelegate");

	/**
	 * Nested interface name in binary form, with '$', as the class-matching filter expects.
	 */
	public static final String WEBSOCKET_SEND_SYNC_INTERFACE = "javax.websocket.RemoteEndpoint$Basic";
	/**
	 * Only synchronous sends on the basic remote are instrumented; each listed method becomes an
	 * exit call.
	 */
	private static final String[] WEBSOCKET_SEND_SYNC_METHODS = {"sendBinary", "sendObject", "sendText"};
	
	@Override
	public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
		// A fresh instance is enough, because the enabled state it writes is static.
		WebSocketConfiguration wsConfiguration = new WebSocketConfiguration();
		wsConfiguration.registerConfigProperties(configManager);
	}

	@Override
	public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, boolean isConstructorMode) {
		// The class is bound by name before the rule is registered, so the instrumented code can
		// find the interceptor class.
		InterceptorClassRegistryBoot.bindClass(WebSocketExitInterceptor.class.getName(), WebSocketExitInterceptor.class);

		// Matches the listed methods on classes that implement the interface, not one concrete
		// class.
		MatchInterfaceFilter webSocketsFilter = new MatchInterfaceFilter(WEBSOCKET_SEND_SYNC_INTERFACE, WEBSOCKET_SEND_SYNC_METHODS);
		TransformationRule rule = new TransformationRule(webSocketsFilter, WebSocketExitInterceptor.class);
		bciEngine.geTransformationRuleEngine().registerTransformationRule(rule);
	}

	@Override
	protected void configureInternal(IExitPointConfiguration configuration, boolean initialized) {
		setBackendDiscoveryConfig(configuration, initialized);
	}
	
	private void setBackendDiscoveryConfig(IExitPointConfiguration configuration, boolean initialized) {
		// The list is sized to the incoming configs, since each one is added once.
		List<AgentBackendDiscoveryConfig> newConfigs = new ArrayList<AgentBackendDiscoveryConfig>(configuration.getBackendDiscoveryConfig().size());
		// Each config is initialised in place with the WebSocket identity options and default
		// identification properties before it is collected.
		for (AgentBackendDiscoveryConfig config : configuration.getBackendDiscoveryConfig()) {
			// set options and defaults
			config.init(DefaultBackendDiscoveryConfigs.JAVA_WEBSOCKET_BACKEND_IDENTITY_OPTIONS, AgentBackendDiscoveryConfigDefaults.WEBSOCKET_IDENTIFICATION_PROPERTIES_MAP);
			// finally add to list
			newConfigs.add(config);
		}

		// send the config list to the backend resolver so user-friendly backends 
		// can be correctly named
		WebSocketBackendResolver.getInstance().setDiscoveryConfig(newConfigs, initialized);
	}

	@Override
	protected String getName() {
		return "WebSocketExitPointDelegate";
	}
}
