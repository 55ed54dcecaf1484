/*
 * Dagger factory for MuleHttpRequestReflector, held as a single enum constant; create returns that
 * constant, and each get call builds a new reflector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.mule.util;

import dagger.internal.Factory;

@SuppressWarnings("uncheckedtypes")
public enum MuleHttpRequestReflector_Factory implements Factory<MuleHttpRequestReflector> {
  @SuppressWarnings("hiding") INSTANCE;

  @Override
  public MuleHttpRequestReflector get() {
    return new MuleHttpRequestReflector();
  }
  public static Factory<MuleHttpRequestReflector> create() {
    return INSTANCE;
  }
}
