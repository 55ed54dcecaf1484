/*
 * Dagger factory that creates a new BeanAndMethodNameNamingScheme on each get(). It runs the
 * supplied members injector on the new object before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class BeanAndMethodNameNamingScheme_Factory implements Factory<BeanAndMethodNameNamingScheme> {
  private final MembersInjector<BeanAndMethodNameNamingScheme> beanAndMethodNameNamingSchemeMembersInjector;

  @SuppressWarnings("unchecked")
  public BeanAndMethodNameNamingScheme_Factory(MembersInjector<BeanAndMethodNameNamingScheme>
      beanAndMethodNameNamingSchemeMembersInjector) {
    // This check runs only when the JVM has assertions enabled; otherwise a null injector is
    // stored and only fails later, in get().
    assert beanAndMethodNameNamingSchemeMembersInjector != null;
    this.beanAndMethodNameNamingSchemeMembersInjector = beanAndMethodNameNamingSchemeMembersInjector;
  }

  @SuppressWarnings("unchecked")
  @Override
  public BeanAndMethodNameNamingScheme get() {
    return MembersInjectors.injectMembers(
        beanAndMethodNameNamingSchemeMembersInjector, new BeanAndMethodNameNamingScheme());
  }

  /**
   * Static entry point that wraps the given injector in a new factory.
   */
  public static Factory<BeanAndMethodNameNamingScheme> create(MembersInjector<BeanAndMethodNameNamingScheme>
      beanAndMethodNameNamingSchemeMembersInjector) {
    return new BeanAndMethodNameNamingScheme_Factory(beanAndMethodNameNamingSchemeMembersInjector);
  }
}
