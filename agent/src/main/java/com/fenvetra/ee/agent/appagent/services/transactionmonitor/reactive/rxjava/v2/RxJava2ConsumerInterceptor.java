/*
 * Intercepts the terminal RxJava 2 observer callbacks (success, completion, error) and decides
 * whether to run the superclass's in-process consumer handling. Each call first checks the RxJava
 * switch in RxJavaConfiguration, then checks whether the current thread already has a transaction.
 * If it does, the call does not start an activity; when the activity context says so, it removes
 * the correlation payload from the transaction monitor. Otherwise it passes the call to the
 * superclass. The end hook forwards to the superclass only when it receives a non-null state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.RxJavaConfiguration;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RxJava2ConsumerInterceptor extends ActivityInProcessConsumerInterceptor {

    /**
     * Short name used to build the interceptor name, the description and the logger category
     * below; changing it renames all three.
     */
    private static final String INTERCEPTOR = "RxJava2ConsumerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "activity.consumer." + INTERCEPTOR;
    /**
     * Uses the constant's position in the registry enum, so the ID shifts if constants are
     * reordered or inserted before it there.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.RxJava2ConsumerInterceptor.ordinal();
    private static final String LOGGER = "com.fenvetra.tm.correlation.customactivity." + INTERCEPTOR;
    private final ThreadLocalManager threadLocalManager;
    private final RxJavaConfiguration rxJavaConfiguration;

    /**
     * The lazy service handle and the correlation repository go to the superclass, and
     * onMethodBeginTracked reads the service back through the inherited
     * transactionMonitoringService field.
     */
    @Inject
    public RxJava2ConsumerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                      AsyncCorrelationADDRepository asyncCorrelationADDRepository,
                                      final ThreadLocalManager threadLocalManager,
                                      RxJavaConfiguration rxJavaConfiguration) {
        super(transactionMonitoringService, asyncCorrelationADDRepository);
        this.threadLocalManager = threadLocalManager;
        this.rxJavaConfiguration =rxJavaConfiguration;
    }


    /**
     * If a transaction is already active on the current thread, the correlation payload is only
     * consumed (removed) and no new activity is started; otherwise the default handling applies.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {


        // The switch is checked on each call; returning null means no activity is started and no
        // payload is removed.
        if (!rxJavaConfiguration.isRxJavaEnabled()) {
            logger.trace("RxJava2 in process correlation is disabled");
            return null;
        }

        // Per-rule settings, looked up by the transformation ID the rule was registered with.
        CustomActivityContext activityContext = getCustomActivityContext(transformationId);

        final TransactionMonitor tm = transactionMonitoringService.get().getTransactionMonitorInstance();

        // A non-null current transaction means this callback runs inside a transaction already on
        // the thread, so it is not treated as the start of a correlated activity.
        if (threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction() != null) {

            // When the context asks for it, the stored correlation entry keyed by this payload is
            // removed, so a later lookup will not match it.
            if (activityContext.shouldConsumePayloadOnLookup()) {
                Object payload = extractPayload(activityContext, invokedObject, className, methodName, paramValues, transformationId);
                // No payload could be extracted, so there is nothing to remove.
                if (payload != null) {
                    CustomActivityUtil.removeInstanceForCorrelation(tm, payload, activityContext.getKeyComparisonType());
                }
            }
            // Null here is the value that onMethodEndTracked treats as having nothing to finish.
            return null;
        }

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {

        // A null state comes from any of the early returns in onMethodBeginTracked, so the
        // superclass end handling is skipped for those calls.
        if (state == null) {
            logger.trace("Returning from onMethodEnd as state is null");
            return;
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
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
        return LOGGER;
    }
}
