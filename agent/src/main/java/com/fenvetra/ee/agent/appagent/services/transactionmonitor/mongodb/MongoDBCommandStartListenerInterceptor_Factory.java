/*
 * Dagger factory for MongoDBCommandStartListenerInterceptor. Each get() takes a CommandEventUtil
 * from its provider, constructs the interceptor with it, and then runs the members injector over
 * the new instance before returning it. create is a static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MongoDBCommandStartListenerInterceptor_Factory
    implements Factory<MongoDBCommandStartListenerInterceptor> {
  private final MembersInjector<MongoDBCommandStartListenerInterceptor>
      mongoDBCommandStartListenerInterceptorMembersInjector;

  private final Provider<CommandEventUtil> commandEventUtilProvider;

  public MongoDBCommandStartListenerInterceptor_Factory(
      MembersInjector<MongoDBCommandStartListenerInterceptor>
          mongoDBCommandStartListenerInterceptorMembersInjector,
      Provider<CommandEventUtil> commandEventUtilProvider) {
    assert mongoDBCommandStartListenerInterceptorMembersInjector != null;
    this.mongoDBCommandStartListenerInterceptorMembersInjector =
        mongoDBCommandStartListenerInterceptorMembersInjector;
    // Both arguments are null-checked only by assert, and those checks run only when assertions
    // are enabled in the JVM.
    assert commandEventUtilProvider != null;
    this.commandEventUtilProvider = commandEventUtilProvider;
  }

  @Override
  public MongoDBCommandStartListenerInterceptor get() {
    // Each call builds a new instance, so single-instance scoping for the @Singleton class has to
    // come from whatever holds this factory.
    return MembersInjectors.injectMembers(
        mongoDBCommandStartListenerInterceptorMembersInjector,
        new MongoDBCommandStartListenerInterceptor(commandEventUtilProvider.get()));
  }

  public static Factory<MongoDBCommandStartListenerInterceptor> create(
      MembersInjector<MongoDBCommandStartListenerInterceptor>
          mongoDBCommandStartListenerInterceptorMembersInjector,
      Provider<CommandEventUtil> commandEventUtilProvider) {
    return new MongoDBCommandStartListenerInterceptor_Factory(
        mongoDBCommandStartListenerInterceptorMembersInjector, commandEventUtilProvider);
  }
}
