/*
 * Registers the generic exit point type "Amazon Web Services" with AWSCurrentExitCall as its
 * exit-call class. init keeps the config manager; start builds a generic AWS rule applier with
 * that manager, then a DynamoDB rule applier whose interceptors are bound before its rules are
 * applied. init must run before start, or the generic applier receives a null config manager.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.dyanmodb.DynamoDBRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.generic.AWSGenericRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericTypeCurrentExitCall;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class AWSExitPointDelegate extends AGenericExitPointDelegate {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.amazon.aws.AWSExitPointDelegate");
    private DynamoDBRuleApplier ruleApplier;
    private AWSGenericRuleApplier genericRuleApplier;
    private IConfigManager configManager;

    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
        // Only the config manager is kept; serviceConfig is not stored.
        this.configManager = configManager;
    }

    @Override
    public String getGenericExitPointType() {
        // The same string is the key AAWSBaseInterceptor uses to fetch this delegate from the
        // generic delegate map and also its exit point name, so the three must stay identical.
        return "Amazon Web Services";
    }

    @Override
    public Class<? extends AGenericTypeCurrentExitCall> getGenericExitCall() {
        // The exit-call class created for calls on this exit point type.
        return AWSCurrentExitCall.class;
    }

    @Override
    public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, boolean isConstructorMode) {
        logger.info("Applying DynamoDB Rules");
        // Takes the config manager stored by init.
        this.genericRuleApplier = new AWSGenericRuleApplier(bciEngine, this.configManager);
        this.ruleApplier = new DynamoDBRuleApplier(bciEngine);
        // Interceptors are bound first, and the DynamoDB rules are applied after.
        this.ruleApplier.bindInterceptors();
        this.ruleApplier.applyRules();
    }

    @Override
    protected String getName() {
        return "AWS Exit Point Delegate";
    }
}
