/*
 * Ends the tracking of an asynchronous HTTP exit call by finding the host that was recorded when
 * the call began. The payload is the invoked object itself. NingAsyncHttpExitInterceptor stores
 * the host under the second argument of the call it intercepts, so the lookup succeeds only when
 * the object invoked here is that same argument. createCurrentExitCall takes the stored HTTPHost
 * and, when async correlation info is also found, builds the exit call through AsyncExitPointUtil;
 * otherwise it builds a plain HTTPCurrentExitCall. Backend resolution, registration info, snapshot
 * text and exit point type are fixed answers to the base class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ning;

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
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NingAsyncHttpExitEndInterceptor extends AAsyncExitPointEndInterceptor {

    private static final String NAME = "com.fenvetra.NingAsyncHttpExitEndInterceptor";
    private static final String DESCRIPTION = "exit.NingAsyncHttpExitEndInterceptor";
    /**
     * The ordinal of this interceptor's entry in FastInterceptorClassRegistry.Id, so reordering
     * that enum changes what getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NingAsyncHttpExitEndInterceptor.ordinal();

    private final ADDRegistrationInfo ningADDRegInfo;

    /**
     * Each instance creates its own registry. This field initializer runs before the constructor
     * body, so the registry exists when the Ning HTTP registration info is read from it.
     */
    private final AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry = new AsyncExitADDRegInfoRegistry();


    @Inject
    public NingAsyncHttpExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegistrar exitADDRegistrar,
                                SensitiveDataScrubber sensitiveDataScrubber) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        this.ningADDRegInfo = this.asyncExitADDRegInfoRegistry.getNingHTTPADDRegInfo();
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
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject,
                                                    String className, String methodName, Object[] paramValues, int transformationId) {
        // Null is passed as the return value; getPayload ignores it and returns invokedObject.
        Object payload = this.getPayload(invokedObject, paramValues, null, transformationId);
        HTTPHost httpHost = (HTTPHost) txMonitor.removeObjectAcrossThreadsCorrelationInfo(payload);
        // With no host recorded for this payload, no exit call is created for this end event.
        if (httpHost == null) {
            return null;
        }

        AsyncExitCorrelationInfo correlationInfo = txMonitor.lookupAsyncExitCorrelationInfo(payload);
        // Async correlation info, when present, shapes the exit call; without it a bare
        // HTTPCurrentExitCall holds only this interceptor and the host.
        if (correlationInfo != null) {
            return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, correlationInfo);
        }
        return new HTTPCurrentExitCall(this, httpHost);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrownException, Object returnValue, IRequestDataStore dataStore,
                                                      CurrentExitCall exitCall) {
        // The same resolver instance serves every call; none of the call's arguments are
        // consulted.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        // The same Ning registration info is returned whatever the transformationId.
        return this.ningADDRegInfo;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        return invokedObject;
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        // Assumes the exit call is an HTTPCurrentExitCall; its display URL is scrubbed of
        // sensitive data before it becomes the snapshot detail.
        HTTPCurrentExitCall exitCall = (HTTPCurrentExitCall) currentExitCall;
        return sensitiveDataScrubber.scrubURL(exitCall.getHttpHost().getDisplayURL());
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }
}
