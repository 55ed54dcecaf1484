/*
 * Builds IbmBpmSystemTaskTxnAcceptor instances for Dagger. get() pulls the three constructor
 * arguments from their providers, constructs a new acceptor, and passes it through the members
 * injector before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class IbmBpmSystemTaskTxnAcceptor_Factory
implements Factory<IbmBpmSystemTaskTxnAcceptor>
{
    private final MembersInjector<IbmBpmSystemTaskTxnAcceptor> ibmBpmSystemTaskTxnAcceptorMembersInjector;
    private final Provider<ATEPConstructorArgs> argsProvider;
    private final Provider<IbmBpmSystemTaskBTNamingConfiguration> configurationProvider;
    private final Provider<IbmBpmUtils> ibmBpmUtilsProvider;

    public IbmBpmSystemTaskTxnAcceptor_Factory(MembersInjector<IbmBpmSystemTaskTxnAcceptor> membersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<IbmBpmSystemTaskBTNamingConfiguration> configurationProvider, Provider<IbmBpmUtils> ibmBpmUtilsProvider)
    {
        // These asserts run only when the JVM has assertions enabled; otherwise a null argument is
        // stored unchecked.
        assert (membersInjector != null);
        this.ibmBpmSystemTaskTxnAcceptorMembersInjector = membersInjector;
        assert (argsProvider != null);
        this.argsProvider = argsProvider;
        assert (configurationProvider != null);
        this.configurationProvider = configurationProvider;
        assert (ibmBpmUtilsProvider != null);
        this.ibmBpmUtilsProvider = ibmBpmUtilsProvider;
    }

    @Override
    public IbmBpmSystemTaskTxnAcceptor get()
    {
        // Every call builds a fresh acceptor and asks each provider again; this method keeps no
        // cached instance of its own.
        return MembersInjectors.injectMembers(this.ibmBpmSystemTaskTxnAcceptorMembersInjector, new IbmBpmSystemTaskTxnAcceptor(this.argsProvider.get(), this.configurationProvider.get(), this.ibmBpmUtilsProvider.get()));
    }

    /**
     * Static shortcut for the constructor, taking the same arguments in the same order.
     */
    public static Factory<IbmBpmSystemTaskTxnAcceptor> create(MembersInjector<IbmBpmSystemTaskTxnAcceptor> membersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<IbmBpmSystemTaskBTNamingConfiguration> configurationProvider, Provider<IbmBpmUtils> ibmBpmUtilsProvider)
    {
        return new IbmBpmSystemTaskTxnAcceptor_Factory(membersInjector, argsProvider, configurationProvider, ibmBpmUtilsProvider);
    }
}
