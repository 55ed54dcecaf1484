/*
 * Intercepts asynchronous external calls made through the agent API and treats them as HTTP exits.
 * Correlation registration and the rest of the async flow stay in
 * CustomAsyncExternalCallExitInterceptor. Only two steps are replaced: building the current exit
 * call and choosing the backend resolver, and both go through the shared ApiHttpHelper. The
 * synchronous ApiHttpExternalCallExitInterceptor replaces the same two steps with the same helper,
 * so HTTP-specific behaviour changed in the helper affects both.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api.CustomAsyncExternalCallExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApiAsyncHttpExternalCallExitInterceptor
        extends CustomAsyncExternalCallExitInterceptor
{
    /**
     * The name and description keys are matched as exact strings, and the name says Custom
     * although the class says Api, so any lookup by name must use this value.
     */
    private static final String NAME = "com.fenvetra.CustomAsyncHttpExternalCallExitInterceptor";
    private static final String DESCRIPTION = "exit.sdk.external.CustomAsyncHttpExternalCallExitInterceptor";

    private final ApiHttpHelper apiHttpHelper;

    @Inject
    public ApiAsyncHttpExternalCallExitInterceptor(ApiTransactionDelegate apiTransactionDelegate,
                                                   CustomExternalCallDelegate externalCallDelegate,
                                                   AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                                   AsyncExitADDRegistrar exitADDRegistrar,
                                                   ApiHttpHelper apiHttpHelper)
    {
        // The parent receives the transaction, external-call and async correlation collaborators.
        // The helper is kept only here, for the two overridden steps.
        super(apiTransactionDelegate, externalCallDelegate, asyncExitADDRegInfoRegistry, exitADDRegistrar);
        this.apiHttpHelper = apiHttpHelper;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
                                                    Object invokedObject,
                                                    String invokedClass,
                                                    String invokedMethod,
                                                    Object[] invokedMethodParams,
                                                    int txnID)
    {
        // The invoked object must be a CustomExternalCallMarker or this cast throws
        // ClassCastException. The BT context, class, method, parameters and transaction id are
        // ignored.
        return apiHttpHelper.createHttpExitCall(aFastTransactionExitPointInterceptor, (CustomExternalCallMarker) invokedObject);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] invokedMethodParams, Throwable capturedThrowable, Object uninstrumentedMethodReturnValue,
                                                      IRequestDataStore context, CurrentExitCall currentExitCall)
    {
        // The same helper-supplied resolver is returned for every call; none of the per-call
        // arguments affect which resolver is used.
        return apiHttpHelper.getHttpBackendResolver();
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }
}
