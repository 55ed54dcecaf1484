/*
 * Plugs MongoDB into the generic exit-point framework: it names the exit type "Mongo DB", ties it
 * to MongoDBExitCall, and installs the instrumentation. init must run before getConfiguration
 * returns anything useful, as it fetches the MongoDB configuration from the injector and registers
 * its properties; start then builds a MongoDBRuleApplier on the given bytecode engine, binds its
 * interceptors and applies its rules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class MongoDBExitPointDelegate extends AGenericExitPointDelegate {
    private static final String NAME = "MongoExitPointDelegate";
    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.mongo." + NAME);
    private MongoDBConfiguration configuration;
    private MongoDBRuleApplier ruleApplier;

    /**
     * Overridable source of the injector; init copes with a null result.
     */
    protected ServiceComponent getServiceComponent() {
        return LifeCycleManager.getInjector();
    }

    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
        // With no injector the configuration stays null and property registration is skipped,
        // leaving getConfiguration() null.
        this.configuration = (getServiceComponent() == null) ? null : getServiceComponent().getMongoDBConfiguration();
        if (configuration != null) {
            configuration.registerConfigProperties(configManager);
        }
    }

    @Override
    public String getGenericExitPointType() {
        return "Mongo DB";
    }

    @Override
    public Class getGenericExitCall() {
        return MongoDBExitCall.class;
    }

    @Override
    public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, boolean isConstructorMode) {
        logger.info("Applying MongoDB rules");
        // Each call makes a new applier that replaces the stored one; interceptors are bound
        // before the rules are applied.
        ruleApplier = new MongoDBRuleApplier(bciEngine);
        ruleApplier.bindInterceptors();
        ruleApplier.applyRules();
    }

    @Override
    protected String getName() {
        return NAME;
    }

    public MongoDBConfiguration getConfiguration() {
        return configuration;
    }
}
