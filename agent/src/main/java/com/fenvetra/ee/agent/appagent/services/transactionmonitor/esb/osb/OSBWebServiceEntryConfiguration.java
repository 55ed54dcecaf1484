/*
 * Holds the on/off switch for detecting OSB web service entry points and keeps the OSB rules in
 * step with it. The config manager calls changeProperty when the osb-enable-webservice-entry node
 * property changes. Each change stores the parsed flag, asks OSBRuleApplier to add or remove the
 * web service rules, and logs the new value. The entry and marker interceptors read isEnabled on
 * every intercepted call to decide whether to act.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "OSBWebServiceEntryConfiguration")
public class OSBWebServiceEntryConfiguration {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.OSB.OSBWebServiceEntryConfiguration");

    private static final String OSB_ENABLE_WEBSERVICE_ENTRY = "osb-enable-webservice-entry";

    /**
     * OSB WebService detection is off by default
     */
    private static final boolean DEFAULT_ENABLED_STATE = false;

    /**
     * Volatile because the flag is written by the property-change callback and read by
     * interceptors on other threads.
     */
    private volatile boolean enabled = DEFAULT_ENABLED_STATE;
    private final OSBRuleApplier osbRuleApplier;


    @Inject
    public OSBWebServiceEntryConfiguration(IConfigManager configManager, OSBRuleApplier osbRuleApplier) {
        // Registration happens inside the constructor, so building the object is enough to
        // subscribe it to property changes.
        configManager.registerConfigPropertyChangeListener(this);
        this.osbRuleApplier = osbRuleApplier;
    }

    @NodeProperty(key = OSB_ENABLE_WEBSERVICE_ENTRY, defaultValue = DEFAULT_ENABLED_STATE + "", description = "Whether OSB WebService detection is enabled")
    public void changeProperty(String newPropertyValue)
    {
        // The flag is stored before the rules are changed, so a reader can briefly see the new
        // value while the rules still match the old one.
        this.enabled = StringOperations.safeParseBoolean(newPropertyValue, DEFAULT_ENABLED_STATE);
        this.osbRuleApplier.addOrRemoveWebServiceRules(enabled);
        logger.info("Setting " + OSB_ENABLE_WEBSERVICE_ENTRY + " to " + enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
