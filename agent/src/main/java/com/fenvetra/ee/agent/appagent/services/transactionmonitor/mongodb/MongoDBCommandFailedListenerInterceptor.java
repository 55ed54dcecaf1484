/*
 * Handles the failure callback of a MongoDB command listener. At method end it reads the throwable
 * field of the single failed-event argument and reports it to the error monitor, then hands off to
 * the base class end processing with unchanged arguments. The exit call is not built here:
 * createCurrentExitCall takes the MongoDBExitCall kept in the current transaction's request data
 * store under the MONGODBEXIT key, so an earlier step of the same transaction must have stored it
 * there. Snapshots show that exit call's BSON text. Metrics reporting and host resolution at begin
 * are both turned on.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handles MongoDB <strong>commandFailed</strong> listener events: the throwable carried by the
 * failed event is reported as an error and the exit call started for the command is ended.
 */
@Singleton
public class MongoDBCommandFailedListenerInterceptor extends AMongoDBCommandListenerInterceptor
{
    private static final String INTERCEPTOR =
            "MongoDBCommandFailedListenerInterceptor";
    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.mongo." + INTERCEPTOR);
    private static final int ID =
            FastInterceptorClassRegistry.Id.MongoDBCommandFailedListenerInterceptor.ordinal();
    private static final String NAME =
            "com.fenvetra.mongo.MongoDBCommandFailedListenerInterceptor";
    private static final String DESCRIPTION =
            "exit." + INTERCEPTOR;

    /**
     * Injected receiver for the error built from the event's throwable.
     */
    private final ErrorMonitor errorMonitor;

    @Inject
    public MongoDBCommandFailedListenerInterceptor(ErrorMonitor errorMonitor)
    {
        this.errorMonitor = errorMonitor;
    }

    @Override
    public void onMethodEndTracked(Object state,
                                   Object invokedObject,
                                   String className,
                                   String methodName,
                                   Object[] paramValues,
                                   Throwable thrownException,
                                   Object returnValue,
                                   int transformationId)
    {

        // The error is reported before the base end processing runs. A null throwable skips the
        // report, but the base processing still runs.
        Throwable throwable = extractThrowable(paramValues);
        // Report the failure carried by the event as an error
        if (throwable != null)
        {
            errorMonitor.reportError(ErrorObjectFactory.getErrorObject(throwable, null));
        }

        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    /**
     * Extracts {@code throwable} field reference from event object. It could be null.
     *
     * @param paramValues param values array passed to instrumented method
     * @return {@code throwable} field reference available in event object. null, if any error.
     */
    Throwable extractThrowable(Object[] paramValues)
    {
        if (paramValues == null)
        {
            logger.debug("paramValues is null!");
            return null;
        }

        // Exactly one argument is required here, whereas CommandEventUtil accepts more and uses
        // only the first.
        if (paramValues.length != 1)
        { // Expecting only the failed event argument
            logger.debugParams("Unexpected number of parameters - {}", new Object[]{paramValues.length});
            return null;
        }

        Object failedEvent = paramValues[0];
        if (failedEvent == null)
        {
            logger.debug("failedEvent is null!");
            return null;
        }

        Throwable throwable = null;
        try
        {
            // A value in the field that is not a Throwable fails this cast; only
            // ReflectionException is caught below.
            throwable = (Throwable) ReflectionUtility.getField(failedEvent, "throwable");
        }
        catch (ReflectionException e)
        {
            if (!e.isCached())
            {
                logger.error("Failed to extract throwable reference from failed event", e);
            }
        }

        if (throwable == null)
        {
            logger.debug("throwable field ref is null!");
            return null;
        }

        return throwable;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    AFastTransactionExitPointInterceptor interceptor,
                                                    Object invokedObject,
                                                    String className,
                                                    String methodName,
                                                    Object[] paramValues,
                                                    int transformationId)
    {
        // Without a current transaction no exit call is found, and null is returned.
        ICurrentTransactionContext transactionContext = btContext.getCurrentTransaction();
        if (transactionContext == null)
        {
            logger.debug("CTC is null!");
            return null;
        }

        IRequestDataStore requestDataStore = transactionContext.getRequestDataStore();
        // Anything stored under MONGODBEXIT must be a MongoDBExitCall, otherwise this cast throws.
        MongoDBExitCall currentExitCall = (MongoDBExitCall) requestDataStore.removeRequestDataStoreMetadataKey(RequestDataStoreMetadataType.MONGODBEXIT);
        return currentExitCall;
    }
    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }
    /**
     * Method which returns whether to count the exit call as performance metric or not
     */
    @Override
    protected boolean isMetricsReporter()
    {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall)
    {
        return true;
    }

    /**
     * Method to provide extra details to be shown on UI for a snapshot
     */
    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall,
                                                    Object invokedObject,
                                                    String className,
                                                    String methodName,
                                                    Object[] paramValues,
                                                    Throwable thrownException,
                                                    Object returnValue,
                                                    SnapshotExitCall exitCallDetail)
    {
        // The instanceof test is also false for null, so a missing exit call leaves the detail
        // string unset.
        if (!(currentExitCall instanceof MongoDBExitCall))
        {
            logger.debug("CEC is not a MongoDBExitCall");
            return;
        }

        // The getBsonvalue is set without any further change by this method, so it may be the
        // insert placeholder or text truncated with "...".
        exitCallDetail.setDetailString(((MongoDBExitCall) currentExitCall).getBson());
    }
}
