/*
 * Single-constant factory for the registry. create() returns that constant, and every get() builds
 * a new registry with its own grabbers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sessiongrabber;

import dagger.internal.Factory;

public enum DBSessionGrabberRegistry_Factory implements Factory<DBSessionGrabberRegistry> {
  INSTANCE;

  @Override
  public DBSessionGrabberRegistry get() {
    return new DBSessionGrabberRegistry();
  }

  public static Factory<DBSessionGrabberRegistry> create() {
    return INSTANCE;
  }
}
