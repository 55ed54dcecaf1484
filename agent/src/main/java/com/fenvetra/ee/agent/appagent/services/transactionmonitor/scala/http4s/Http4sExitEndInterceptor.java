/*
 * Closes an asynchronous http4s exit call by finding the correlation data stored when the call
 * began and rebuilding the HTTP exit call from it. The intercepted object is the key for that
 * lookup: getPayload returns it, and createCurrentExitCall uses it to fetch the
 * AsyncExitCorrelationInfo, whose context must be an HTTPHost. The snapshot detail is the host's
 * display URL after scrubbing. Registration info, backend resolver and exit point type are fixed
 * values, whatever the transformation or arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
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
public class Http4sExitEndInterceptor extends AAsyncExitPointEndInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.Http4sExitEndInterceptor.ordinal();
    private static final String INTERCEPTOR = "Http4sExitEndInterceptor";
    private static final String NAME = "com.fenvetra.scala.Http4sExitEndInterceptor";
    private static final String DESC = "exit.scala.akka.http.Http4sExitEndInterceptor";

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.scala." + INTERCEPTOR);

    private final TransactionMonitor transactionMonitor;
    /**
     * Fetched once in the constructor from the same registry entry, getHttp4sADDRegInfo, that
     * Http4sExitInterceptor uses, so both sides of the call share one registration.
     */
    private final ADDRegistrationInfo http4sADDRegistrationInfo;

    @Inject
    public Http4sExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegistrar exitADDRegistrar,
            AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);

        this.transactionMonitor = args.getTransactionMonitor();
        this.http4sADDRegistrationInfo = asyncExitADDRegInfoRegistry.getHttp4sADDRegInfo();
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
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        return http4sADDRegistrationInfo;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        if (invokedObject == null) {
            logger.debug("invokedObject(payload) is null.");
        }
        return invokedObject;
    }

    @Override
    protected String getSnapshotDetailString(final CurrentExitCall currentExitCall) {
        // The cast assumes the exit call is an HTTPCurrentExitCall. Any other CurrentExitCall
        // subtype would throw a ClassCastException here.
        final HTTPCurrentExitCall exitCall = (HTTPCurrentExitCall) currentExitCall;
        return sensitiveDataScrubber.scrubURL(exitCall.getHttpHost().getDisplayURL());
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
            AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject,
            String className, String methodName, Object[] paramValues, int transformationId) {
        // Passes null as the return value, because no return value exists yet when the exit call
        // is created.
        final Object payload = getPayload(invokedObject, paramValues, null, transformationId);
        if (payload == null) {
            logger.debug("Failed to create CurrentExitCall as payload is null.");
            return null;
        }
        // A null result means nothing was stored under this payload when the call began, so no
        // exit call can be built and null is returned.
        final AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payload);
        if (correlationInfo == null) {
            logger.debugParams("Failed to create exit call because async correlation info for payload: {} is null",
                    new Object[] { payload });
            return null;
        }
        Object context = correlationInfo.getContext();

        // The instanceof check also rejects a null context, so the cast below cannot fail.
        if (!(context instanceof HTTPHost)) {
            logger.debug(
                    "Failed to create currentExitCall as context from correlationInfo is not an instance of HTTPHost");
            return null;
        }

        // The host and the stored correlation info together make up the new HTTP exit call.
        return AsyncExitPointUtil.generateHttpCurrentExitCall(this, (HTTPHost) context, correlationInfo);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
            Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context,
            CurrentExitCall calculatedExitCall) {
        // The same shared resolver is returned regardless of the call, its arguments, an exception
        // or the computed exit call.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }
}
