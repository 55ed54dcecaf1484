/*
 * Supplies ClassInstanceCreationInterceptor objects for dependency injection. get pulls an
 * InstanceCountingManager from its provider, constructs a new interceptor with it, and passes that
 * object through the members injector before returning it. create is a static shortcut to the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ClassInstanceCreationInterceptor_Factory implements Factory<ClassInstanceCreationInterceptor> {
  private final MembersInjector<ClassInstanceCreationInterceptor> classInstanceCreationInterceptorMembersInjector;

  private final Provider<InstanceCountingManager> instanceCountingManagerProvider;

  public ClassInstanceCreationInterceptor_Factory(
      MembersInjector<ClassInstanceCreationInterceptor> classInstanceCreationInterceptorMembersInjector,
      Provider<InstanceCountingManager> instanceCountingManagerProvider) {
    // These null checks run only when assertions are enabled with -ea; otherwise a null argument
    // is not caught until get is called.
    assert classInstanceCreationInterceptorMembersInjector != null;
    this.classInstanceCreationInterceptorMembersInjector = classInstanceCreationInterceptorMembersInjector;
    assert instanceCountingManagerProvider != null;
    this.instanceCountingManagerProvider = instanceCountingManagerProvider;
  }

  @Override
  public ClassInstanceCreationInterceptor get() {
    // Each call builds a fresh interceptor and asks the provider again for the manager.
    return MembersInjectors.injectMembers(
        classInstanceCreationInterceptorMembersInjector,
        new ClassInstanceCreationInterceptor(instanceCountingManagerProvider.get()));
  }

  public static Factory<ClassInstanceCreationInterceptor> create(
      MembersInjector<ClassInstanceCreationInterceptor> classInstanceCreationInterceptorMembersInjector,
      Provider<InstanceCountingManager> instanceCountingManagerProvider) {
    return new ClassInstanceCreationInterceptor_Factory(
        classInstanceCreationInterceptorMembersInjector, instanceCountingManagerProvider);
  }
}
