/*
 * Dagger factory for SynapseWebServiceInterceptor. Each get() call pulls an ATEPConstructorArgs
 * from its provider and constructs a new interceptor with it. It then applies the members injector
 * to that instance and returns it. The create method is a plain wrapper around the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SynapseWebServiceInterceptor_Factory implements Factory<SynapseWebServiceInterceptor> {
    private final MembersInjector<SynapseWebServiceInterceptor> synapseWebServiceInterceptorMembersInjector;

    private final Provider<ATEPConstructorArgs> argsProvider;

    public SynapseWebServiceInterceptor_Factory(MembersInjector<SynapseWebServiceInterceptor> synapseWebServiceInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider) {  
        assert synapseWebServiceInterceptorMembersInjector != null;
        this.synapseWebServiceInterceptorMembersInjector = synapseWebServiceInterceptorMembersInjector;
        assert argsProvider != null;
        this.argsProvider = argsProvider;
    }

    @Override
    public SynapseWebServiceInterceptor get() {  
        // Each call constructs a new interceptor; this factory does no caching itself, so the
        // single-instance scope declared on the class is not applied here.
        return MembersInjectors.injectMembers(synapseWebServiceInterceptorMembersInjector, new SynapseWebServiceInterceptor(argsProvider.get()));
    }

    public static Factory<SynapseWebServiceInterceptor> create(MembersInjector<SynapseWebServiceInterceptor> synapseWebServiceInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider) {  
        return new SynapseWebServiceInterceptor_Factory(synapseWebServiceInterceptorMembersInjector, argsProvider);
    }
}
