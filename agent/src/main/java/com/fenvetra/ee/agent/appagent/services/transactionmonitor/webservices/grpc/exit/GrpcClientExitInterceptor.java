/*
 * Instruments the client side of an outgoing gRPC call as an asynchronous web-service exit point,
 * layering gRPC specifics on the shared web-service exit logic of its base class. Begin and end
 * hooks return early when the gRPC configuration is disabled; otherwise begin obtains an ADD id
 * for gRPC before delegating. The remaining overrides supply the backend resolver, invoke info,
 * header propagation and snapshot content to the base class. Both kinds of header propagation
 * write into the second intercepted argument through GrpcReflectorUtils, and the ADD registration
 * info is fixed once at construction and shared by the begin hook and transaction propagation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebServiceExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcReflectorUtils;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GrpcClientExitInterceptor extends AWebServiceExitPointInterceptor {

    private static final String INTERCEPTOR = "GrpcClientExitInterceptor";
    private static final String NAME = "com.fenvetra.grpc.GrpcClientExitInterceptor";
    private static final String DESCRIPTION = "exit.grpc.GrpcClientExitInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.grpc.GrpcClientExitInterceptor");

    /**
     * Taken from the enum constant's ordinal, so reordering constants in
     * FastInterceptorClassRegistry.Id changes this interceptor's id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.GrpcClientExitInterceptor.ordinal();

    private final GrpcBackendResolver grpcBackendResolver;
    private final GrpcReflectorUtils reflectorUtils;
    private final GrpcConfiguration grpcConfiguration;
    private final TxCorrelator txCorrelator;

    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Resolved once from the registry in the constructor; every later registration lookup passes
     * this same object.
     */
    private final ADDRegistrationInfo grpcADDRegInfo;


    @Inject
    public GrpcClientExitInterceptor(AFTEPConstructorArgs constructorArgs, AsyncExitADDRegistrar asyncExitADDRegistrar, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                     TxCorrelator txCorrelator, GrpcBackendResolver grpcBackendResolver, GrpcReflectorUtils reflectorUtils, GrpcConfiguration grpcConfiguration) {
        super(constructorArgs);
        this.grpcBackendResolver = grpcBackendResolver;
        this.txCorrelator = txCorrelator;
        this.reflectorUtils = reflectorUtils;
        this.grpcConfiguration = grpcConfiguration;
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        this.grpcADDRegInfo = asyncExitADDRegInfoRegistry.getGrpcADDRegInfo();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String invokedClass, String invokedMethod, Object[] paramValues, int transformationId) {
        // When disabled, null is returned and the base begin hook never runs; onMethodEndTracked
        // checks the same flag, so both hooks skip together as long as the flag does not change
        // between them.
        if(!grpcConfiguration.isEnabled()) {
            logger.trace("Returning as gRPC configuration is disabled!");
            return null;
        }

        // The id, possibly null, is handed with txMonitor to removeAsyncExitInfoIfNullAddId before
        // the base begin hook runs, so that step precedes any base-class exit handling.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(grpcADDRegInfo);

        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, txMonitor);

        return super.onMethodBeginTracked(invokedObject, invokedClass, invokedMethod, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String invokedClass, String invokedMethod, Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        // Mirrors the begin check; when disabled the state from begin is ignored and the base end
        // hook is skipped.
        if(!grpcConfiguration.isEnabled()) {
            logger.trace("Returning as gRPC configuration is disabled!");
            return;
        }

        super.onMethodEndTracked(state, invokedObject, invokedClass, invokedMethod, paramValues, thrownException, returnValue, transformationId);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String invokedClass, String invokedMethod,
                                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                                      IRequestDataStore context, CurrentExitCall ownContext) {
        // The same injected resolver is returned for every call; none of the call arguments affect
        // the choice.
        return grpcBackendResolver;
    }

    @Override
    protected IWebServiceInvokeInfo createWebserviceInvokeInfo(Object invokedObject, String invokedClass, String invokedMethod, Object[] paramValues) {
        // A fresh GrpcServiceInvokeInfo per call carries the raw invocation values;
        // setSnapshotExitCallDetailString relies on this concrete type.
        return new GrpcServiceInvokeInfo(invokedObject, invokedClass, invokedMethod, paramValues);
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // Tells the base class that transaction correlation happens at method begin for every
        // transformation id.
        return true;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String invokedClass, String invokedMethod,
                                               Object[] paramValues, Throwable thrownException, Object returnValue,
                                               ICurrentTransactionContext context, int transformationId) {

        // The id is looked up again here instead of reusing the one from begin, and is combined
        // with the context into the caller chain passed to the correlator.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(grpcADDRegInfo);
        List<ComponentLink> callerChain = AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context);

        String correlationVal = txCorrelator.getCorrelationHeader(context, callerChain);
        // The header is written only when a correlation value exists and the second argument, the
        // target for added headers, is non-null.
        if (StringOperations.isNotEmpty(correlationVal) && paramValues[1] != null) {
            reflectorUtils.addHeader(paramValues[1], "singularityheader", correlationVal);
        }
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext traceContext) {
        // Returns without writing anything when the array is null, shorter than two, or its second
        // element is null.
        if(paramValues == null || paramValues.length < 2 || paramValues[1] == null) {
            return;
        }

        // write request headers as per W3C trace context standards
        final String traceParent = traceContext.getTraceparent();
        // A null traceparent skips both headers, and tracestate is written only after traceparent,
        // so a call never gets tracestate without traceparent.
        if(traceParent == null) {
            return;
        }

        reflectorUtils.addHeader(paramValues[1], "traceparent", traceParent);
        final String traceState = traceContext.getTracestate();
        if(traceState == null) {
            return;
        }

        reflectorUtils.addHeader(paramValues[1], "tracestate", traceState);
    }

    @Override
    protected boolean isAsync() {
        return true;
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
    protected SnapshotExitCall populateSnapshot(
            Object invokedObject,
            String invokedClass, String invokedMethod, Object[] paramValues, Throwable thrownException, Object returnValue,
            ICurrentTransactionContext context, ICurrentRequestContext requestContext, IRequestDataStore exitCallTracker,
            CurrentExitCall ownContext, boolean isDBCall, int timeTaken, IErrorObject errorObject, ADLevel logLevel) {
        SnapshotExitCall ec = super.populateSnapshot(invokedObject, invokedClass, invokedMethod, paramValues,
                thrownException, returnValue, context, requestContext, exitCallTracker, ownContext, isDBCall,
                timeTaken, errorObject, logLevel);
        // The base snapshot is built first, then passed through AsyncExitPointUtil with txMonitor
        // and the context to add the async exit property, and the helper's return value is what
        // callers receive.
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(ec, txMonitor, context);
    }

    @Override
    protected void setSnapshotExitCallDetailString(SnapshotExitCall exitCallDetail, IWebServiceInvokeInfo serviceInfo) {
        // For any other invoke info type the detail string is not touched here.
        if (serviceInfo instanceof GrpcServiceInvokeInfo) {
            GrpcServiceInvokeInfo drSvcInfo = (GrpcServiceInvokeInfo) serviceInfo;
            exitCallDetail.setDetailString(drSvcInfo.getDetailString());
        }
    }

    @Override
    protected void setSnapshotExitCallProperties(SnapshotExitCall exitCallDetail, IWebServiceInvokeInfo serviceInfo) {
        // Properties are added in a fixed order, ServiceUrl, ServiceName, MethodName, MethodType,
        // skipping any that are null or empty; the operation name maps to MethodName and the
        // action name to MethodType.
        ArrayList<NameValuePair> propertiesList = new ArrayList<NameValuePair>();

        String serviceURL = serviceInfo.getServiceURL();
        if (StringOperations.isNotEmpty(serviceURL)) {
            propertiesList.add(new NameValuePair("ServiceUrl", serviceURL));
        }
        String serviceName = serviceInfo.getWebServiceName();
        if (StringOperations.isNotEmpty(serviceName)) {
            propertiesList.add(new NameValuePair("ServiceName", serviceName));
        }
        String methodName = serviceInfo.getOperationName();
        if (StringOperations.isNotEmpty(methodName)) {
            propertiesList.add(new NameValuePair("MethodName", methodName));
        }
        String methodType = serviceInfo.getActionName();
        if (StringOperations.isNotEmpty(methodType)) {
            propertiesList.add(new NameValuePair("MethodType", methodType));
        }
        // The whole property array is replaced, and it is a zero-length array when all four values
        // are empty.
        exitCallDetail.setProperties(propertiesList.toArray(new NameValuePair[propertiesList.size()]));
    }
}
