/*
 * Dagger factory for OSBSoapExitPointInterceptor, holding a members injector and one provider for
 * each of the four constructor arguments. Each call to get() queries every provider once,
 * constructs a new interceptor and runs members injection on it before returning it. The static
 * create method wraps the same arguments in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class OSBSoapExitPointInterceptor_Factory implements Factory<OSBSoapExitPointInterceptor> {

    /**
     * Run on each new interceptor after its constructor, so injected members are not available
     * inside the constructor.
     */
    private final MembersInjector<OSBSoapExitPointInterceptor> oSBSoapExitPointInterceptorMembersInjector;
    /**
     * The registry provider is queried on every get(), and the interceptor's constructor reads its
     * registration info once.
     */
    private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
    private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
    private final Provider<TxCorrelator> txCorrelatorProvider;
    private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

    public OSBSoapExitPointInterceptor_Factory(MembersInjector<OSBSoapExitPointInterceptor> oSBSoapExitPointInterceptorMembersInjector, Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, Provider<TxCorrelator> txCorrelatorProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
        // Checked only when assertions are enabled; otherwise a null provider fails later, inside
        // get().
        assert (oSBSoapExitPointInterceptorMembersInjector != null);
        this.oSBSoapExitPointInterceptorMembersInjector = oSBSoapExitPointInterceptorMembersInjector;
        assert (asyncExitADDRegInfoRegistryProvider != null);
        this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
        assert (exitADDRegistrarProvider != null);
        this.exitADDRegistrarProvider = exitADDRegistrarProvider;
        assert (txCorrelatorProvider != null);
        this.txCorrelatorProvider = txCorrelatorProvider;
        assert (sensitiveDataScrubberProvider != null);
        this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
    }

    @Override
    public OSBSoapExitPointInterceptor get() {
        // Arguments are fetched in constructor order, and a new instance is built each time get()
        // is called.
        return MembersInjectors.injectMembers(oSBSoapExitPointInterceptorMembersInjector, new OSBSoapExitPointInterceptor(asyncExitADDRegInfoRegistryProvider.get(), exitADDRegistrarProvider.get(), txCorrelatorProvider.get(), sensitiveDataScrubberProvider.get()));
    }

    public static Factory<OSBSoapExitPointInterceptor> create(MembersInjector<OSBSoapExitPointInterceptor> oSBSoapExitPointInterceptorMembersInjector, Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, Provider<TxCorrelator> txCorrelatorProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
        // Adds nothing beyond the constructor's own checks.
        return new OSBSoapExitPointInterceptor_Factory(oSBSoapExitPointInterceptorMembersInjector, asyncExitADDRegInfoRegistryProvider, exitADDRegistrarProvider, txCorrelatorProvider, sensitiveDataScrubberProvider);
    }
}
