/*
 * Dagger factory singleton. Each get() call builds a new applier, and its constructor registers
 * both socket interceptor instances again.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import dagger.internal.Factory;

/**
 * A {@code Factory} for {@code SelfServiceSocketListenerRuleApplier}.
 */
public enum SelfServiceSocketListenerRuleApplier_Factory implements Factory<SelfServiceSocketListenerRuleApplier> {
  INSTANCE;

  @Override public SelfServiceSocketListenerRuleApplier get() {
    return new SelfServiceSocketListenerRuleApplier();
  }

  public static Factory<SelfServiceSocketListenerRuleApplier> create() {
    return INSTANCE;
  }
}
