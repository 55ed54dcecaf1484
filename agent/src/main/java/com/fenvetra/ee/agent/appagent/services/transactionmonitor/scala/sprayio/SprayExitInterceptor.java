/*
 * Instruments outgoing Spray HTTP calls as asynchronous exit points, building on the HTTP
 * correlation base class. At method begin it looks up, or queues for registration, an id for its
 * async-exit registration info, and drops the async exit data when no id exists yet; it then runs
 * the base-class begin. The flag overrides ask for host resolution and transaction correlation at
 * method begin only, turn off response-time and error reporting here, and mark the exit as async.
 * The propagation hooks take the outgoing request from the arguments and write the correlation,
 * traceparent and tracestate headers into it. The snapshot hook adds an async-exit property to the
 * snapshot that the base class builds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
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

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SprayExitInterceptor extends AHTTPCorrelationInterceptor {


    /**
     * Taken from the enum position of SprayExitPointInterceptor in the registry, so reordering
     * that enum changes it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SprayExitPointInterceptor.ordinal();
    private static final String INTERCEPTOR = "SprayExitInterceptor";
    private static final String NAME = "com.fenvetra.scala." + INTERCEPTOR;
    private static final String DESC = "exit.scala.spray." + INTERCEPTOR;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + INTERCEPTOR);
    private final TxCorrelator txCorrelator;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Set once at construction from the registry's getRibbonADDRegInfo(); both method begin and
     * transaction-context propagation look up the registration id with it.
     */
    private final ADDRegistrationInfo sprayADDRegInfo;

    @Inject
    public SprayExitInterceptor(TxCorrelator txCorrelator,
                                AsyncExitADDRegistrar exitADDRegistrar,
                                AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                SensitiveDataScrubber sensitiveDataScrubber,
                                AFTEPConstructorArgs args) {
        super(args, sensitiveDataScrubber);
        this.txCorrelator = txCorrelator;
        this.asyncExitADDRegistrar = exitADDRegistrar;
        sprayADDRegInfo = asyncExitADDRegInfoRegistry.getRibbonADDRegInfo();
    }


    /**
     * The unique ID of this interceptor.
     * <p/>
     * This is the position of the interceptor in the {@link com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry.Id}
     */
    @Override
    public int getInterceptorId() {
        return ID;
    }

    /**
     * The name of the class of this interceptor.
     */
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public Object onMethodBeginTracked(final Object invokedObject, final String className, final String methodName,
                                       final Object[] paramValues, final int transformationId)
    {
        /* Drop the async exit info when no registration id is available yet */
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(sprayADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);

        // Runs only after the id lookup and the possible removal above.
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    /**
     * Asks for host resolution at method begin for every exit call, whatever currentExitCall
     * holds.
     */
    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return true;
    }

    /**
     * Together with the end flag below, this makes transaction correlation happen only at method
     * begin, for every transformationId.
     */
    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return false;
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName,
                                          Object[] paramValues) {
        // A missing request gives a null host, logged at debug level.
        Object httpRequest = HttpRequests.getHttpRequestForExit(logger, paramValues);
        if(httpRequest == null) {
            logger.debug("HttpRequest is null");
            return null;
        }

        return HttpRequests.createHTTPHost(logger, invokedObject, httpRequest);
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {

        // Uses the same registration lookup as method begin; the id, possibly null, goes into
        // building the caller chain.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(sprayADDRegInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);
        // The header is built from the current context and that chain, then written into the
        // request taken from the arguments.
        String transactionHeader = txCorrelator.getCorrelationHeader(context, chain);
        Object httpRequest = HttpRequests.getHttpRequestForExit(logger, paramValues);
        HttpRequests.decorateCorrelationHeader(logger, httpRequest, transactionHeader);
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
                                         Object returnValue, TraceContext traceContext)
    {
        // Headers are written in order: nothing without a request or a traceparent, then
        // traceparent, then tracestate only if present; for example, a non-null traceparent with a
        // null tracestate adds only the traceparent header.
        Object httpRequest = HttpRequests.getHttpRequestForExit(logger, paramValues);

        if (httpRequest == null) {
            return;
        }

        String traceparentHeader = traceContext.getTraceparent();
        if (traceparentHeader == null) {
            return;
        }

        HttpRequests.decorateTraceparentHeader(logger, httpRequest, traceparentHeader);

        String tracestateHeader = traceContext.getTracestate();
        if (tracestateHeader == null) {
            return;
        }

        HttpRequests.decorateTracestateHeader(logger, httpRequest, tracestateHeader);
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName,
                                                Object[] paramValues, Throwable thrownException, Object returnValue,
                                                ICurrentTransactionContext context,
                                                ICurrentRequestContext requestContext,
                                                IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall,
                                                boolean isDBCall, int timeTaken,
                                                IErrorObject errorObject, ADLevel logLevel)
    {
        // The base class builds the exit-call snapshot first; the async exit property is then
        // added to that result, which is returned.
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues,
                thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall,
                timeTaken, errorObject, logLevel);

        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
    }

}
