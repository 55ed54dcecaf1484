/*
 * Instruments outgoing event bus sends and replies as exit calls of the custom Vert.x message exit
 * point. For each call it builds a VertxMessageCurrentExitCall holding the address and its type,
 * and resolves the backend through the resolver owned by the generic exit point delegate
 * registered under the same name. It reports metrics, response times and errors. At method begin
 * it writes the current correlation header and any trace context headers onto the first argument,
 * and snapshots receive the address and address type as properties.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ITransactionCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitTypeBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Exit point interceptor for Vertx message messages.
 */
public class VertxMessageExitInterceptor extends AFastTransactionExitPointInterceptor {
    private static final String INTERCEPTOR = "VertxMessageExitInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.message.VertxMessageExitInterceptor");
    private final static int ID = FastInterceptorClassRegistry.Id.VertxMessageExitInterceptor.ordinal();
    private static final String DESC = "exit.vertx.message." + INTERCEPTOR;
    /**
     * Each interceptor instance owns its correlator, which is used only to produce the outgoing
     * correlation header.
     */
    private final ITransactionCorrelator transactionCorrelator = new TransactionCorrelatorInstance();
    /**
     * Looked up once in the constructor and reused for every call.
     */
    private final AGenericExitTypeBackendResolver vertxMessageBackendResolver;

    public VertxMessageExitInterceptor() {
        // A delegate must already be registered under "Vertx-Msg" before this constructor runs,
        // since its backend resolver is read here. getExitPointName is final, so calling it from
        // the constructor safely returns the constant.
        final IExitPointDelegate iExitPointDelegate = (IExitPointDelegate) TransactionMonitoringService.getGenericExitPointDelegates().get(getExitPointName());
        this.vertxMessageBackendResolver = ((AGenericExitPointDelegate)iExitPointDelegate).getBackendResolver();
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    /**
     * Returns the unique name of the interceptor.
     *
     * @return interceptor name.
     */
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    /**
     * Returns the message exit call.
     *
     * @param btContext transaction context.
     * @param interceptor the interceptor
     * @param methodName Intercepted method name.
     * @param invokedObject The Object in consideration - io.vertx.core.eventbus.impl.MessageImpl instance or io.vertx.core.eventbus.impl.EventBusImpl instance.
     * @param className invoked object's class name.
     * @param paramValues  method parameter values.
     * @param transformationId Unique ID corresponding to monitor
     * @return current exit call.
     */
    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    AFastTransactionExitPointInterceptor interceptor, Object invokedObject, String className,
                                                    String methodName, Object[] paramValues, int transformationId) {
        // The method name decides which address is captured; the context, class name and
        // transformation id are not used.
        return new VertxMessageCurrentExitCall(this, logger, methodName, invokedObject, paramValues);
    }

    @Override
    protected boolean isMetricsReporter() {
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }

    /**
     * The address is captured when the exit call is created, so the host can be resolved at method
     * begin.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException,
                                                      Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        // The same resolver is returned for every call, whatever the arguments, exception or
        // return value.
        return vertxMessageBackendResolver;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // Correlation runs only at begin, because propagateTransactionContext writes its header
        // onto the outgoing argument.
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(
            CurrentExitCall currentExitCall, Object invokedObject,
            String className, String methodName, Object[] paramValues,
            Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail) {
        // Any other exit call type leaves the snapshot detail unchanged.
        if(currentExitCall instanceof VertxMessageCurrentExitCall) {
            VertxMessageCurrentExitCall cec = (VertxMessageCurrentExitCall)currentExitCall;
            // These property labels match the identity option names that the backend resolver
            // accepts.
            exitCallDetail.setProperties(new NameValuePair[] {
                    new NameValuePair("Address Type", cec.getAddressType()),
                    new NameValuePair("Address", cec.getAddress())
                    });
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected final String getExitPointName() {
        // This name is also the key used in the constructor's delegate lookup, and it equals the
        // delegate's generic exit point type.
        return "Vertx-Msg";
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues,
                                               Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {
        // Attaches the correlation header of the current transaction to the outgoing message.
        String header = transactionCorrelator.getCorrelationHeader(context);
        // The header always goes onto paramValues[0], for replies as well as sends, even though a
        // reply's address is read from the invoked object.
        VertxMessageReflectorUtils.addCorrelationHeader(logger, paramValues[0], header);
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        // Trace headers need a first argument, and tracestate is written only when a traceparent
        // was written too.
        if (paramValues != null && paramValues.length >= 1) {
            String traceparentHeader = traceContext.getTraceparent();
            if (traceparentHeader != null) {
                VertxMessageReflectorUtils.addTraceparentHeader(logger, paramValues[0], traceparentHeader);

                String tracestateHeader = traceContext.getTracestate();
                if (tracestateHeader != null) {
                    VertxMessageReflectorUtils.addTracestateHeader(logger, paramValues[0], tracestateHeader);
                }
            }
        }
    }
}
