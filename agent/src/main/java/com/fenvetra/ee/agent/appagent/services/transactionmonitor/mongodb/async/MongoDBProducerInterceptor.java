/*
 * Supplies the payload for an in-process producer activity by reading the object that
 * MongoDBStorePayloadInterceptor left in the current transaction's request data store under
 * MONGODBEXIT. extractPayload overrides a hook of ActivityInProcessProducerInterceptor. It finds
 * the current transaction through the transaction monitor taken from the constructor args and
 * returns the stored object, or null when there is no current transaction or nothing has been
 * stored. The store interceptor removes the key when its tracked method ends, so a value is found
 * only during that method's call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MongoDBProducerInterceptor extends ActivityInProcessProducerInterceptor {
    private static final String INTERCEPTOR = "MongoDBProducerInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mongo." + INTERCEPTOR);

    private static final String NAME = "com.fenvetra.mongo.MongoDBProducerInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.MongoDBProducerInterceptor.ordinal();
    private static final String DESC = "activity.producer.mongo.MongoDBProducerInterceptor";

    /**
     * Taken once from the constructor args and queried on every call for the transaction active at
     * that moment.
     */
    private final TransactionMonitor txMonitor;

    @Inject
    public MongoDBProducerInterceptor(final Lazy<TransactionMonitoringService> transactionMonitoringService, final ATEPConstructorArgs args) {
        super(transactionMonitoringService);
        txMonitor = args.getTransactionMonitor();
    }

    @Override
    protected Object extractPayload(final CustomActivityContext activityContext, final Object invokedObject,
                                    final String className, final String methodName, final Object[] paramValues, final Object returnValue,
                                    final int transformationId) {

        // The transaction is looked up on each call rather than cached, because it differs per
        // request.
        final ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();

        if (ctc == null) {
            logger.debug("Unable to extract payload from RequestDataStore as ctc is null");
            return null;
        }

        // The cast relies on MONGODBEXIT holding a MongoDBPayloadDataStore, the type that
        // MongoDBStorePayloadInterceptor writes under that key.
        final MongoDBPayloadDataStore payloadDataStore =
                (MongoDBPayloadDataStore)ctc.getRequestDataStore().getRequestDataStoreMetadata(RequestDataStoreMetadataType.MONGODBEXIT);

        if (payloadDataStore == null) {
            logger.debug("Unable to extract payload as no payload stored in RequestDataStore");
            return null;
        }

        // May itself be null only if a null payload was stored; the store interceptor never stores
        // one.
        return payloadDataStore.getPayload();
    }

    /**
     * ID is the ordinal of the registry enum constant, so reordering that enum changes the value
     * returned here.
     */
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
        return DESC;
    }
}
