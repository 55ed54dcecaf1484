/*
 * Base for rule-set appliers whose rules depend on agent config values. init registers the applier
 * as a property listener for the configs the subclass names, and start builds the BCIRuleApplier
 * that the inherited applyRules uses. After that, each change the subclass reports as real
 * re-applies the rules. init must come before start, or start throws. Changes that arrive before
 * start, or while the agent properties report pre-main, only reach updateConfigValue.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.ruleset;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collection;

/**
 * @see ARuleSetApplier
 */
public abstract class ADynamicRuleSetApplier extends ARuleSetApplier implements IServicePropertyListener {
    private final AgentProperties agentProperties;
    private boolean initialized = false;
    private boolean started = false;

    public ADynamicRuleSetApplier(IADLogger logger, AgentProperties agentProperties) {
        super(logger);
        this.agentProperties = agentProperties;
    }

    public void init(IConfigManager configManager) {
        this.initialized = true;
        registerConfigForUpdate(configManager);
    }

    /**
     * applyRules in ARuleSetApplier calls the applier created here, so the rules can only be
     * applied after start. The initialized flag enforces the order init first, then start.
     */
    public void start(IBCIEngineService bciEngine) {
        if (initialized) {
            this.started = true;
            this.statefulRuleApplier = new BCIRuleApplier(logger, bciEngine);
        } else {
            throw new RuntimeException("start cannot be called before init");
        }
    }

    public final void servicePropertyChanged(String serviceName, String propertyName, String newPropertyValue) {
        boolean changed = updateConfigValue(propertyName, newPropertyValue);
        if (changed) {
            // Nothing is applied yet before start or during pre-main. The subclass has already
            // taken the new value, so a later applyRules call picks it up.
            if (!agentProperties.isInPreMain() && started) {
                applyRules();
            }
        }
    }

    /**
     * Updates the config value and return whether the value of the dependent config has changed.
     */
    protected abstract boolean updateConfigValue(String propertyName, String newPropertyValue);

    protected abstract Collection<String> getDependentConfigs();

    /**
     * Registers this applier as a listener for changes of its dependent configs.
     */
    private void registerConfigForUpdate(IConfigManager configManager) {
        Collection<String> dependentConfigs = getDependentConfigs();
        // A null or empty collection registers nothing, so config changes do not reach this
        // applier through init.
        if (dependentConfigs != null && dependentConfigs.size() > 0) {
            // register callback for when this property changes.
            configManager.registerConfigPropertyChangeListener(
                    "TransactionMonitoringService", dependentConfigs, this);
        }
    }

    public boolean isStarted() {
        return started;
    }
}
