/*
 * Exit-call interceptor that the rules in Axon31xExitRules attach to CommandBusConnector.send. It
 * does nothing when the exit toggle in AxonConfiguration is off; otherwise it hands off to the
 * inherited begin logic. For every call it returns one backend resolver, looked up once at
 * construction. Its propagation hooks write the correlation header and the W3C
 * traceparent/tracestate headers into the second argument of the intercepted call. The correlator
 * and resolver are held by this singleton and shared by all calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Axon31xExitInterceptor extends AAxonExitInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.axon.Axon31xExitInterceptor");

    private final static String DESC = "exit.axon.Axon31xExitInterceptor";
    /**
     * The interceptor id is the ordinal of a registry enum constant, so reordering that enum
     * changes the value returned by getInterceptorId.
     */
    private final static int ID = FastInterceptorClassRegistry.Id.AxonExitInterceptor31x.ordinal();

    /**
     * One correlator instance serves every call that passes through this singleton.
     */
    private final TransactionCorrelatorInstance txCorrelator;
    private final AxonConfiguration axonConfiguration;
    private final AGenericExitTypeBackendResolver backendResolver;
    @Inject
    public Axon31xExitInterceptor(TransactionMonitoringService tms, AxonConfiguration axonConfiguration) {
        // Resolved once, from the static delegate map keyed by the inherited getExitPointName(). A
        // missing key yields null and so a NullPointerException, and a delegate of another type
        // throws ClassCastException, either of which makes construction fail.
        backendResolver = ((AGenericExitPointDelegate) TransactionMonitoringService.getGenericExitPointDelegates().get(getExitPointName())).getBackendResolver();
        txCorrelator = new TransactionCorrelatorInstance();
        this.axonConfiguration = axonConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The toggle is read on every call, so a config change affects the next intercepted call;
        // returning null skips the inherited tracking entirely.
        if (!axonConfiguration.isExitEnabled()) {
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject,
                                                      String className, String methodName, Object[] paramValues,
                                                      Throwable thrownException, Object returnValue,
                                                      IRequestDataStore context, CurrentExitCall exitCall) {
        // The result is the same for every call; none of the arguments, the exception or the
        // return value affect it.
        return backendResolver;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {
        // Index 1 is the CommandMessage in both send(Member, CommandMessage) and send(Member,
        // CommandMessage, CommandCallback). With fewer than two arguments no header is written and
        // only a debug line records it.
        if (paramValues == null || paramValues.length < 2) {
            logger.debug("Could not retrieve the parameter for propagating context in Axon Exit");
            return;
        }
        AxonReflectorUtils.injectCorrelationHeader31x(paramValues[1], txCorrelator.getCorrelationHeader(context), logger);
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        if (paramValues == null || paramValues.length < 2) {
            logger.debug("Could not retrieve the parameter for propagating trace context in Axon exit");
            return;
        }

        // Without a traceparent no trace header at all is written, so tracestate is never sent on
        // its own.
        String traceparentHeader = traceContext.getTraceparent();
        if (traceparentHeader == null) {
            return;
        }

        AxonReflectorUtils.injectTraceparentHeader31x(paramValues[1], traceparentHeader, logger);

        // Tracestate is optional; once traceparent has been written, a null tracestate just ends
        // the method.
        String tracestateHeader = traceContext.getTracestate();
        if (tracestateHeader == null) {
            return;
        }

        AxonReflectorUtils.injectTracestateHeader31x(paramValues[1], tracestateHeader, logger);
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        // This name differs from DESC; the two are returned by separate methods.
        return "com.fenvetra.Axon31xExitInterceptor";
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }
}
