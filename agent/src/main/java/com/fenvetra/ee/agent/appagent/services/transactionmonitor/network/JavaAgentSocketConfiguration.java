/*
 * Keeps the flag for local socket instrumentation and applies or removes the socket rules to match
 * it. init sets the flag from a service config property or a system property, either one being
 * true enough to enable it. Later changes arrive through the node property listener that the
 * constructor registers. The flag is volatile so other threads see updates from either path.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id="JavaAgentSocketConfiguration")
public class JavaAgentSocketConfiguration {

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.network.JavaAgentSocketConfiguration");

    private static final String LOCAL_SOCKET_ENABLED = "local-socket-enabled";

    private static final boolean DEFAULT_ENABLED_STATE = false; //disabled by default.

    private volatile boolean enabled = DEFAULT_ENABLED_STATE;

    private final JavaSocketRuleApplier socketRuleApplier;

    @Inject
    public JavaAgentSocketConfiguration(JavaSocketRuleApplier socketRuleApplier, IConfigManager configManager){
        this.socketRuleApplier = socketRuleApplier;
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key=LOCAL_SOCKET_ENABLED, defaultValue = "false", description="Sets whether local socket instrumentation should or should not be done without restarting the application")
    public void changeProperty(boolean newPropertyValue) {
        logger.info("Node Property received setting " + LOCAL_SOCKET_ENABLED + " to "  + newPropertyValue);
        // Rules are reapplied only when the value actually changes, so repeating the same value
        // does nothing.
        if(enabled != newPropertyValue){
            enabled = newPropertyValue;
            socketRuleApplier.addOrRemoveRulesForSocket(enabled);
        }
    }

    public void init(IServiceConfig serviceConfig){
        Map<String,String> props = serviceConfig.getConfigProperties();
        // With no properties the flag keeps its current value and no rules are applied.
        if (props == null){
            return;
        }
        String serviceConfigProperty = props.get(LOCAL_SOCKET_ENABLED);
        String systemProperty = SystemUtils.getProperty("appdynamics.local.socket.collection.bci.enable");
        // For example, service value "false" with system value "true" enables; a missing or
        // unparsable value counts as false.
        enabled = StringOperations.safeParseBoolean(serviceConfigProperty, DEFAULT_ENABLED_STATE) || StringOperations.safeParseBoolean(systemProperty,DEFAULT_ENABLED_STATE);
        // Unlike changeProperty, init applies the rules even when the flag is unchanged.
        socketRuleApplier.addOrRemoveRulesForSocket(enabled);
        logger.info("BCI for Socket stats collection is " + (enabled ? "enabled" : "disabled"));
    }
}
