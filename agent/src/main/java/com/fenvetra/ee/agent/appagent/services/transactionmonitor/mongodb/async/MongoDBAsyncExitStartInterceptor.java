/*
 * Marks the start of an async MongoDB exit by giving the base start interceptor the payload stored
 * under MONGODBEXIT in the current transaction's request data store. MongoDBAsyncExitInterceptor
 * reads the same entry, and uses that same object as the key when it ties its exit call to other
 * threads. The exit point type, CUSTOM_ASYNC, matches the one the exit interceptor reports.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MongoDBAsyncExitStartInterceptor extends AAsyncExitPointStartInterceptor {

    private static final String INTERCEPTOR = "MongoDBAsyncExitStartInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mongo.MongoDBAsyncExitStartInterceptor");
    private static final String NAME = "com.fenvetra.mongo.MongoDBAsyncExitStartInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.MongoDBAsyncExitStartInterceptor.ordinal();
    private static final String DESC = "exit.mongo.MongoDBAsyncExitStartInterceptor";

    /**
     * All shared wiring comes in through ATEPConstructorArgs and is handed straight to the base
     * class.
     */
    @Inject
    public MongoDBAsyncExitStartInterceptor(ATEPConstructorArgs args) {
        super(args);
    }

    /**
     * The invoked object, return value and parameters are all ignored. The payload comes only from
     * the current transaction on this thread.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        //Extract Payload
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        // With no current transaction there is no request data store, so the result is null.
        if(ctc == null) {
            logger.debug("Unable to extract payload from RequestDataStore as ctc is null, so return");
            return null;
        }
        IRequestDataStore requestDataStore = ctc.getRequestDataStore();
        MongoDBPayloadDataStore payloadDataStore = (MongoDBPayloadDataStore) requestDataStore.getRequestDataStoreMetadata(RequestDataStoreMetadataType.MONGODBEXIT);
        // Only a missing store is rejected here. A store whose payload is null still returns that
        // null, whereas the exit interceptor refuses to create an exit call in that case.
        if(payloadDataStore == null ) {
            logger.debug("No payload stored in RequestDataStore, so return");
            return null;
        }
        return payloadDataStore.getPayload();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM_ASYNC;
    }
    
    /**
     * Always returns true, so parameters are passed on for every intercepted call.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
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
        return DESC;
    }
}
