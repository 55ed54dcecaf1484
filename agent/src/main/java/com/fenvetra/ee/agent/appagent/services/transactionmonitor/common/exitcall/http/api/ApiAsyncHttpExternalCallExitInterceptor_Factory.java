/*
 * Dagger Factory for ApiAsyncHttpExternalCallExitInterceptor. It holds one provider per
 * constructor dependency plus a members injector. Each get asks every provider for a value, passes
 * them to the constructor in parameter order, then runs the members injector on the new object.
 * get keeps no cached instance, so each call builds a fresh interceptor. create is a static entry
 * point taking the same arguments as the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ApiAsyncHttpExternalCallExitInterceptor_Factory
        implements Factory<ApiAsyncHttpExternalCallExitInterceptor> {
    /**
     * Applied after construction, for any field or method injection on the interceptor or its
     * superclasses.
     */
    private final MembersInjector<ApiAsyncHttpExternalCallExitInterceptor>
            apiAsyncHttpExternalCallExitInterceptorMembersInjector;

    private final Provider<ApiTransactionDelegate> apiTransactionDelegateProvider;

    private final Provider<CustomExternalCallDelegate> externalCallDelegateProvider;

    private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

    private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

    private final Provider<ApiHttpHelper> apiHttpHelperProvider;

    public ApiAsyncHttpExternalCallExitInterceptor_Factory(
            MembersInjector<ApiAsyncHttpExternalCallExitInterceptor>
                    apiAsyncHttpExternalCallExitInterceptorMembersInjector,
            Provider<ApiTransactionDelegate> apiTransactionDelegateProvider,
            Provider<CustomExternalCallDelegate> externalCallDelegateProvider,
            Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
            Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
            Provider<ApiHttpHelper> apiHttpHelperProvider) {
        // These asserts only run when assertions are enabled. With them off, a null argument is
        // stored as is and fails later with a NullPointerException in get.
        assert apiAsyncHttpExternalCallExitInterceptorMembersInjector != null;
        this.apiAsyncHttpExternalCallExitInterceptorMembersInjector =
                apiAsyncHttpExternalCallExitInterceptorMembersInjector;
        assert apiTransactionDelegateProvider != null;
        this.apiTransactionDelegateProvider = apiTransactionDelegateProvider;
        assert externalCallDelegateProvider != null;
        this.externalCallDelegateProvider = externalCallDelegateProvider;
        assert asyncExitADDRegInfoRegistryProvider != null;
        this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
        assert exitADDRegistrarProvider != null;
        this.exitADDRegistrarProvider = exitADDRegistrarProvider;
        assert apiHttpHelperProvider != null;
        this.apiHttpHelperProvider = apiHttpHelperProvider;
    }

    @Override
    public ApiAsyncHttpExternalCallExitInterceptor get() {
        // Provider results must line up with the interceptor constructor's parameter order:
        // delegate, external-call delegate, registry, registrar, helper. Reordering either side
        // can pass a different dependency or stop compiling. injectMembers runs on the finished
        // instance and returns it.
        return MembersInjectors.injectMembers(
                apiAsyncHttpExternalCallExitInterceptorMembersInjector,
                new ApiAsyncHttpExternalCallExitInterceptor(
                        apiTransactionDelegateProvider.get(),
                        externalCallDelegateProvider.get(),
                        asyncExitADDRegInfoRegistryProvider.get(),
                        exitADDRegistrarProvider.get(),
                        apiHttpHelperProvider.get()));
    }

    /**
     * Same as calling the constructor; the arguments are passed through in the same order and are
     * checked by the same asserts.
     */
    public static Factory<ApiAsyncHttpExternalCallExitInterceptor> create(
            MembersInjector<ApiAsyncHttpExternalCallExitInterceptor>
                    apiAsyncHttpExternalCallExitInterceptorMembersInjector,
            Provider<ApiTransactionDelegate> apiTransactionDelegateProvider,
            Provider<CustomExternalCallDelegate> externalCallDelegateProvider,
            Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
            Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
            Provider<ApiHttpHelper> apiHttpHelperProvider) {
        return new ApiAsyncHttpExternalCallExitInterceptor_Factory(
                apiAsyncHttpExternalCallExitInterceptorMembersInjector,
                apiTransactionDelegateProvider,
                externalCallDelegateProvider,
                asyncExitADDRegInfoRegistryProvider,
                exitADDRegistrarProvider,
                apiHttpHelperProvider);
    }
}
