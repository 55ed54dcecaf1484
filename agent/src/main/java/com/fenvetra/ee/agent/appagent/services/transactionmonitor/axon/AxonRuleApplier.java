/*
 * Groups the Axon entry rules and exit rules behind one injectable object. Each rule group is
 * built from the same bytecode engine service and the same interceptor arguments. The bind methods
 * register interceptor instances, and the apply methods push the rule sets to the engine. Each
 * pair is called separately by the owner.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;

/**
 * Rule applier of Axon Framework.
 */
public class AxonRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.axon.AxonRuleApplier");
    private final AxonEntryRules axonEntryRules;
    private final AxonExitRules axonExitRules;

    @Inject
    public AxonRuleApplier(IBCIEngineService bciEngineService, AxonConstructorArgs axonConstructorArgs) {
        // Both rule objects are built here and share this single class-level logger.
        this.axonEntryRules = new AxonEntryRules(bciEngineService, axonConstructorArgs, logger);
        this.axonExitRules = new AxonExitRules(bciEngineService, axonConstructorArgs, logger);
    }

    public void bindEntryInterceptors() {
        axonEntryRules.bind();
    }

    public void applyEntryRules() {
        axonEntryRules.apply();
    }

    public void bindExitInterceptors() {
        axonExitRules.bind();
    }

    public void applyExitRules() {
        axonExitRules.apply();
    }
}
