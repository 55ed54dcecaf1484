/*
 * Builds POJORuleApplier instances for Dagger. get() constructs one with the value taken from the
 * IJava9Util provider, then runs the members injector on it so injected fields and methods are
 * filled after construction. create() is a static route to the same factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class POJORuleApplier_Factory implements Factory<POJORuleApplier> {
  private final MembersInjector<POJORuleApplier> pOJORuleApplierMembersInjector;
  private final Provider<IJava9Util> java9UtilProvider;

  public POJORuleApplier_Factory(
      MembersInjector<POJORuleApplier> pOJORuleApplierMembersInjector,
      Provider<IJava9Util> java9UtilProvider) {
    // These null checks are assert statements, so they only run when the JVM has assertions
    // enabled with -ea.
    assert pOJORuleApplierMembersInjector != null;
    this.pOJORuleApplierMembersInjector = pOJORuleApplierMembersInjector;
    assert java9UtilProvider != null;
    this.java9UtilProvider = java9UtilProvider;
  }

  @Override
  public POJORuleApplier get() {
    return MembersInjectors.injectMembers(
        pOJORuleApplierMembersInjector, new POJORuleApplier(java9UtilProvider.get()));
  }

  public static Factory<POJORuleApplier> create(
      MembersInjector<POJORuleApplier> pOJORuleApplierMembersInjector,
      Provider<IJava9Util> java9UtilProvider) {
    return new POJORuleApplier_Factory(pOJORuleApplierMembersInjector, java9UtilProvider);
  }
}
