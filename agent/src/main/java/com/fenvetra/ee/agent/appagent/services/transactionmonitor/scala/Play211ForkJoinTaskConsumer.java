/*
 * Specializes ForkJoinTaskConsumer for Play211 fork-join tasks. It gates activity tracking on a
 * runtime switch and chooses where the payload is read from. onMethodBeginTracked consults
 * PlayConfiguration on every call, so a change to play-211-correlation-enabled applies to the next
 * invocation; when the switch is off it returns null without calling the superclass.
 * extractPayload overrides the superclass hook and walks a fixed getter chain starting from the
 * first argument. Method end is passed straight through to the superclass.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Instruments the Play consumer side of fork join tasks
 */
@Singleton
public class Play211ForkJoinTaskConsumer extends ForkJoinTaskConsumer {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.forkjoin.Play211ForkJoinTaskConsumer");

    /**
     * Registry id specific to this class, replacing the id reported by the parent.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Play211ForkJoinTaskConsumer.ordinal();
    private final PlayConfiguration playConfiguration;

    @Inject
    public Play211ForkJoinTaskConsumer(
            Lazy<TransactionMonitoringService> transactionMonitoringService, PlayConfiguration playConfiguration, final AsyncCorrelationADDRepository asyncCorrelationADDRepository) {
        super(transactionMonitoringService, asyncCorrelationADDRepository);
        this.playConfiguration = playConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(final Object invokedObject, final String className, final String methodName,
                                       final Object[] paramValues, final int transformationId) {
        if (playConfiguration.isPlayCorrelation211Enabled()) {
            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        } else {
            logger.debug("Play211 correlation is disabled!");
            // A null result means there is no activity state for this call. End handling still
            // runs in the superclass and receives that null.
            return null;
        }
    }

    /**
     * The getters are followed in array order, starting from the first argument. The array is
     * static, so every instance shares it.
     */
    public final static String[] payloadGetterChain = {"this", "rh$1"}; //show payload from within the lambda

    @Override
    protected Object extractPayload(final CustomActivityContext activityContext, final Object invokedObject, final String className, final String methodName, final Object[] paramValues, final int transformationId) {
        final Object result;

        // Guards against both a null argument array and an empty one; for example, a call with
        // zero arguments yields a null payload instead of an index error.
        if (paramValues != null && 0 < paramValues.length) {
            result = ReflectionUtility.getSimpleGetterChainWithoutExceptionAndLogsRecursive(paramValues[0], payloadGetterChain);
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

        // Unlike Play211ForkJoinTaskProducer, end handling is not suppressed here, so the
        // superclass end logic runs for every call.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue,
                transformationId);
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }
}
