/*
 * A Dagger factory that builds a new SpringBeanEntryPointDelegate on each get(). It wraps the
 * monitoring service provider in a lazy holder, fetches the rule applier and naming parser from
 * their providers, calls the constructor, and then runs members injection on the result. No
 * caching happens here, so any singleton scoping depends on how the factory is wrapped by its
 * caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming.SpringBeanNamingSchemeParser;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SpringBeanEntryPointDelegate_Factory implements Factory<SpringBeanEntryPointDelegate> {
    /**
     * Runs after construction to fill any injected fields or methods of the delegate.
     */
    private final MembersInjector<SpringBeanEntryPointDelegate> springBeanEntryPointDelegateMembersInjector;
    private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
    private final Provider<SpringRuleApplier> ruleApplierProvider;
    private final Provider<SpringBeanNamingSchemeParser> springBeanNamingSchemeParserProvider;

    public SpringBeanEntryPointDelegate_Factory(
        MembersInjector<SpringBeanEntryPointDelegate> springBeanEntryPointDelegateMembersInjector,
        Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
        Provider<SpringRuleApplier> ruleApplierProvider,
        Provider<SpringBeanNamingSchemeParser> springBeanNamingSchemeParserProvider) {  
        // These null checks take effect only when the JVM runs with assertions enabled.
        assert springBeanEntryPointDelegateMembersInjector != null;
        this.springBeanEntryPointDelegateMembersInjector = springBeanEntryPointDelegateMembersInjector;
        assert transactionMonitoringServiceProvider != null;
        this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
        assert ruleApplierProvider != null;
        this.ruleApplierProvider = ruleApplierProvider;
        assert springBeanNamingSchemeParserProvider != null;
        this.springBeanNamingSchemeParserProvider = springBeanNamingSchemeParserProvider;
    }

    /**
     * DoubleCheck.lazy defers asking the provider for the monitoring service until the first
     * Lazy.get and returns that same instance afterwards. The other two providers are called on
     * every get.
     */
    @Override
    public SpringBeanEntryPointDelegate get() {
        // injectMembers returns the instance it was given, after injection.
        return MembersInjectors.injectMembers(
            springBeanEntryPointDelegateMembersInjector,
            new SpringBeanEntryPointDelegate(
                    DoubleCheck.lazy(transactionMonitoringServiceProvider),
                    ruleApplierProvider.get(),
                    springBeanNamingSchemeParserProvider.get()
            )
        );
    }

    /**
     * A static entry point that takes the same four arguments as the constructor.
     */
    public static Factory<SpringBeanEntryPointDelegate> create(
            MembersInjector<SpringBeanEntryPointDelegate> springBeanEntryPointDelegateMembersInjector,
            Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
            Provider<SpringRuleApplier> ruleApplierProvider,
            Provider<SpringBeanNamingSchemeParser> springBeanNamingSchemeParserProvider) {
        return new SpringBeanEntryPointDelegate_Factory(springBeanEntryPointDelegateMembersInjector,
                                                            transactionMonitoringServiceProvider,
                                                            ruleApplierProvider,
                                                            springBeanNamingSchemeParserProvider);
    }
}
