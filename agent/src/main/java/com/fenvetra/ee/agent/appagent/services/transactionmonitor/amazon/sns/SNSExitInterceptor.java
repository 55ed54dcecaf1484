/*
 * Intercepts SNS client publish calls as a custom "Amazon SNS" exit point that reports metrics but
 * adds no transaction or trace context to the outgoing request. For each call it builds an
 * SNSCurrentExitCall from the arguments, resolves the backend through the shared
 * SNSBackendResolver, and copies the topic ARN into snapshots. The inherited base class defines
 * the hooks overridden here. The ID, name and description identify this interceptor to the fast
 * interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sns;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class SNSExitInterceptor extends AFastTransactionExitPointInterceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.amazon.snsSNSExitInterceptor");
    private static final String NAME = "com.fenvetra.SNSExitInterceptor";
    private static final String DESC = "exit.amazon-sns";
    /**
     * Taken from an enum ordinal, so it follows the position of SNSExitInterceptor in
     * FastInterceptorClassRegistry.Id, and reordering that enum changes this value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SNSExitInterceptor.ordinal();

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
                                                    Object invokedObject, String className,
                                                    String methodName, Object[] paramValues, int transformationId) {
        // Only paramValues and this interceptor are used; the other arguments are ignored.
        return new SNSCurrentExitCall(paramValues, this);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className,
                                                      String methodName, Object[] paramValues,
                                                      Throwable thrownException, Object returnValue,
                                                      IRequestDataStore context,
                                                      CurrentExitCall exitCall) {
        // Returns the same shared resolver for every call, whatever the arguments.
        return SNSBackendResolver.getInstance();
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationID) {
        // This and the method-end hook both return false for every transformation ID, so
        // correlation is off at both method begin and method end.
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationID) {
        return false;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName,
                                               Object[] paramValues, Throwable thrownException,
                                               Object returnValue, ICurrentTransactionContext context, int transformationID) {
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
    }

    @Override
    protected boolean isMetricsReporter() {
        // Returns true, marking this exit point as a metrics reporter.
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // Returns true for every exit call, whatever it contains.
        return true;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className,
                                                    String methodName, Object[] paramValues, Throwable thrownException,
                                                    Object returnValue, SnapshotExitCall snapshotExitCall) {
        // The type check skips exit calls of other types; for SNS calls the detail string is the
        // topic ARN.
        if (currentExitCall instanceof SNSCurrentExitCall) {
            snapshotExitCall.setDetailString(currentExitCall.getDetailString());
        }
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Matches the resolver, which also reports CUSTOM, with "Amazon SNS" as its subtype.
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected String getExitPointName() {
        return "Amazon SNS";
    }

    protected IADLogger getLogger() {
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
        return DESC;
    }
}
