/*
 * Captures one argument of an instrumented method and keeps it in the current transaction's
 * request data store under MONGODBEXIT while that method runs. On method begin it picks the
 * payload from the argument array and stores it wrapped in MongoDBPayloadDataStore. On method end
 * it removes the key, and in between MongoDBProducerInterceptor can read the value. Both callbacks
 * do nothing when no transaction is current. The two should* methods return true so that the
 * argument array reaches the begin callback and the end callback is invoked.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadata;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MongoDBStorePayloadInterceptor extends AFastTrackedMethodInterceptor {
    private static final String INTERCEPTOR = "MongoDBStorePayloadInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mongo." + INTERCEPTOR);

    private static final String NAME = "com.fenvetra.mongo.MongoDBStorePayloadInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.MongoDBStorePayloadInterceptor.ordinal();
    private static final String DESC = "mongo.MongoDBStorePayloadInterceptor";

    /**
     * Taken once from the constructor args and asked for the current transaction on every begin
     * and end callback.
     */
    private final TransactionMonitor txMonitor;

    @Inject
    public MongoDBStorePayloadInterceptor(final ATEPConstructorArgs args) {
        txMonitor = args.getTransactionMonitor();
    }

    /**
     * Always returns null as its state; onMethodEndTracked ignores that state and finds the entry
     * by key instead.
     */
    public Object onMethodBeginTracked(final Object invokedObject, final String className, final String methodName,
                                       final Object[] paramValues, final int transformationId) {

        final ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();

        if (ctc == null) {
            logger.debug("Unable to store payload in RequestDataStore as ctc is null");
            return null;
        }

        final Object payload = extractPayload(paramValues);
        // A null payload leaves the key untouched, so the producer interceptor returns null for
        // this call.
        if (payload != null) {
            //Put payload in RequestDataStore
            final RequestDataStoreMetadata dataStoreMetadata = new MongoDBPayloadDataStore(payload);
            // Written under the same key the producer interceptor reads, wrapped so it fits the
            // metadata type the store expects.
            ctc.getRequestDataStore().setRequestDataStoreMetadata(RequestDataStoreMetadataType.MONGODBEXIT, dataStoreMetadata);
        } else {
            logger.debug("Extracted payload is null, so skip");
        }
        return null;
    }

    /**
     * Extract payload from the given paramValues
     */
    Object extractPayload(final Object[] paramValues) {

        // Two parameters give null; exactly three give paramValues[2]; four or more give
        // paramValues[3], so with five parameters the fifth is never considered.
        if (paramValues == null || paramValues.length < 3 ) {
            logger.debug("paramValues is null or number of parameters is less than 3!");
            return null;
        }

        //With exactly three parameters the payload is the third one
        if (paramValues.length == 3) {
            return paramValues[2];
        }

        //With more parameters the payload is taken from the fourth one
        return paramValues[3];

    }

    /**
     * The removal ignores thrownException and returnValue, so it happens whether the method
     * returned or threw; if no transaction is current at this point, the key is left in place.
     */
    public void onMethodEndTracked(
            final Object state,
            final Object invokedObject,
            final String className,
            final String methodName,
            final Object[] paramValues,
            final Throwable thrownException,
            final Object returnValue,
            final int transformationId) {

        final ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();

        if (ctc != null) {
            // Clearing the key here keeps a later MongoDB call in the same transaction from
            // reading this call's payload.
            ctc.getRequestDataStore().removeRequestDataStoreMetadataKey(RequestDataStoreMetadataType.MONGODBEXIT);
            logger.debug("Removed payload from RequestDataStore!");
        }

    }

    /**
     * Must stay true, otherwise the payload is never removed after the tracked method ends.
     */
    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    /**
     * extractPayload needs the argument array; if it arrives null, nothing is ever stored.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }
}
