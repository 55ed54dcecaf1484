/*
 * Holds the on/off switch for gRPC instrumentation and passes changes on to the rule applier. The
 * config manager calls changeProperty when the grpc-enabled node property arrives. Only a real
 * change of value updates the flag, logs it and asks GrpcRuleApplier to add or remove its rules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "GrpcConfiguration")
public class GrpcConfiguration {

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.grpc.GrpcConfiguration");

    private static final String GRPC_ENABLED = "grpc-enabled";

    private static final boolean DEFAULT_ENABLED_STATE = true;

    /**
     * Starts true, so isEnabled reports enabled before any property update. It is volatile so a
     * write from changeProperty is seen by readers on other threads.
     */
    private volatile boolean enabled = DEFAULT_ENABLED_STATE;

    private final GrpcRuleApplier grpcRuleApplier;

    @Inject
    public GrpcConfiguration(IConfigManager configManager, GrpcRuleApplier grpcRuleApplier) {
        configManager.registerConfigPropertyChangeListener(this);
        this.grpcRuleApplier = grpcRuleApplier;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @NodeProperty(key=GRPC_ENABLED, defaultValue="true", description="property to enable/disable gRPC instrumentation")
    public void changeProperty(boolean newPropertyValue) {
        // Repeated values are ignored: receiving true while already true neither logs nor touches
        // the rules.
        if (newPropertyValue != enabled) {
            this.enabled = newPropertyValue;
            logger.info("Setting grpc-enabled to " + newPropertyValue);
            this.grpcRuleApplier.addOrRemoveRules(enabled);
        }
    }
}
