/*
 * Intercepts the Jolt remote service call, builds a JoltCurrentExitCall from the invoked object,
 * and reports metrics, response time and errors for it. Backend resolution and transaction
 * correlation are both deferred to method end, because the outgoing message that carries the
 * correlation header is the intercepted method's return value. At that point the correlator's
 * header is written into the returned message through JOutMsgUtil, and the backend is resolved by
 * a shared resolver fetched once in the constructor. Snapshots get Host, Port and Service
 * properties, and no trace context is propagated.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt;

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
import com.fenvetra.ee.controller.api.constants.CallType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class JoltExitInterceptor
        extends AFastTransactionExitPointInterceptor
{
    /**
     * Logger for this class
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger(
            "com.fenvetra.JoltExitInterceptor");
    private static final String NAME = "com.fenvetra.JoltExitInterceptor";
    private static final String DESC = "exit.JoltExitInterceptor";
    /**
     * Taken from the enum ordinal, so reordering the registry's Id constants changes this value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JoltExitInterceptor.ordinal();
    /**
     * The transaction correlator instance to use to generate the correlator header value on
     * each outgoing Jolt request
     */
    private final ITransactionCorrelator txCorrelator = new TransactionCorrelatorInstance();
    /**
     * Fetched once per interceptor instance from the generic delegate registered under the exit
     * point name "Jolt".
     */
    private final AGenericExitTypeBackendResolver backendResolver;

    public JoltExitInterceptor()
    {
        // The delegate map must already hold an AGenericExitPointDelegate under "Jolt", or
        // construction fails with a NullPointerException or ClassCastException; getExitPointName
        // is final and returns a constant, so calling it here is fine.
        IExitPointDelegate iExitPointDelegate =
                (IExitPointDelegate) TransactionMonitoringService.getGenericExitPointDelegates()
                        .get(getExitPointName());
        backendResolver = ((AGenericExitPointDelegate) iExitPointDelegate).getBackendResolver();
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // The exit call reads host, port and service reflectively as it is built; if that reading
        // fails, those fields stay null.
        return new JoltCurrentExitCall(this, invokedObject);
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
        return DESC;
    }

    @Override
    protected boolean isMetricsReporter()
    {
        return true;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall)
    {
        /* We are creating the Jolt exit call on method begin   so -- but backend resolve is not needed yet*/
        return false;
    }

    /**
     * Paired with the begin override returning false, this defers backend resolution until the
     * call has returned.
     */
    @Override
    protected boolean isHostResolverOnMethodEnd(CurrentExitCall currentExitCall)
    {
        /* We are creating the Jolt exit call on method begin   so -- resolve on method end */
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter()
    {
        return true;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall)
    {
        return backendResolver;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId)
    {
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId)
    {
        /*Perform transaction correlation on method end since the outgoing message is the return value*/
        return true;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId)
    {
		/*
        Returned the JoltOutbound buffer object since we want to add in the correlation header
		 */
        String correlationHeader = txCorrelator.getCorrelationHeader(context);
        // If returnValue is null or not a bea.jolt.JoOutMsg subtype, JOutMsgUtil logs and returns
        // without changing it. Otherwise it wraps the header in begin and end markers and adds it
        // under a fixed id to a new instance of the message's superclass. That buffer is then
        // added to the message under PARM_DATA, and any failure is caught and logged, so the
        // intercepted call is not disturbed.
        JOutMsgUtil.addCorrelationHeader(logger, returnValue, correlationHeader);
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext)
    {
        // trace context is not propagated for Jolt
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCallDetail)
    {
        // Registers the intercepted class as a POJO call under the "Jolt" exit point with the
        // snapshot service.
        TransactionMonitoringService.getTransactionMonitor().getSnapshotService().addClassMapping(
                className
                , CallType.POJO
                , getExitPointName());

        // Other exit call types get no properties; for a Jolt call the values may be null if the
        // constructor's reflection failed.
        if (currentExitCall instanceof JoltCurrentExitCall)
        {
            JoltCurrentExitCall joltExitCall = (JoltCurrentExitCall) currentExitCall;
            // Properties use the same three names, Host, Port and Service, that the backend
            // resolver accepts.
            NameValuePair[] pairs = new NameValuePair[3];
            pairs[0] = new NameValuePair("Host", joltExitCall.getHost());
            pairs[1] = new NameValuePair("Port", joltExitCall.getPort());
            pairs[2] = new NameValuePair("Service", joltExitCall.getService());
            exitCallDetail.setProperties(pairs);
        }
    }


    @Override
    protected TransactionExitPointType getExitPointType()
    {
        // Reported as a custom exit point named "Jolt" instead of a built-in type.
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected final String getExitPointName()
    {
        return "Jolt";
    }
}
