/*
 * Holds the on/off switch for Vert.x HTTP instrumentation and keeps it opposite to the Netty
 * switch. Turning Vert.x on applies its rules and disables Netty, and turning it off unapplies
 * them and enables Netty again. Two callers drive it: changeProperty, the node property callback,
 * and enableVertx, which turns it on automatically. Once the property has been delivered,
 * enableVertx changes nothing, so the user's setting wins. The instance registers itself with the
 * config manager in its constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "VertxHttpConfiguration")
public class VertxHttpConfiguration {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.http.VertxHttpConfiguration");

    private static final String VERTX_HTTP_ENABLED = "enable-vertx-http";

    private static final boolean DEFAULT_ENABLED_STATE = false;

    private volatile boolean enabled = DEFAULT_ENABLED_STATE;
    /**
     * Set by the first property callback and never cleared again, which is what makes enableVertx
     * a no-op from then on.
     */
    private volatile boolean hasServicePropertyChangedByUser = false;

    private final NettyConfiguration nettyConfiguration;
    private final VertxHttpRuleApplier vertxHttpRuleApplier;

    @Inject
    public VertxHttpConfiguration(IConfigManager configManager, NettyConfiguration nettyConfiguration, VertxHttpRuleApplier vertxHttpRuleApplier){
        configManager.registerConfigPropertyChangeListener(this);
        this.nettyConfiguration = nettyConfiguration;
        this.vertxHttpRuleApplier = vertxHttpRuleApplier;
    }

    @NodeProperty(key=VERTX_HTTP_ENABLED,
            defaultValue="true",
            description="Sets whether Vertx-HTTP instrumentation should be enabled or disabled")
    public void changeProperty(boolean newPropertyValue){
        // Marked before the comparison, so even a value equal to the current state blocks later
        // automatic enabling.
        hasServicePropertyChangedByUser = true;
        // Only a real change touches the rules, so repeated identical property values do not
        // re-apply or unapply anything.
        if(enabled != newPropertyValue){
            logger.info("Setting " + VERTX_HTTP_ENABLED + " to " + newPropertyValue);
            changeVertxConfiguration(newPropertyValue);
        }
    }

    public boolean isEnabled(){
        return enabled;
    }

    public void enableVertx(){
        // Automatic enabling only ever switches on; it never turns Vert.x off.
        if(!hasServicePropertyChangedByUser){
            if(!enabled){
                logger.debug("Enabling Vertx");
                changeVertxConfiguration(true);
            }
        }
        else {
            logger.debug("Not changing vertx config, already changed using node property");
        }
    }

    private void changeVertxConfiguration(boolean isEnabled){
        // The flag is written before the rules are touched, so isEnabled already reports the new
        // state while apply or unapply runs.
        enabled = isEnabled;
        if(isEnabled){
            vertxHttpRuleApplier.applyVertxRules();
            nettyConfiguration.disableNetty();
        }
        else {
            vertxHttpRuleApplier.unapplyVertxRules();
            nettyConfiguration.enableNetty();
        }
    }

}
