/*
 * Interceptor for a MongoDB command that completed successfully, the second half of the
 * start/succeeded pair. It builds no exit call of its own. Instead it removes the MongoDBExitCall
 * that the start interceptor stored under MONGODBEXIT in the current transaction's request data
 * store. It returns true from isMetricsReporter and isHostResolverOnMethodBegin. When a snapshot
 * is built, it copies that exit call's BSON text into the snapshot's detail string.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MongoDBCommandSucceededListenerInterceptor extends AMongoDBCommandListenerInterceptor {
    private static final String INTERCEPTOR = "MongoDBCommandSucceededListenerInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mongo.MongoDBCommandSucceededListenerInterceptor");
    /**
     * The registry enum's ordinal serves as this interceptor's numeric id, so the id follows the
     * enum's declaration order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MongoDBCommandSucceededListenerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.mongo.MongoDBCommandSucceededListenerInterceptor";
    private static final String DESCRIPTION = "exit.MongoDBCommandSucceededListenerInterceptor";

    @Inject
    public MongoDBCommandSucceededListenerInterceptor() {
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
        // With no current transaction there is no store to take the start entry from, so null is
        // returned and nothing is tracked.
        if (ctc == null) {
            logger.debug("CTC is null!");
            return null;
        }
        IRequestDataStore requestDataStore = ctc.getRequestDataStore();
        // Removing the entry, rather than only reading it, clears the MONGODBEXIT slot in the same
        // step, so this interceptor never picks up the same stored entry twice.
        MongoDBExitCall currentExitCall = (MongoDBExitCall) requestDataStore.removeRequestDataStoreMetadataKey(RequestDataStoreMetadataType.MONGODBEXIT);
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
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(
            CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrown, Object returnValue, SnapshotExitCall exitCallDetail) {
        // The instanceof test also rejects a null exit call, so a success with no matching start
        // entry leaves the snapshot detail unset.
        if (!(currentExitCall instanceof MongoDBExitCall)) {
            logger.debug("CEC is not a MongoDBExitCall");
            return;
        }
        MongoDBExitCall mongoDBCall = (MongoDBExitCall) currentExitCall;
        // Only the BSON text goes into the snapshot detail; no other exit call field is copied.
        exitCallDetail.setDetailString(mongoDBCall.getBson());
    }
}
