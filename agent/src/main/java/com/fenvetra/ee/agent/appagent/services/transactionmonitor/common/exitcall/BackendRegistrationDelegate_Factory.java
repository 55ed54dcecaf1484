/*
 * Dagger factory that builds a BackendRegistrationDelegate through its one-argument constructor,
 * so the agent delegate comes from AgentDelegateFactory. Each get call makes a new delegate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BackendRegistrationDelegate_Factory
  implements Factory<BackendRegistrationDelegate>
{
  private final Provider<ExitCallRegistry> exitCallRegistryProvider;

  public BackendRegistrationDelegate_Factory(Provider<ExitCallRegistry> exitCallRegistryProvider)
  {
    // Checked only when the JVM has assertions enabled.
    assert (exitCallRegistryProvider != null);
    this.exitCallRegistryProvider = exitCallRegistryProvider;
  }

  public BackendRegistrationDelegate get()
  {
    return new BackendRegistrationDelegate(this.exitCallRegistryProvider.get());
  }

  public static Factory<BackendRegistrationDelegate> create(Provider<ExitCallRegistry> exitCallRegistryProvider)
  {
    return new BackendRegistrationDelegate_Factory(exitCallRegistryProvider);
  }
}
