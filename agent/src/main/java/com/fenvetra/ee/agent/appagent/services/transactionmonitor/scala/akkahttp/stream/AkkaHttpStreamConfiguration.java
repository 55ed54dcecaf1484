/*
 * Holds the on/off switch for Akka HTTP stream entry detection and applies or removes the matching
 * instrumentation rules through AkkaHttpStreamRuleApplier when the switch changes. The config
 * manager pushes new values into changeProperty, and both stream interceptors read isEnabled on
 * every intercepted call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "AkkaHttpStreamConfiguration")
public class AkkaHttpStreamConfiguration
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scalaAkkaHttpStreamConfiguration");

    private static final String AKKA_HTTP_STREAM_ENTRY_ENABLED = "akka-http-stream-entry-enabled";

    private static final boolean DEFAULT_ENABLED_STATE = false;

    private final AkkaHttpStreamRuleApplier akkaHttpStreamRuleApplier;

    /**
     * Volatile so that request threads calling isEnabled see a change made on the configuration
     * thread; it starts as false.
     */
    private volatile boolean enabled = DEFAULT_ENABLED_STATE;

    @Inject
    public AkkaHttpStreamConfiguration(IConfigManager configManager, AkkaHttpStreamRuleApplier akkaHttpStreamRuleApplier)
    {
        // Registering here is what lets the config manager call the annotated changeProperty with
        // new values for the key.
        configManager.registerConfigPropertyChangeListener(this);
        this.akkaHttpStreamRuleApplier = akkaHttpStreamRuleApplier;
    }

    @NodeProperty(key = AKKA_HTTP_STREAM_ENTRY_ENABLED, defaultValue = "false", description = "Whether Akka Http Stream Entry is enabled")
    public void changeProperty(boolean newPropertyValue)
    {
        // Acts only on a real change, so setting the same value again neither reapplies nor
        // removes rules.
        if (this.enabled != newPropertyValue)
        {
            this.enabled = newPropertyValue;

            addOrRemoveRulesInternal(newPropertyValue);

            logger.info("Setting " + AKKA_HTTP_STREAM_ENTRY_ENABLED + " to " + this.enabled);
        }
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    /**
     * Passes the value through only while the switch is on; while it is off the call only logs, so
     * neither apply nor unapply runs.
     */
    public void addOrRemoveRules(boolean newPropertyValue)
    {
        if (!this.enabled)
        {
            logger.debug("Config is disabled");
        }
        else
        {
            addOrRemoveRulesInternal(newPropertyValue);
        }
    }

    private void addOrRemoveRulesInternal(boolean newPropertyValue)
    {
            // True applies the rules and false removes them; no other state is changed here.
            if (newPropertyValue)
            {
                akkaHttpStreamRuleApplier.apply();
            }
            else
            {
                akkaHttpStreamRuleApplier.unapply();
            }
    }

}
