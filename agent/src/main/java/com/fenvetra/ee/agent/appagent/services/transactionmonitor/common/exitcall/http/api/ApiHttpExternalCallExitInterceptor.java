/*
 * Intercepts synchronous external calls made through the agent API and treats them as HTTP exits.
 * The general flow stays in CustomExternalCallExitInterceptor. Only exit-call creation and
 * backend-resolver selection are replaced, both through ApiHttpHelper. The async twin uses the
 * same helper for the same two steps.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api.CustomExternalCallExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApiHttpExternalCallExitInterceptor extends CustomExternalCallExitInterceptor {

    /**
     * Name and description are exact strings, and the name uses Sdk while the class uses Api;
     * lookups by name need this value.
     */
    private static final String NAME = "com.fenvetra.SdkHttpExternalCallExitInterceptor";
    private static final String DESCRIPTION = "exit.sdk.external.SdkHttpExternalCallExitInterceptor";

    private final ApiHttpHelper apiHttpHelper;

    @Inject
    public ApiHttpExternalCallExitInterceptor(ApiTransactionDelegate apiTransactionDelegate,
                                              CustomExternalCallDelegate externalCallDelegate,
                                              ApiHttpHelper apiHttpHelper) {
        // Unlike the async variant, no correlation registry or registrar is needed.
        super(apiTransactionDelegate, externalCallDelegate);
        this.apiHttpHelper = apiHttpHelper;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
                                                    AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
                                                    Object invokedObject,
                                                    String invokedClass,
                                                    String invokedMethod,
                                                    Object[] invokedMethodParams,
                                                    int txnID) {
        // The invoked object must be a CustomExternalCallMarker or the cast throws
        // ClassCastException. All other arguments, including the transaction id, are unused.
        return apiHttpHelper.createHttpExitCall(aFastTransactionExitPointInterceptor, (CustomExternalCallMarker) invokedObject);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] invokedMethodParams, Throwable capturedThrowable, Object uninstrumentedMethodReturnValue,
                                                      IRequestDataStore context, CurrentExitCall currentExitCall) {
        // Every call gets the helper's single HTTP resolver, whatever the call arguments are.
        return apiHttpHelper.getHttpBackendResolver();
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
