/*
 * Connects Axon to the generic exit-point framework. start() gets AxonRuleApplier from the
 * injector, binds the exit interceptors and then applies the exit rules. The other overrides
 * report "Axon" as the exit point type and give AxonCurrentExitCall as the class that describes
 * each intercepted call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class AxonExitPointDelegate extends AGenericExitPointDelegate {

    private static final IADLogger logger = ADLoggerFactory.getLogger(AxonConstants.EXIT_DELEGATE_LOG_NAME);

    private AxonRuleApplier ruleApplier;

    @Override
    public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, boolean isConstructorMode) {
        logger.info("Applying Axon Framework Rules");
        ServiceComponent dagger = getServiceComponent();
        // Without an injector nothing is bound or applied, and ruleApplier stays null; only the
        // info line is logged.
        if (dagger != null) {
            this.ruleApplier = dagger.axonRuleApplier();
            // Interceptors are bound before the exit rules are applied, the same order
            // AxonEntryRules uses for entry.
            ruleApplier.bindExitInterceptors();
            ruleApplier.applyExitRules();
        }

    }

    /**
     * Can be overridden; the default reads the injector from LifeCycleManager.
     */
    protected ServiceComponent getServiceComponent() {
        return LifeCycleManager.getInjector();
    }

    @Override
    public String getGenericExitPointType() {
        // The same "Axon" value that AxonCurrentExitCall returns from getVendor and puts at the
        // start of its cache key.
        return AxonConstants.VENDOR;
    }

    @Override
    public Class getGenericExitCall() {
        return AxonCurrentExitCall.class;
    }

    @Override
    protected String getName() {
        return AxonConstants.EXIT_DELEGATE;
    }
}
