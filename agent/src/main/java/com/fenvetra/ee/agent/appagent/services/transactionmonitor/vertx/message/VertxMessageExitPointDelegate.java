/*
 * Registers the Vert.x message exit point. On start it builds a rule applier for the bytecode
 * engine, binds its interceptors and then applies its rules. It also names
 * VertxMessageCurrentExitCall as the exit call class for the "Vertx-Msg" type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Exit point instrumentation delegate for Vertx message messaging calls.
 */
public class VertxMessageExitPointDelegate extends AGenericExitPointDelegate {
    private static final String NAME = "VertxMessageExitPointDelegate";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.message.VertxMessageExitPointDelegate");
    private VertxMessageRuleApplier vertxMessageRuleApplier;


    @Override
    public void start(final IBCIEngineService bciEngine,
                      final ITransactionSnapshotServiceBase snapshotService,
                      final boolean isConstructorMode) {
        // Every start creates a new applier that replaces any earlier one; the snapshot service
        // and constructor-mode flag are not used.
        vertxMessageRuleApplier = new VertxMessageRuleApplier(bciEngine);

        logger.info("Applying Vertx-Message Rules");
        // Interceptors are bound before the rules are applied.
        vertxMessageRuleApplier.bindInterceptors();
        vertxMessageRuleApplier.applyRules();
    }

    @Override
    public String getGenericExitPointType() {
        // This string must equal the exit interceptor's exit point name, because the interceptor
        // looks up this delegate by that name to get its backend resolver.
        return "Vertx-Msg";
    }

    @Override
    public Class getGenericExitCall() {
        return VertxMessageCurrentExitCall.class;
    }

    @Override
    protected String getName() {
        return NAME;
    }

}
