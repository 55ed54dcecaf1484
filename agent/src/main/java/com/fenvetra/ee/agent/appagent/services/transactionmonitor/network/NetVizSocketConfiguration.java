/*
 * Holds the on/off switch for socket instrumentation and keeps two parts in line with it: the
 * socket rule applier and the exit handler's scheduler task. The value is first set in init from
 * the service config and a system property. It can then change at run time through the node
 * property handler, which the constructor registers with the config manager. Other threads read
 * the switch through isEnabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizExitNotificationHandler;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@NodePropertyListener(id = "NetVizSocketConfiguration")
@Singleton
public class NetVizSocketConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.network.NetVizSocketConfiguration");

    private static final String SOCKET_ENABLED = "socket-enabled";
    private static final boolean DEFAULT_ENABLED_STATE = true;

    private final NetVizSocketRuleApplier socketRuleApplier;
    private final NetVizExitNotificationHandler handler;
    /**
     * Volatile because changeProperty and init write it while isEnabled may read it on other
     * threads without locking.
     */
    private volatile boolean enabled = DEFAULT_ENABLED_STATE;

    @Inject
    public NetVizSocketConfiguration(NetVizSocketRuleApplier socketRuleApplier,
                                     IConfigManager configManager,
                                     NetVizExitNotificationHandler handler) {
        this.socketRuleApplier = socketRuleApplier;
        // Registers this object so that node property changes reach changeProperty.
        configManager.registerConfigPropertyChangeListener(this);
        this.handler = handler;
    }

    @NodeProperty(key = SOCKET_ENABLED, defaultValue = "true",
            description = "Sets whether socket instrumentation should or should not be done without restarting the application")
    public void changeProperty(boolean newPropertyValue) {
        logger.info("Node Property received setting " + SOCKET_ENABLED + " to " + newPropertyValue);
        // Repeated values are logged but otherwise ignored: with enabled already true, receiving
        // true calls neither the rule applier nor the handler again.
        if (enabled != newPropertyValue) {
            enabled = newPropertyValue; // update the state
            socketRuleApplier.addOrRemoveRulesForSocket(enabled);
            handler.enableOrDisableSchedulerTask(enabled);
        }
    }

    public void init(IServiceConfig serviceConfig) {
        Map<String, String> props = serviceConfig.getConfigProperties();
        // With no property map, nothing changes: enabled keeps its current value and neither
        // dependency is told anything.
        if (props != null) {
            String serviceConfigProperty = props.get("socket-collection-bci-enable");
            String systemProperty = SystemUtils.getProperty("appdynamics.socket.collection.bci.enable");
            // The result is true if either parse yields true. For example, a service property of
            // "true" enables collection whatever the system property says. The system property is
            // parsed with true as its second argument and the service property with false.
            enabled = StringOperations.safeParseBoolean(serviceConfigProperty, false) ||
                      StringOperations.safeParseBoolean(systemProperty, true);
            // Unlike changeProperty, this pushes the state on every call, even when it equals the
            // previous value.
            socketRuleApplier.addOrRemoveRulesForSocket(enabled);
            handler.enableOrDisableSchedulerTask(enabled);
            logger.info("BCI for Socket stats collection is " + (enabled ? "enabled" : "disabled"));
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
