/*
 * Dagger factory for OSBSoapExitEndInterceptor, with one provider for each constructor argument
 * plus a members injector. Each call to get() asks every provider for a value, constructs a new
 * interceptor from those values and then runs members injection on it before returning it. The
 * static create method only wraps the same six arguments in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.WeblogicIntrospector;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class OSBSoapExitEndInterceptor_Factory implements Factory<OSBSoapExitEndInterceptor> {

    /**
     * Applied to each new instance after construction, so any injected members are set only once
     * the constructor has run.
     */
    private final MembersInjector<OSBSoapExitEndInterceptor> oSBSoapExitEndInterceptorMembersInjector;
    /**
     * Each provider supplies the constructor argument of the same type, and it is queried once for
     * every get() call.
     */
    private final Provider<AFTEPConstructorArgs> argsProvider;
    private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
    private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
    private final Provider<WeblogicIntrospector> weblogicIntrospectorProvider;
    private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

    public OSBSoapExitEndInterceptor_Factory(MembersInjector<OSBSoapExitEndInterceptor> oSBSoapExitEndInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, Provider<WeblogicIntrospector> weblogicIntrospectorProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
        // These null checks run only when assertions are enabled; otherwise a null provider shows
        // up only later, inside get().
        assert (oSBSoapExitEndInterceptorMembersInjector != null);
        this.oSBSoapExitEndInterceptorMembersInjector = oSBSoapExitEndInterceptorMembersInjector;
        assert (argsProvider != null);
        this.argsProvider = argsProvider;
        assert (asyncExitADDRegInfoRegistryProvider != null);
        this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
        assert (exitADDRegistrarProvider != null);
        this.exitADDRegistrarProvider = exitADDRegistrarProvider;
        assert (weblogicIntrospectorProvider != null);
        this.weblogicIntrospectorProvider = weblogicIntrospectorProvider;
        assert (sensitiveDataScrubberProvider != null);
        this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
    }

    @Override
    public OSBSoapExitEndInterceptor get() {
        // Providers are queried in constructor-argument order, and each call returns a newly
        // constructed interceptor, not a cached one.
        return MembersInjectors.injectMembers(oSBSoapExitEndInterceptorMembersInjector, new OSBSoapExitEndInterceptor(argsProvider.get(), asyncExitADDRegInfoRegistryProvider.get(), exitADDRegistrarProvider.get(), weblogicIntrospectorProvider.get(), sensitiveDataScrubberProvider.get()));
    }

    public static Factory<OSBSoapExitEndInterceptor> create(MembersInjector<OSBSoapExitEndInterceptor> oSBSoapExitEndInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, Provider<WeblogicIntrospector> weblogicIntrospectorProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
        // Performs no checks of its own beyond those in the constructor.
        return new OSBSoapExitEndInterceptor_Factory(oSBSoapExitEndInterceptorMembersInjector, argsProvider, asyncExitADDRegInfoRegistryProvider, exitADDRegistrarProvider, weblogicIntrospectorProvider, sensitiveDataScrubberProvider);
    }
}
