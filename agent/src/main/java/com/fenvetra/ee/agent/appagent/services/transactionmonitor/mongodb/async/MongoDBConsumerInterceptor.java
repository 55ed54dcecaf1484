/*
 * Handles the callback side of async MongoDB work. It finds the callback's payload by reading its
 * enclosing-instance field through reflection. If a transaction is already current on the calling
 * thread, it removes the correlation entry that MongoDBAsyncExitInterceptor registered for that
 * payload and does nothing further. Otherwise the base activity consumer interceptor handles the
 * call. OperationHelper objects and null targets are skipped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.async;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MongoDBConsumerInterceptor extends ActivityInProcessConsumerInterceptor {

    private static final String INTERCEPTOR = "MongoDBConsumerInterceptor";
    private static final String LOGGER_NAME = "com.fenvetra.tm.correlation.customactivity.MongoDBConsumerInterceptor";
    private static final String NAME = "com.fenvetra.mongo.MongoDBConsumerInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.MongoDBConsumerInterceptor.ordinal();
    private static final String DESC = "activity.consumer.mongo.MongoDBConsumerInterceptor";

    /**
     * Taken from the shared constructor arguments, and used to check for a current transaction and
     * to remove correlation entries.
     */
    private final TransactionMonitor transactionMonitor;

    @Inject
    public MongoDBConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                      AsyncCorrelationADDRepository asyncCorrelationADDRepository,
                                      ATEPConstructorArgs args) {
        super(transactionMonitoringService, asyncCorrelationADDRepository);
        this.transactionMonitor = args.getTransactionMonitor();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId) {
        // The startsWith tests cover both the com.mongodb.operation and
        // com.mongodb.internal.operation package forms of OperationHelper. They also match any
        // class whose name starts with those strings, such as nested OperationHelper$1.
        if(invokedObject == null || invokedObject.getClass().getName().startsWith("com.mongodb.operation.OperationHelper")
                || invokedObject.getClass().getName().startsWith("com.mongodb.internal.operation.OperationHelper")) {
            logger.debug("invokedObject is null or of OperationHelper Class, so return");
            return null;
        }
        // A transaction is already current on this thread, so nothing is handed to the base class.
        // Whether or not a payload was found, the method returns null here.
        if (transactionMonitor.getCurrentTransaction() != null) {
            // The activity context is passed as null, and extractPayload never reads it.
            Object payload = extractPayload(null, invokedObject , className, methodName, paramValues, transformationId);
            if(payload != null) {
                transactionMonitor.removeInstanceForCorrelationInfo(payload);
                logger.debug("CTC is available, so remove CorrelationInfo and return");
            }
            else
                logger.debug("Unable to remove CorrelationInfo as extracted payload is null");
            return null;
        }
        // Reached only when no transaction is current. The base class gets the original arguments
        // unchanged.
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected Object extractPayload(final CustomActivityContext activityContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Stays null if neither field can be read, and callers treat null as no payload.
        Object payload = null;
        try {
            // this$0 is the synthetic field Java gives an inner class for its enclosing instance.
            // this$1 is tried next, which is the name used when the enclosing class is itself
            // nested one level deeper.
            payload = ReflectionUtility.getField(invokedObject, "this$0");
        } catch (ReflectionException e) {
            try {
                payload = ReflectionUtility.getField(invokedObject, "this$1");
            } catch (ReflectionException e1) {
                // A failure is logged only when isCached() is false, and in either case the method
                // returns null.
                if(!e1.isCached())
                    logger.debug("Unable to fetch payload from invokedObject", e1);
            }
        }
        return payload;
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

    @Override
    public String getLoggerName() {
        return LOGGER_NAME;
    }
}
