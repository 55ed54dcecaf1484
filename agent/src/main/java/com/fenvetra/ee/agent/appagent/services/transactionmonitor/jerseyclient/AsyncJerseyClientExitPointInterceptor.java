/*
 * Begins tracking an asynchronous Jersey client HTTP call and carries context on the outgoing
 * request. At method begin it looks up the registration id for the Jersey HTTP async exit, then
 * hands off to the base correlation interceptor. The base calls back here for the host, for
 * transaction context propagation and for trace context propagation, and each of these works on
 * the first intercepted argument through JerseyClientReflector. Snapshots built by the base are
 * extended with an async exit property. The class returns true from isAsync and false from
 * isResponseTimeAndErrorReporter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TransactionCorrelatorInstance;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncJerseyClientExitPointInterceptor extends AHTTPCorrelationInterceptor {
    private static final String INTERCEPTOR = "JaxRsRxExitInterceptor";
    private static final IADLogger log = ADLoggerFactory.getLogger("com.fenvetra.tm.async.jerseyclient.."+INTERCEPTOR);
    private static final String NAME = "com.fenvetra.AsyncJerseyClient.JaxRsRxExitInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncJerseyClientExitPointInterceptor.ordinal();
    private static final String DESC = "exit.JaxRsRxExitInterceptor";

    /**
     * Created once per interceptor and passed to AsyncExitPointUtil each time a correlation header
     * is built.
     */
    private final TransactionCorrelatorInstance txCorrelator = new TransactionCorrelatorInstance();
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Read once from the registry at construction; the same info is used both at method begin and
     * when building the correlation header.
     */
    private final ADDRegistrationInfo jaxRsRxHTTPADDRegInfo;
    private final JerseyClientReflector reflector;

    @Inject
    public AsyncJerseyClientExitPointInterceptor(AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, AsyncExitADDRegistrar exitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
        this.asyncExitADDRegistrar = exitADDRegistrar;
        this.jaxRsRxHTTPADDRegInfo = asyncExitADDRegInfoRegistry.getJerseyHTTPADDRegInfo();
        this.reflector = new JerseyClientReflector();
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
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The id may be null. It is handed with the transaction monitor to
        // removeAsyncExitInfoIfNullAddId before the base begin logic runs, so this step happens on
        // every intercepted call.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(jaxRsRxHTTPADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }



    @Override
    protected boolean isAsync() {
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // Expects the first argument to be the Jersey request information; a null or empty
        // argument array throws here.
        return reflector.getHttpHostInfoFromRequestInfo(paramValues[0]);
    }

    /**
     * Builds the async correlation header for the current transaction context.
     * @param context: Current Transaction Context
     * @return String
     */
    private String getCorrelationHeader(ICurrentTransactionContext context) {
        // The id is looked up again here rather than carried over from onMethodBeginTracked.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(jaxRsRxHTTPADDRegInfo);
        // The caller chain for the header is built from the monitor, this id and the current
        // transaction context.
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);

        TransactionExitPointType exitPointType = getExitPointType();
        String exitPointTypeString = getExitPointName();

        // Combines the chain, the exit point type and its name, and this interceptor's correlator
        // into the header string.
        return AsyncExitPointUtil.getAsyncCorrelationHeader(
                log, txMonitor, context, txCorrelator, chain, exitPointType, exitPointTypeString, false);
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {
        // With no transaction context there is nothing to correlate, so nothing is added to the
        // request and only a debug line is written.
        if (context == null) {
            log.debugParams("no CTC in exitpoint, class={}, method={}, call chain context={}", new Object[]{className, methodName, context});
            return;
        }
        // The header is built only after the null check and is written onto the first argument,
        // which must be the request information.
        reflector.addCorrelationHeader(paramValues[0], getCorrelationHeader(context));
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        // Returns without adding any headers when the argument array is null or empty.
        if ((paramValues == null) || (paramValues.length < 1)) return;
        String traceparentHeader = traceContext.getTraceparent();
        // Without a traceparent no trace headers are written, and tracestate is added only after
        // traceparent, so a request never carries tracestate alone.
        if (traceparentHeader == null) return;
        reflector.addTraceparentHeader(paramValues[0], traceparentHeader);

        String tracestateHeader = traceContext.getTracestate();
        if (tracestateHeader == null) return;
        reflector.addTracestateHeader(paramValues[0], tracestateHeader);
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName,
                                                Object[] paramValues, Throwable thrownException, Object returnValue,
                                                ICurrentTransactionContext context,
                                                ICurrentRequestContext requestContext,
                                                IRequestDataStore exitCallTracker,
                                                CurrentExitCall currentExitCall,
                                                boolean isDBCall, int timeTaken,
                                                IErrorObject errorObject, ADLevel logLevel) {
        // The base builds the snapshot first; the async exit property is then added using the
        // monitor and context, and whatever the utility returns becomes the result.
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException,
                returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
    }

}
