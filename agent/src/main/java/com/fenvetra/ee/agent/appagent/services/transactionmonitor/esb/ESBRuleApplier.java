/*
 * Runs the ESB instrumentation steps in a fixed order: OSB, then Tibco, then ServiceMix, then
 * Synapse. Each step is handed to a product-specific applier. The OSB applier is injected, while
 * the Synapse applier is built here from the shared BCI engine service.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse.SynapseRuleApplier;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ESBRuleApplier
{
    private final OSBRuleApplier osbRuleApplier;
    private final SynapseRuleApplier synapseApplier;

    @Inject
    public ESBRuleApplier(IBCIEngineService bciEngineService,OSBRuleApplier osbRuleApplier)
    {
        this.osbRuleApplier = osbRuleApplier;
        // The Synapse applier is created per ESBRuleApplier instead of being injected, so it takes
        // the engine service directly.
        this.synapseApplier = new SynapseRuleApplier(bciEngineService);
    }

    public void applyRules()
    {
        applyOSBRules();
        applyTibcoRules();
        applyServiceMixRules();
        applySynapseRules();
    }

    private void applyOSBRules()
    {
        // Interceptor instances are bound before the OSB rules are applied; keep this order when
        // changing the step.
        this.osbRuleApplier.bindInterceptors();
        this.osbRuleApplier.apply();
    }

    private void applyTibcoRules()
    {
    }

    private void applyServiceMixRules()
    {
    }

    private void applySynapseRules()
    {
        this.synapseApplier.applyRules();
    }
}
