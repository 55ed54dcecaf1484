/*
 * Builds the three XML rule appliers on one shared BCI engine, configures the Spring WS applier
 * with the initial service config, and subscribes itself to configuration changes. applyRules
 * registers every applier's rules unless the engine reports XML rules as disabled. Later config
 * notifications are forwarded to the Spring WS applier; the other two appliers receive no updates
 * after construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.xml;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.xml.spring.SpringWsDomParserRuleApplier;

import java.util.Observable;
import java.util.Observer;

public class XMLDelegate implements Observer {

    private final IBCIEngineService bciEngine;
    private final JavaXMLBindingFrameworkRuleApplier bindingsRuleApplier;
    private final DOMParserRuleApplier domRuleApplier;
    private final SpringWsDomParserRuleApplier springWsDomRuleApplier;


    public XMLDelegate(IBCIEngineService engine, IServiceConfig serviceConfig, IConfigManager configManager) {
        this.bciEngine = engine;
        this.bindingsRuleApplier = new JavaXMLBindingFrameworkRuleApplier(engine);
        this.domRuleApplier = new DOMParserRuleApplier(engine);
        this.springWsDomRuleApplier = new SpringWsDomParserRuleApplier(engine, configManager);
        // The initial config is applied here; later changes reach the Spring WS applier through
        // update.
        this.springWsDomRuleApplier.configure(serviceConfig);

        // Registers this object as a listener while it is still being constructed, after all
        // appliers have been assigned.
        TransactionMonitoringService.registerConfigChangeListener(this);
    }

    public void applyRules() {
        // These should only be instrumented if java xml instrumentation enabled
        if (bciEngine.isXMLRulesDisabled()) {
            // When disabled, none of the three appliers registers any rule or exclusion override.
            return;
        }

        bindingsRuleApplier.applyRules();
        domRuleApplier.applyRules();
        springWsDomRuleApplier.applyRules();
    }

    @Override
    public void update(final Observable o, Object arg) {
        // Only IServiceConfigData observables are forwarded; any other observable, and the arg
        // value, are ignored.
        if (o instanceof IServiceConfigData) {
            springWsDomRuleApplier.update((IServiceConfigData) o);
        }
    }
}
