/*
 * Dependency-injection factory for StackTraceHelper. Each call to get() constructs a new helper
 * from the checker the provider currently returns. It then hands the object to the members
 * injector and returns the result. The constructor supplies the checker and the injector handles
 * any injected members, so the order is fixed: construct first, then inject. Both null checks are
 * asserts, active only when assertions are enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.GeneratedClassChecker;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class StackTraceHelper_Factory implements Factory<StackTraceHelper> {
  private final MembersInjector<StackTraceHelper> stackTraceHelperMembersInjector;
  private final Provider<GeneratedClassChecker> generatedClassCheckerProvider;

  public StackTraceHelper_Factory(
      MembersInjector<StackTraceHelper> stackTraceHelperMembersInjector, 
      Provider<GeneratedClassChecker> generatedClassCheckerProvider) {    assert stackTraceHelperMembersInjector != null;
    this.stackTraceHelperMembersInjector = stackTraceHelperMembersInjector;    assert generatedClassCheckerProvider != null;
    this.generatedClassCheckerProvider = generatedClassCheckerProvider;
  }

  @Override
  public StackTraceHelper get() {  
    // Member injection runs on an already constructed helper, so the checker is in place before
    // any injected setter runs.
    return MembersInjectors.injectMembers(
        stackTraceHelperMembersInjector, 
        new StackTraceHelper(generatedClassCheckerProvider.get()));
  }

  public static Factory<StackTraceHelper> create(
      MembersInjector<StackTraceHelper> stackTraceHelperMembersInjector, 
      Provider<GeneratedClassChecker> generatedClassCheckerProvider) {    return new StackTraceHelper_Factory(stackTraceHelperMembersInjector, generatedClassCheckerProvider);
  }
}
