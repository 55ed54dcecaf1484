/*
 * Handles OkHttp 3 and 4 asynchronous calls as exit points by extending
 * OkHttpV3And4ExitPointInterceptor. At method begin it gets the async exit ADD id from
 * AsyncExitADDRegistrar, queuing registration when needed, and then hands off to the parent. When
 * context is propagated it gets the id again, builds a caller chain that includes it, and has
 * OkHttpUtils write the resulting header into the intercepted object's originalRequest field.
 * Snapshots from the parent are marked as async exits, and host resolution is requested at method
 * begin. Trace context and response time and error reporting are turned off.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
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
public class OkHttpV3And4AsyncExitPointInterceptor extends OkHttpV3And4ExitPointInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.OkHttpV3And4AsyncExitPointInterceptor.ordinal();

    private static final String INTERCEPTOR = "OkHttpV3And4AsyncExitPointInterceptor";
    
    /**
     * No separator is added: the constant is the plain concatenation
     * "com.fenvetraOkHttpV3And4AsyncExitPointInterceptor".
     */
    private static final String NAME = "com.fenvetra" + INTERCEPTOR;

    private static final String DESC = "exit.http." + INTERCEPTOR;

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.okhttp.client.OkHttpV3And4AsyncExitPointInterceptor");

    private final AsyncExitADDRegistrar asyncExitADDRegistrar;

    /**
     * Registration info for OkHttp async exits, read once from the registry at construction and
     * reused for every id lookup.
     */
    private final ADDRegistrationInfo okHttpADDRegInfo;

    private final TxCorrelator txCorrelator;

    private final OkHttpUtils okHttpUtils;

    @Inject
    public OkHttpV3And4AsyncExitPointInterceptor(final TxCorrelator txCorrelator,
                                                 final AsyncExitADDRegistrar asyncExitADDRegistrar,
                                                 final AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                                 final OkHttpUtils okHttpUtils,
                                                 final SensitiveDataScrubber sensitiveDataScrubber) {
        super(txCorrelator, okHttpUtils, sensitiveDataScrubber);
        this.txCorrelator = txCorrelator;
        this.okHttpUtils = okHttpUtils;
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        this.okHttpADDRegInfo = asyncExitADDRegInfoRegistry.getOkHttpADDRegInfo();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Returns the registered id, or queues okHttpADDRegInfo for registration when none is
        // known yet; a null result is handled by the next line.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(okHttpADDRegInfo);
        // Runs before the parent's begin logic, with the inherited txMonitor, so any removal
        // caused by a null id has already happened when super runs.
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, this.txMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // Always true, whatever the current exit call holds, so the host is resolved at method
        // begin.
        return true;
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall, boolean isDBCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel) {
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues,
                thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);
        // The parent's snapshot goes through AsyncExitPointUtil together with the transaction
        // context to get the async exit property, and its return value is what this method
        // returns.
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, this.txMonitor, context);
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, ICurrentTransactionContext context, int transformationId) {
        logger.debugParams("OkHttp correlator - Propagating transaction context : {}", context);
        // Looked up afresh instead of being carried over from onMethodBeginTracked; the result,
        // possibly null, goes straight into getCallerChainWithAddId.
        final Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(okHttpADDRegInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(this.txMonitor, addId, context);
        // The header is built from the context plus the caller chain; unlike
        // OkHttpTransactionDecorator, there is no separate branch for a null context.
        String transactionHeader = txCorrelator.getCorrelationHeader(context, chain);
        // Writes into originalRequest, not userRequest as OkHttpTransactionDecorator does; the
        // name must match a field on the intercepted object, or the reflection lookup fails and is
        // only logged.
        okHttpUtils.decorateRequestWrapper(logger, invokedObject, transactionHeader, "originalRequest");
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        //no op
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        // Returns false, so this interceptor does not report response time and errors for the
        // call.
        return false;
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
