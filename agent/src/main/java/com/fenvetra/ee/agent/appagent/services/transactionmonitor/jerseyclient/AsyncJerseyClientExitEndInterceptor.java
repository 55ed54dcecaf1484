/*
 * Ends the tracking of an asynchronous Jersey client HTTP call. The request context taken from the
 * intercepted arguments has two roles: it is the source of the HTTP host, and it is the key for a
 * correlation record held by the transaction monitor. When a record exists, the exit call is built
 * from it; otherwise a plain HTTP exit call is made. The backend resolver, registration info and
 * exit point type are fixed to HTTP values, and the snapshot detail is the scrubbed display URL of
 * the host.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncJerseyClientExitEndInterceptor extends AAsyncExitPointEndInterceptor {
    private static final String INTERCEPTOR = "AsyncJerseyClientExitEndInterceptor";
    private static final String NAME = "com.fenvetra.AsyncJerseyClient.AsyncJerseyClientExitEndInterceptor";
    private static final String DESC = "exit.AsyncJerseyClientExitEndInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.async.jerseyclient.."+INTERCEPTOR);
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncJerseyClientExitEndInterceptor.ordinal();

    /**
     * Registration info for the Jersey HTTP async exit, read once from the registry at
     * construction and returned for every transformation id.
     */
    private final ADDRegistrationInfo jerseyRegInfo;
    /**
     * Per-instance reflector, used both to pull the request context out of the arguments and to
     * read the host from it.
     */
    private final JerseyClientReflector reflector;

    @Inject
    public AsyncJerseyClientExitEndInterceptor(AFTEPConstructorArgs args,
                                               AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                               AsyncExitADDRegistrar exitADDRegistrar,
                                               SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        jerseyRegInfo = asyncExitADDRegInfoRegistry.getJerseyHTTPADDRegInfo();
        reflector = new JerseyClientReflector();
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
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The return value is passed as null because getPayload ignores it and reads only
        // paramValues.
        Object payload = getPayload(invokedObject, paramValues, null, transformationId);
        // Without a request context there is nothing to read a host from or to key the correlation
        // lookup on, so no exit call is created.
        if (payload == null) {
            logger.debug("payload is null");
            return null;
        }

        HTTPHost httpHost = reflector.getHttpHostInfoFromRequestInfo(payload);
        // A request whose host cannot be read is likewise not tracked.
        if (httpHost == null) {
            return null;
        }

        // The payload is the lookup key; when a record is found, it is passed with the host to
        // AsyncExitPointUtil to build the exit call.
        AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payload);
        if (correlationInfo != null) {
            return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, correlationInfo);
        }

        return new HTTPCurrentExitCall(this, httpHost);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        // Always the shared HTTP resolver, whatever the call's arguments, result or exception.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        return jerseyRegInfo;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        // The request context comes only from paramValues; the invoked object, return value and
        // transformation id play no part.
        return reflector.getRequestContext(paramValues);
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        // The cast assumes the exit call is an HTTPCurrentExitCall, and any other type throws
        // ClassCastException. The display URL passes through the scrubber before it becomes
        // snapshot detail.
        HTTPCurrentExitCall exitCall = (HTTPCurrentExitCall) currentExitCall;
        return sensitiveDataScrubber.scrubURL(exitCall.getHttpHost().getDisplayURL());
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }
}
