/*
 * Intercepts JRMP remote invocations and turns each one into a tracked RMI exit call. At method
 * begin the RMIConfiguration switch is checked, and when it is off the call is not tracked.
 * Otherwise the base class drives tracking: it creates a JRMPExitCall around the invoked object,
 * resolves the backend through the shared JRMPBackendResolver, and correlates the transaction at
 * begin only. No transaction or trace context is written into the call. Snapshots carry the jrmp
 * URL.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp;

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

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This class instruments the methods used by java RMI to invoke remote methods via the default RMI protocol called JRMP
 */
@Singleton
public class JRMPExitPointInterceptor extends AFastTransactionExitPointInterceptor {
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.rmi.JRMPExitPointInterceptor");
    /**
     * The ID is the ordinal of an enum constant, so reordering that enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JRMPExitPointInterceptor.ordinal();

    private static final String NAME = "com.fenvetra.JRMPExitPointInterceptor";
    private static final String DESCRIPTION = "exit.JRMPExitPointInterceptor";

    private final RMIConfiguration configuration;
    private final JRMPBackendResolver jrmpBackendResolver;

    @Inject
    public JRMPExitPointInterceptor(RMIConfiguration configuration, JRMPBackendResolver jrmpBackendResolver) {
        this.configuration = configuration;
        this.jrmpBackendResolver = jrmpBackendResolver;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        boolean traceEnabled = logger.isTraceEnabled();
        // The switch is read on every call, so a change to jrmp-enabled applies to the next
        // invocation. Returning null before the base class runs skips all begin-time tracking.
        if (!configuration.isJRMPEnabled()) {
            if (traceEnabled) {
                logger.trace("JRMP RMI disabled");
            }
            return null;
        }

        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // End processing delegates unchanged and does not check the switch itself.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        // The invoked object is stored as the remote call whose connection endpoint
        // StreamRemoteCall later reads by reflection.
        JRMPExitCall exitCall = new JRMPExitCall(this, invokedObject);
        return exitCall;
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

    @Override
    protected boolean isMetricsReporter() {
        // Exit calls from this interceptor report metrics.
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        return jrmpBackendResolver;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext ctc, int transformationId) {
        // no transaction context is propagated here
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        // no trace context is propagated here
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className,
                                                    String methodName, Object[] paramValues, Throwable thrownException,
                                                    Object returnValue, SnapshotExitCall exitCallDetail) {

        JRMPExitCall cec = (JRMPExitCall) currentExitCall;
        // Reuses the URL cached on the exit call, which is the same string the resolver uses for
        // the display name.
        exitCallDetail.setDetailString(cec.getCachedServerUrl(logger));
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Delegates to the resolver so that the interceptor and the resolver both report RMI.
        return jrmpBackendResolver.getExitPointType();
    }

}
