/*
 * Holds one node property, the agentless analytics disabled flag, which starts at false, and
 * passes each real change of it to the listener given at construction. The setter notifies first
 * and stores afterwards, so during the listener call the getter still returns the old value while
 * the listener receives the new one as a string.
 */
package com.fenvetra.ee.service.analytics.config;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.service.analytics.IAnalyticsConfigListener;
import com.fenvetra.ee.util.enums.EnumHelper;

@NodePropertyListener(id = "AgentlessAnalyticsNodePropertyListener")
public class AgentlessAnalyticsNodePropertyListener {
    private static final String AGENTLESS_ANALYTICS_DISABLED_KEY = "agentless-analytics-disabled";
    private static final boolean DEFAULT_AGENTLESS_ANALYTICS_DISABLED_VALUE = false;

    public enum ConfigProperty {
        AGENTLESS_ANALYTICS_DISABLED
    }
    private boolean agentlessAnalyticsDisabled = DEFAULT_AGENTLESS_ANALYTICS_DISABLED_VALUE;

    private IAnalyticsConfigListener listener;

    public AgentlessAnalyticsNodePropertyListener(IAnalyticsConfigListener listener) {
        this.listener = listener;
    }

    public boolean isAgentlessAnalyticsDisabled() {
        return agentlessAnalyticsDisabled;
    }

    @NodeProperty(key = AGENTLESS_ANALYTICS_DISABLED_KEY,
                  description = "Disable agentless analytics feature",
                  defaultValue = "false")
    public void setAgentlessAnalyticsDisabled(boolean agentlessAnalyticsDisabled) {
        // Setting the value already held does nothing. For example, with the flag false, passing
        // true sends "true" and then stores it, and a second true sends nothing.
        if (this.agentlessAnalyticsDisabled != agentlessAnalyticsDisabled) {
            listener.agentlessNodePropertyChanged(EnumHelper.getName(ConfigProperty.AGENTLESS_ANALYTICS_DISABLED, ConfigProperty.AGENTLESS_ANALYTICS_DISABLED), String.valueOf(agentlessAnalyticsDisabled));
            this.agentlessAnalyticsDisabled = agentlessAnalyticsDisabled;
        }
    }
}
