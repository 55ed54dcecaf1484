/*
 * Specializes ForkJoinTaskProducer for Play211 fork-join task submission. Method begin runs the
 * parent's transaction guard and activity tracking only while PlayConfiguration reports
 * play-211-correlation-enabled, and returns null otherwise. extractPayload takes the payload from
 * the fifth argument of the intercepted call. Method end is overridden, so neither the parent's
 * end handling nor its end-time debug logging runs for this interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Instruments the Play producer side of fork join tasks
 */
@Singleton
public class Play211ForkJoinTaskProducer extends ForkJoinTaskProducer {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.forkjoin.Play211ForkJoinTaskProducer");

    private static final int ID = FastInterceptorClassRegistry.Id.Play211ForkJoinTaskProducer.ordinal();
    private final PlayConfiguration playConfiguration;

    @Inject
    public Play211ForkJoinTaskProducer(
            Lazy<TransactionMonitoringService> transactionMonitoringService, PlayConfiguration playConfiguration) {
        super(transactionMonitoringService);
        this.playConfiguration = playConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(final Object invokedObject, final String className, final String methodName,
                                       final Object[] paramValues, final int transformationId) {
        // This is read on every call, so a property change delivered to PlayConfiguration takes
        // effect on the next invocation.
        if (playConfiguration.isPlayCorrelation211Enabled()) {
            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        } else {
            logger.debug("Play211 correlation is disabled!");
            return null;
        }
    }

    /**
     * A single-step chain, applied to the fifth argument of the intercepted call.
     */
    public final static String[] payloadGetterChain = {"this"};

    @Override
    protected Object extractPayload(final CustomActivityContext activityContext, final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final Object returnValue, final int transformationId) {
        final Object result;

        // Requires at least five arguments. With four, 4 < 4 is false and the payload is null;
        // with five, paramValues[4] is used.
        if (paramValues != null && 4 < paramValues.length) {
            result = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(paramValues[4], payloadGetterChain);
        } else {
            result = null;
        }

        return result;
    }

    @Override
    public void onMethodEndTracked(final Object state,
                                   final Object invokedObject,
                                   final String className,
                                   final String methodName,
                                   final Object[] paramValues,
                                   final Throwable thrownException,
                                   final Object returnValue,
                                   final int transformationId) {

        //Intentionally does nothing on exit
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }
}
