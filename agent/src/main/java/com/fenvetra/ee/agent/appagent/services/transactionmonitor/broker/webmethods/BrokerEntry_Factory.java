/*
 * Dagger-style factory that creates a BrokerEntry from the ATEPConstructorArgs supplied by the
 * provider, then runs the members injector over the new instance before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.broker.webmethods;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class BrokerEntry_Factory implements Factory<BrokerEntry> {

    private final MembersInjector<BrokerEntry> brokerEntryMembersInjector;
    private final Provider<ATEPConstructorArgs> argsProvider;

    public BrokerEntry_Factory(
            MembersInjector<BrokerEntry> brokerEntryMembersInjector, Provider<ATEPConstructorArgs> argsProvider) {
        // These null checks only run when Java assertions are enabled; otherwise a null argument
        // surfaces later, when get() uses it.
        assert brokerEntryMembersInjector != null;
        this.brokerEntryMembersInjector = brokerEntryMembersInjector;
        assert argsProvider != null;
        this.argsProvider = argsProvider;
    }


    @Override
    public BrokerEntry get() {

        // Each call constructs a new BrokerEntry; nothing in this factory caches the instance.
        return MembersInjectors.injectMembers(
                brokerEntryMembersInjector, new BrokerEntry(
                argsProvider.get()));
    }

    public static Factory<BrokerEntry> create(MembersInjector<BrokerEntry> brokerEntryMembersInjector,
                                            Provider<ATEPConstructorArgs> argsProvider) {
        return new BrokerEntry_Factory(brokerEntryMembersInjector, argsProvider);
    }

}
