/*
 * Dagger factory whose single enum instance returns a new MultiAgentManagerService from each get
 * call.
 */
package com.fenvetra.ee.agent.appagent.services.multiagentmanager;

import dagger.internal.Factory;

public enum MultiAgentManagerService_Factory implements Factory<MultiAgentManagerService> {
  INSTANCE;

  @Override
  public MultiAgentManagerService get() {
    return new MultiAgentManagerService();
  }

  public static Factory<MultiAgentManagerService> create() {
    return INSTANCE;
  }
}
