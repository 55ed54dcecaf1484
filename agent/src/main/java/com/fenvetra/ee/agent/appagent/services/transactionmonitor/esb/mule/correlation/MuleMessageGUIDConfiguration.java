/*
 * Holds the node-property switch for Mule message GUID correlation and passes each change on to
 * the rule applier. The constructor registers the instance with the config manager, which calls
 * the annotated setter when the enable-mule-message-interceptor property changes. The setter acts
 * only when the new value differs from the cached flag.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "MuleMessageGUIDConfiguration")
public class MuleMessageGUIDConfiguration {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mule.http.MuleMessageGUIDConfiguration");

    private final static String MULE_MESSAGE_GUID_INTERCEPTOR_ENABLED = "enable-mule-message-interceptor";
    private final static boolean MULE_MESSAGE_GUID_INTERCEPTOR_ENABLED_DEFAULT = false;

    private MuleCorrelationRuleApplier ruleApplier;

    /**
     * Starts false to match the property default, so an initial false setting causes no call to
     * the rule applier; volatile so a value written by the setter is visible to other threads.
     */
    private volatile boolean enableMessageGUIDInterceptor = false;

    @Inject
    public MuleMessageGUIDConfiguration(IConfigManager configManager, MuleCorrelationRuleApplier ruleApplier) {
        configManager.registerConfigPropertyChangeListener(this);
        this.ruleApplier = ruleApplier;
    }

    @NodeProperty(key = MULE_MESSAGE_GUID_INTERCEPTOR_ENABLED, description = "enable/disable mule message GUID correlation interceptor", defaultValue = "false")
    public void setMuleMessageGUIDInterceptorEnabled(boolean val) {
        // Comparing first turns repeated deliveries of the same value into no-ops, so rules are
        // added or removed only on a real transition; for example, false to true adds them once,
        // and a second true does nothing.
        if (enableMessageGUIDInterceptor != val) {
            logger.info("Setting " + MULE_MESSAGE_GUID_INTERCEPTOR_ENABLED + " to " + val);
            enableMessageGUIDInterceptor = val;
            ruleApplier.addOrRemoveRulesForMuleGUIDCorrelation(enableMessageGUIDInterceptor);
        }
    }
}
