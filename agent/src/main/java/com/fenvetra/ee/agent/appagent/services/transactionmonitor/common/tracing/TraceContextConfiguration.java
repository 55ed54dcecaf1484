/*
 * Holds the node-level switch for trace context propagation, off by default. The constructor
 * registers the instance as a property change listener with the config manager, and the setter
 * carries the property key, description and default for that mechanism and logs each new value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "TraceContextConfiguration")
public class TraceContextConfiguration {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.tracecontext.TraceContextPropagationConfiguration");
    private static final String TRACE_CONTEXT_PROPAGATION_ENABLED = "trace-context-propagation-enabled";
    private static final boolean DEFAULT_PROPAGATION_ENABLED = false;
    private boolean propagationEnabled = DEFAULT_PROPAGATION_ENABLED;

    @Inject
    public TraceContextConfiguration(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    /**
     * Returns the last value set, or false until the setter has been called.
     */
    public boolean isPropagationEnabled() {
        return propagationEnabled;
    }

    @NodeProperty(key = TRACE_CONTEXT_PROPAGATION_ENABLED, description = "Enable or disable trace context propagation", defaultValue = "false")
    public void setPropagationEnabled(boolean propagationEnabled) {
        this.propagationEnabled = propagationEnabled;
        logger.info(TRACE_CONTEXT_PROPAGATION_ENABLED + " set to " + propagationEnabled);
    }
}
