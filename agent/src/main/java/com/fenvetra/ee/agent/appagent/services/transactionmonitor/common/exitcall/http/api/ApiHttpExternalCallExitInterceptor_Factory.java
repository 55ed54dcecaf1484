/*
 * Dagger Factory for ApiHttpExternalCallExitInterceptor. get pulls one value from each of the
 * three providers, constructs the interceptor, then applies the members injector. Nothing is
 * cached here, so each get yields a new instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.ApiTransactionDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallDelegate;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ApiHttpExternalCallExitInterceptor_Factory
        implements Factory<ApiHttpExternalCallExitInterceptor> {
    /**
     * Runs after the constructor, for any injected fields or methods.
     */
    private final MembersInjector<ApiHttpExternalCallExitInterceptor> apiHttpExternalCallExitInterceptorMembersInjector;

    private final Provider<ApiTransactionDelegate> apiTransactionDelegateProvider;

    private final Provider<CustomExternalCallDelegate> externalCallDelegateProvider;

    private final Provider<ApiHttpHelper> apiHttpHelperProvider;

    public ApiHttpExternalCallExitInterceptor_Factory(
            MembersInjector<ApiHttpExternalCallExitInterceptor> apiHttpExternalCallExitInterceptorMembersInjector,
            Provider<ApiTransactionDelegate> apiTransactionDelegateProvider,
            Provider<CustomExternalCallDelegate> externalCallDelegateProvider,
            Provider<ApiHttpHelper> apiHttpHelperProvider) {
        // These null checks only apply with assertions enabled. Otherwise a null is stored and
        // surfaces as a NullPointerException in get.
        assert apiHttpExternalCallExitInterceptorMembersInjector != null;
        this.apiHttpExternalCallExitInterceptorMembersInjector =
                apiHttpExternalCallExitInterceptorMembersInjector;
        assert apiTransactionDelegateProvider != null;
        this.apiTransactionDelegateProvider = apiTransactionDelegateProvider;
        assert externalCallDelegateProvider != null;
        this.externalCallDelegateProvider = externalCallDelegateProvider;
        assert apiHttpHelperProvider != null;
        this.apiHttpHelperProvider = apiHttpHelperProvider;
    }

    @Override
    public ApiHttpExternalCallExitInterceptor get() {
        // Arguments follow the constructor's order: transaction delegate, external-call delegate,
        // helper. injectMembers returns the same instance it was given.
        return MembersInjectors.injectMembers(
                apiHttpExternalCallExitInterceptorMembersInjector,
                new ApiHttpExternalCallExitInterceptor(
                        apiTransactionDelegateProvider.get(),
                        externalCallDelegateProvider.get(),
                        apiHttpHelperProvider.get()));
    }

    /**
     * Static equivalent of the constructor; it passes everything through unchanged.
     */
    public static Factory<ApiHttpExternalCallExitInterceptor> create(
            MembersInjector<ApiHttpExternalCallExitInterceptor> apiHttpExternalCallExitInterceptorMembersInjector,
            Provider<ApiTransactionDelegate> apiTransactionDelegateProvider,
            Provider<CustomExternalCallDelegate> externalCallDelegateProvider,
            Provider<ApiHttpHelper> apiHttpHelperProvider) {
        return new ApiHttpExternalCallExitInterceptor_Factory(
                apiHttpExternalCallExitInterceptorMembersInjector,
                apiTransactionDelegateProvider,
                externalCallDelegateProvider,
                apiHttpHelperProvider);
    }
}
