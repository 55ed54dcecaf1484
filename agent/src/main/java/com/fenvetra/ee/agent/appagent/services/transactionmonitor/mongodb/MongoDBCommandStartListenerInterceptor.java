/*
 * Interceptor for the start of a MongoDB command. When a transaction is active, it asks
 * CommandEventUtil to build a MongoDBExitCall from the intercepted call's arguments and parks it
 * in the transaction's request data store under the MONGODBEXIT key. The succeeded interceptor
 * later removes that entry, so this hook has to run first for the pair to line up. It returns
 * false from isMetricsReporter and isHostResolverOnMethodBegin and leaves snapshot details empty;
 * the succeeded interceptor returns true for both and fills in the details.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MongoDBCommandStartListenerInterceptor extends AMongoDBCommandListenerInterceptor implements MongoDBConstants {

    private static final String INTERCEPTOR = "MongoDBCommandStartListenerInterceptor";
    /**
     * The ordinal of this class's entry in the fast interceptor registry enum serves as its
     * numeric id, so the id follows the enum's declaration order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MongoDBCommandStartListenerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.mongo.MongoDBCommandStartListenerInterceptor";
    private static final String DESCRIPTION = "exit.MongoDBCommandStartListenerInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mongo.MongoDBCommandStartListenerInterceptor");

    private final CommandEventUtil commandEventUtil;

    @Inject
    public MongoDBCommandStartListenerInterceptor(CommandEventUtil commandEventUtil) {
        this.commandEventUtil = commandEventUtil;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(
            IBTContext btContext,
            AFastTransactionExitPointInterceptor interceptor,
            Object invokedObj,
            String className,
            String methodName,
            Object[] paramValues,
            int transformerInstanceId) {
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        // Without a current transaction there is no request data store to hold the exit call, so
        // nothing is tracked and null is returned.
        if (ctc == null) {
            logger.debug("CTC is null!");
            return null;
        }
        MongoDBExitCall currentExitCall = this.commandEventUtil.createCurrentExitCall(logger, this, paramValues);
        // A null exit call from CommandEventUtil is returned as is and the store is left
        // untouched, so any earlier MONGODBEXIT entry stays in place.
        if (currentExitCall != null) {
            ctc.getRequestDataStore().setRequestDataStoreMetadata(RequestDataStoreMetadataType.MONGODBEXIT, currentExitCall);
        }
        return currentExitCall;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected boolean isMetricsReporter() {
        return false;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return false;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(
            CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrown, Object returnValue, SnapshotExitCall exitCallDetail) {
    }
}
