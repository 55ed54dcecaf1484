/*
 * Enum singleton Factory with no dependencies: get() builds a new holder on each call, and
 * create() returns INSTANCE.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import dagger.internal.Factory;

public enum IbmBpmUserTaskThreadLocalHolder_Factory implements Factory<IbmBpmUserTaskThreadLocalHolder> {
  INSTANCE;

  @Override
  public IbmBpmUserTaskThreadLocalHolder get() {
    return new IbmBpmUserTaskThreadLocalHolder();
  }

  public static Factory<IbmBpmUserTaskThreadLocalHolder> create() {
    return INSTANCE;
  }
}
