/*
 * Acts as a last-resort cleanup on method end: it removes any MongoDB exit metadata still stashed
 * in the current transaction's request data store. Nothing happens on method begin;
 * shouldCallOnMethodEnd returning true requests the end callback, where all the work is done. The
 * transaction monitor comes from the injected constructor arguments, and the class is marked as a
 * singleton.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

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
public class MongoDBLastDitchCleanupInterceptor extends AFastTrackedMethodInterceptor implements MongoDBConstants {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.mongo." +
            "MongoDBLastDitchCleanupInterceptor");

    /**
     * Identifier is this interceptor's position in the registry's Id enum, so reordering that enum
     * changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.MongoDBLastDitchCleanupInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.MongoDBLastDitchCleanupInterceptor";
    /**
     * Keeps the text after the last dot, giving "cleanup.MongoDBLastDitchCleanupInterceptor".
     */
    private static final String DESCRIPTION = "cleanup." + NAME.substring(NAME.lastIndexOf(".") + 1);
    private final TransactionMonitor txMonitor;

    @Inject
    public MongoDBLastDitchCleanupInterceptor(ATEPConstructorArgs args) {
        this.txMonitor = args.getTransactionMonitor();
    }

    /**
     * Returns null because there is no begin-time state to pass to the end callback.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId) {
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        if (ctc == null) {
            // there's probably nothing to do
            logger.trace("ctc is null!");
            return;
        }
        // Removing the key both clears the stash and returns it, so one call checks and cleans;
        // null means nothing was stashed.
        RequestDataStoreMetadata metadata = ctc.getRequestDataStore()
                .removeRequestDataStoreMetadataKey(RequestDataStoreMetadataType.MONGODBEXIT);
        // if metadata is not null something unfortunate happened and we have not cleaned up
        if (metadata == null) {
            logger.trace("metadata is null");
            return;
        }
        // Reached only when a stash existed and the removal above has just dropped it.
        logger.debug("RDS stash found to be non-null and cleaned up");
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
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
        return DESCRIPTION;
    }
}
