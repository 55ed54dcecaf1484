/*
 * Finishes the timing of an asynchronous Spray HTTP exit call by recovering the outgoing request
 * from the intercepted arguments. The private getRequest helper reads the first argument through a
 * recursive "request" getter chain. createCurrentExitCall, getHostAndPortInfo and getPayload all
 * build on that helper. createCurrentExitCall turns the request and the invoked object into an
 * HTTPHost and then checks the transaction monitor for correlation info stored against that same
 * request object. Backend resolution, registration info, exit type and snapshot detail are all
 * fixed to HTTP handling. Each reflection failure ends in a null result, and it is logged only
 * when the exception is not marked cached.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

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
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AsyncSprayExitEndInterceptor extends AAsyncExitPointEndInterceptor {

    /**
     * The ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, so reordering
     * that enum changes the id this method reports.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.AsyncSprayExitEndInterceptor.ordinal();
    private static final String INTERCEPTOR = "AsyncSprayExitEndInterceptor";
    private static final String NAME = "com.fenvetra.scala." + INTERCEPTOR;
    private static final String DESC = "exit.scala.spray." + INTERCEPTOR;

    /**
     * Read once from the registry at construction, then handed out unchanged by
     * getADDRegistrationInfo for every transformer id.
     */
    private final ADDRegistrationInfo sprayADDRegInfo;

    @Inject
    public AsyncSprayExitEndInterceptor(AFTEPConstructorArgs args,
            AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
            AsyncExitADDRegistrar exitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        this.sprayADDRegInfo = asyncExitADDRegInfoRegistry.getSprayHTTPADDRegInfo();
    }

    public int getInterceptorId() {
        return ID;
    }

    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    /**
     * Returns null in three cases: no request is found, no host can be built, or reflection fails.
     * Otherwise it returns a correlated exit call when correlation info exists for the request, or
     * a host-only HTTPCurrentExitCall when it does not.
     */
    protected CurrentExitCall createCurrentExitCall(IBTContext ibtContext, AFastTransactionExitPointInterceptor interceptor, Object invokedObject, String invokedObjectClassName, String methodName, Object[] params, int transformerId) {
        try {
            Object request = getRequest(params);
            if (request == null){
                logger.debug("HttpRequest is null");
                return null;
            }

            HTTPHost host = HttpRequests.createHTTPHost(logger, invokedObject, request);
            if (host == null) {
                logger.debug("Could not create HTTPHost");
                return null;
            }
            // The lookup key is the request object returned by getRequest, so correlation succeeds
            // only if that exact instance was recorded with the transaction monitor.
            AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(request);

            if (correlationInfo != null) {
                return AsyncExitPointUtil.generateHttpCurrentExitCall(this, host, correlationInfo);
            } else {
                logger.debug("Could not find correlation info");

                // Even without correlation info, the call is still reported with its host, just
                // without the correlation data.
                return new HTTPCurrentExitCall(this, host);
            }
        } catch (ReflectionException e) {
            // A cached exception is swallowed silently; in both cases control falls through to
            // return null.
            if (!e.isCached()) {
                logger.error("Error getting request : " + e);
            }
        }
        return null;
    }

    /**
     * Unlike createCurrentExitCall, this stops once the host is built. The "Could not find host"
     * debug line is written only after a reflection failure, because a null request or null host
     * returns earlier.
     */
    protected HTTPHost getHostAndPortInfo(Object obj, String className, String method, Object[] params) {
        try {
            Object request = getRequest(params);
            if (request == null){
                logger.debug("HttpRequest is null");
                return null;
            }
            return HttpRequests.createHTTPHost(logger, obj, request);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error getting request : " + e);
            }
        }
        logger.debug("Could not find host and port at exit end");
        return null;
    }

    /**
     * Every argument is ignored; each call returns the same HTTPBackendResolver.getInstance()
     * result.
     */
    protected IFastBackendResolver getBackendResolver(Object invoked, String invokedClassDotMethodName, String methodSignature,
                                                      Object[] params, Throwable caught, Object exitObject, IRequestDataStore context,
                                                      CurrentExitCall data) {
        return HTTPBackendResolver.getInstance();
    }

    /**
     * The transformerId is ignored, so all Spray transformers share the registration info captured
     * in the constructor.
     */
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformerId) {
        return this.sprayADDRegInfo;
    }

    /**
     * The payload is the request object itself, or null when params is null or empty or when
     * reflection fails.
     */
    protected Object getPayload(Object invoked, Object[] params, Object exitObject, int parentTransformerId) {
        try {
            return getRequest(params);
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error getting payload : " + e);
            }
        }
        return null;
    }

    /**
     * Only params[0] is examined. A null or zero-length array returns null without any reflection,
     * while a getter failure propagates as ReflectionException for the caller to log.
     */
    private Object getRequest(Object[] params) throws ReflectionException {
        // Get the first parameter
        if (params != null && params.length >= 1) {
            // Get the request
            return ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(params[0], "request");
        }
        return null;
    }

    /**
     * Expects an HTTPCurrentExitCall, which is the type both branches of createCurrentExitCall
     * construct. The host's display URL passes through sensitiveDataScrubber before it becomes
     * snapshot detail.
     */
    protected String getSnapshotDetailString(CurrentExitCall ocec) {
        HTTPCurrentExitCall httpExitCall = (HTTPCurrentExitCall) ocec;
        return sensitiveDataScrubber.scrubURL(httpExitCall.getHttpHost().getDisplayURL());
    }

    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }
}
