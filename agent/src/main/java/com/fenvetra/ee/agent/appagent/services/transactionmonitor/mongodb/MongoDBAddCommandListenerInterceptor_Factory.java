/*
 * A dependency-injection factory that, on each get(), builds a
 * MongoDBAddCommandListenerInterceptor from the provided CommandEventUtil and then passes it
 * through the members injector before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MongoDBAddCommandListenerInterceptor_Factory implements Factory<MongoDBAddCommandListenerInterceptor>
{
    private final MembersInjector<MongoDBAddCommandListenerInterceptor> mongoDBAddCommandListenerInterceptorMembersInjector;
    private final Provider<CommandEventUtil> commandEventUtilProvider;

    public MongoDBAddCommandListenerInterceptor_Factory(MembersInjector<MongoDBAddCommandListenerInterceptor> mongoDBAddCommandListenerInterceptorMembersInjector,
                                            Provider<CommandEventUtil> commandEventUtilProvider)
    {
        // Assertion checks run only with assertions enabled, so a null argument is otherwise
        // caught only later, in get().
        assert mongoDBAddCommandListenerInterceptorMembersInjector != null;
        this.mongoDBAddCommandListenerInterceptorMembersInjector = mongoDBAddCommandListenerInterceptorMembersInjector;
        assert commandEventUtilProvider != null;
        this.commandEventUtilProvider = commandEventUtilProvider;
    }

    @Override
    public MongoDBAddCommandListenerInterceptor get()
    {
        // The constructor runs first, then member injection on the new instance.
        return MembersInjectors.injectMembers(mongoDBAddCommandListenerInterceptorMembersInjector,
                new MongoDBAddCommandListenerInterceptor(commandEventUtilProvider.get()));
    }

    /**
     * Static entry point that gives the same result as calling the constructor with this injector
     * and provider.
     */
    public static Factory<MongoDBAddCommandListenerInterceptor> create(MembersInjector<MongoDBAddCommandListenerInterceptor> mongoDBAddCommandListenerInterceptorMembersInjector,
                                                        Provider<CommandEventUtil> commandEventUtilProvider)
    {
        return new MongoDBAddCommandListenerInterceptor_Factory(mongoDBAddCommandListenerInterceptorMembersInjector, commandEventUtilProvider);
    }
}
