/*
 * Supplies InstanceCountingManagerHelper objects through one enum constant; each get builds a new
 * helper, and create returns that constant.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import dagger.internal.Factory;

public enum InstanceCountingManagerHelper_Factory implements Factory<InstanceCountingManagerHelper> {
  INSTANCE;

  @Override
  public InstanceCountingManagerHelper get() {
    return new InstanceCountingManagerHelper();
  }

  public static Factory<InstanceCountingManagerHelper> create() {
    return INSTANCE;
  }
}
