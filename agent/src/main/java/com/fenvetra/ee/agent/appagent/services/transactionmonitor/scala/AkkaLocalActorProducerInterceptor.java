package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * An implementation of {@link ForkJoinTaskProducer} that tracks akka local actor tasks with the same code as its
 * super class, skipping them while scala instrumentation is disabled or the first argument is not trackable.
 */
@Singleton
public class AkkaLocalActorProducerInterceptor extends ForkJoinTaskProducer {

    /**
     * ID assigned to this interceptor
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AkkaLocalActorProducerInterceptor.ordinal();

    /**
     * The logical name of this interceptor
     */
    private static final String NAME = "com.fenvetra.AkkaLocalActorProducerInterceptor";

    /**
     * The description of this interceptor
     */
    private static final String DESCRIPTION = "akka.local.activity.AkkaLocalActorProducerInterceptor";

    /**
     * THe logger
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm." + "scala.AkkaLocalActorProducerInterceptor");

    /**
     * The service arrives as a Lazy, so it is not resolved until the superclass first uses it,
     * which lets this singleton be created before the service is ready.
     */
    @Inject
    public AkkaLocalActorProducerInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService) {
        super(transactionMonitoringService);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        // The disable check comes before parameter validation, so while scala instrumentation is
        // off nothing is inspected or tracked and callers see a null state.
        if (ScalaInstrumentationDisablingInterceptor.isDisabled()) {
            return null;
        }

        // if param 0 is missing or of an ignored type we won't track it -- just bail out
        if (!isValidParam(paramValues)) {
            // A null state here means the call is not tracked, the same result the disabled case
            // gives.
            return null;
        }

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public IADLogger getLogger() {
        return logger;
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

    /**
     * Rejects a null or empty array, a null first argument, and any first argument whose class
     * name is in ScalaUtils.IGNORED; the match is on the exact runtime class name, so subclasses
     * of an ignored type are still tracked.
     */
    private boolean isValidParam(Object[] paramValues) {
        return paramValues != null &&
                paramValues.length > 0 &&
                paramValues[0] != null &&
                // we will ignore some specific message types from being tracked -- check
                // ScalaUtils::IGNORED for more details
                !ScalaUtils.IGNORED.contains(paramValues[0].getClass().getName());
    }
}
