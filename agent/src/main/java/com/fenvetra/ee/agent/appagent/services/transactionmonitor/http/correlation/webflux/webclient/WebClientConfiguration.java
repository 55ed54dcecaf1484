/*
 * Keeps a runtime on/off switch for WebClient instrumentation that the interceptors in this
 * package read through isEnabled. The constructor registers the instance with the config manager
 * as a listener, and changeProperty is the annotated handler for the enable-webclient key. A real
 * change of the value updates the flag and adds or removes the WebClient rules. Any call that
 * leaves the flag true also turns Netty instrumentation off, so the two are never active together.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "WebClientConfiguration")
public class WebClientConfiguration {

    private static final String WEBCLIENT_ENABLED = "enable-webclient";
    private static final boolean DEFAULT_ENABLED_STATE = false;
    /**
     * Volatile so a value written by changeProperty on one thread is visible to interceptor
     * threads calling isEnabled; it starts false, matching the property default.
     */
    private volatile boolean enabled = DEFAULT_ENABLED_STATE;

    private final WebClientSpringRuleApplier webClientSpringRuleApplier;
    private final NettyConfiguration nettyConfiguration;

    private transient static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.WebClientConfiguration");

    @Inject
    public WebClientConfiguration(IConfigManager configManager, WebClientSpringRuleApplier webClientSpringRuleApplier,
            NettyConfiguration nettyConfiguration) {
        configManager.registerConfigPropertyChangeListener(this);
        this.webClientSpringRuleApplier = webClientSpringRuleApplier;
        this.nettyConfiguration = nettyConfiguration;
    }

    @NodeProperty(key = WEBCLIENT_ENABLED, defaultValue = "false", description = "Sets whether WebClient instrumentation should be enabled or disabled")
    public void changeProperty(boolean newPropertyValue) {
        // The rules are added or removed only when the value actually changes, so a repeated false
        // or true does not reapply them.
        if (enabled != newPropertyValue) {
            logger.info("Setting enable-webclient to " + newPropertyValue);
            enabled = newPropertyValue;
            webClientSpringRuleApplier.addOrRemoveWebClientRules(enabled);

            if (!enabled) {
                logger.info("WebClient configuration is disabled. Netty configuration needs to be enabled by setting 'netty-enabled' to true.");
            }
        }

        // WebClient and Netty instrumentation are not active at the same time
        if (enabled) {
            // This sits outside the change check, so every call with true disables Netty,
            // including a repeat: true, true runs disableNetty twice.
            nettyConfiguration.disableNetty();
        }
    }

    /**
     * Protected, which also gives package access, so the consumer and exit-end interceptors here
     * can check the flag on every intercepted call.
     */
    protected boolean isEnabled() {
        return enabled;
    }
}
