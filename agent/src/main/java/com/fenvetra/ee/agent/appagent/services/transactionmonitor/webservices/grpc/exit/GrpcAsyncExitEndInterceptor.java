/*
 * Completes the agent's record of an asynchronous outgoing gRPC call when the call finishes. Both
 * tracking hooks return early while gRPC support is disabled and otherwise defer to the
 * AAsyncExitPointEndInterceptor base class. The overrides supply what that shared flow needs. The
 * intercepted object serves as the payload and correlation key, and createCurrentExitCall uses
 * that key to pick up the timing recorded when the call started. extractThrowable takes the
 * failure from the second argument, and a fixed registration info, backend resolver and exit type
 * describe the call as a web-service exit.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.WebServiceCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.GrpcConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GrpcAsyncExitEndInterceptor extends AAsyncExitPointEndInterceptor {
    private static final String INTERCEPTOR = "GrpcAsyncExitEndInterceptor";
    private static final String NAME = "com.fenvetra.grpc.GrpcAsyncExitEndInterceptor";
    private static final String DESCRIPTION = "exit.grpc.GrpcAsyncExitEndInterceptor";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.grpc.GrpcAsyncExitEndInterceptor");
    /**
     * Position of this class in the FastInterceptorClassRegistry.Id enum, so reordering that enum
     * changes the id reported by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.GrpcAsyncExitEndInterceptor.ordinal();

    private final GrpcBackendResolver grpcBackendResolver;
    private final GrpcConfiguration grpcConfiguration;

    /**
     * Fetched from the registry once at construction and returned by getADDRegistrationInfo for
     * every transaction id.
     */
    private final ADDRegistrationInfo grpcADDRegInfo;

    @Inject
    public GrpcAsyncExitEndInterceptor(AFTEPConstructorArgs init, AsyncExitADDRegistrar asyncExitADDRegistrar, AsyncExitADDRegInfoRegistry regInfoReg, GrpcBackendResolver grpcBackendResolver, GrpcConfiguration grpcConfiguration, SensitiveDataScrubber scrubber) {
        super(init, asyncExitADDRegistrar, scrubber);
        this.grpcBackendResolver = grpcBackendResolver;
        this.grpcConfiguration = grpcConfiguration;
        this.grpcADDRegInfo = regInfoReg.getGrpcADDRegInfo();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transactionId) {
        // Returns null instead of a tracking context, so none of the base class's begin work runs
        // while gRPC is disabled.
        if (!this.grpcConfiguration.isEnabled()) {
            logger.trace("Returning as gRPC configuration is disabled!");
            return null;
        }
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transactionId);
    }

    @Override
    public void onMethodEndTracked(Object context, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable exception, Object returnValue, int transactionId) {
        // The flag is tested again here rather than trusted from the begin hook. End handling is
        // therefore skipped whenever the flag reads false at end time, whatever it read at begin.
        if (!this.grpcConfiguration.isEnabled()) {
            logger.trace("Returning as gRPC configuration is disabled!");
            return;
        }
        super.onMethodEndTracked(context, invokedObject, className, methodName, paramValues, exception, returnValue, transactionId);
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transactionId) {
        return this.grpcADDRegInfo;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transactionId) {
        // The invoked object is the payload, and paramValues and returnValue are ignored.
        // createCurrentExitCall passes this object to lookupAsyncExitCorrelationInfo as the key.
        return invokedObject;
    }

    /**
     * paramValues must have at least two elements. When the second is not a Throwable, its cause
     * field must hold a Throwable or null, or the cast throws.
     */
    @Override
    protected Throwable extractThrowable(Object invokedObject, Object[] paramValues) {
        // Second param may itself be the Throwable.
        if (paramValues[1] instanceof Throwable) {
            return (Throwable) paramValues[1];
        }

        // Otherwise read its "cause" field via reflection.
        return (Throwable) ReflectionUtility.getField(logger, paramValues[1], "cause");
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        // Every exit call reaching here must be a WebServiceCurrentExitCall for the cast to
        // succeed. Those built by createCurrentExitCall always carry a GrpcServiceInvokeInfo and
        // so report its detail string; any other service info falls back to its URL.
        IWebServiceInvokeInfo serviceInvokeInfo = ((WebServiceCurrentExitCall) currentExitCall).getServiceInfo();
        if (serviceInvokeInfo instanceof GrpcServiceInvokeInfo) {
            return ((GrpcServiceInvokeInfo) serviceInvokeInfo).getDetailString();
        } else {
            return serviceInvokeInfo.getServiceURL();
        }
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext ctx, AFastTransactionExitPointInterceptor baseFactory, Object invokedObject, String className, String methodName, Object[] paramValues, int transactionId) {
        Object payload = getPayload(invokedObject, paramValues, null, transactionId);
        // Since getPayload returns the invoked object, this check triggers only when that object
        // is null. The method then returns null instead of an exit call.
        if (payload == null) {
            logger.debug("Unable to create Grpc exit call as payload is null!");
            return null;
        }
        // Created before the lookup so both branches attach the same invoke info.
        GrpcServiceInvokeInfo grpcServiceInvokeInfo = new GrpcServiceInvokeInfo(invokedObject, className, methodName, paramValues);
        // look up the correlation info for this payload
        WebServiceCurrentExitCall result;
        AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payload);
        // When correlation info is found, the exit call reuses the start times in milliseconds and
        // nanoseconds and the snapshot exit call stored with it.
        if (correlationInfo != null) {
            result = new WebServiceCurrentExitCall(
                    this,
                    correlationInfo.getStartTimeInMS(),
                    correlationInfo.getStartTimeInNS(),
                    correlationInfo.getSnapshotExitCall(),
                    grpcServiceInvokeInfo
            );
        } else {
            logger.debug("Could not find correlation info, so creating a normal exit call!");
            // When no correlation info is found, this constructor takes no invoke info, so the
            // invoke info is attached through the setter.
            result = new WebServiceCurrentExitCall(this);
            result.setServiceInfo(grpcServiceInvokeInfo);
        }

        return result;
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore context, CurrentExitCall exitCall) {
        // The same injected resolver serves every call, and none of the arguments are read.
        return this.grpcBackendResolver;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Same exit type as GrpcAsyncExitStartInterceptor reports.
        return TransactionExitPointType.WEB_SERVICE;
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
}
