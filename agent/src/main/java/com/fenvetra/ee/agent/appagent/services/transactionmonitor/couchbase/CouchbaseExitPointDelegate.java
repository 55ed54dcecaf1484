/*
 * Couchbase implementation of the generic exit-point delegate. It reports the type key "Couchbase"
 * and CouchbaseExitCall as its exit-call class. start installs the instrumentation by creating a
 * rule applier, binding the interceptor instances and only then applying the rules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class CouchbaseExitPointDelegate extends AGenericExitPointDelegate {

    private static final String NAME = "CouchbaseExitPointDelegate";

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.couchbase." + NAME);

    /**
     * Null until start runs; each call to start replaces it with a new applier built on the given
     * engine.
     */
    private CouchbaseExitRuleApplier ruleApplier;

    @Override
    public String getGenericExitPointType() {
        return "Couchbase";
    }

    @Override
    public Class getGenericExitCall() {
        return CouchbaseExitCall.class;
    }

    @Override
    protected String getName() {
        return NAME;
    }


    @Override
    public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService,
                      boolean isConstructorMode) {
        logger.info("Applying Couchbase rules");
        ruleApplier = new CouchbaseExitRuleApplier(bciEngine);
        ruleApplier.bindInterceptors();
        ruleApplier.applyRules();
    }
}
