package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Defines the specific component scope for the {@link AExitComponent}
 */
public enum ExitComponentScope
{
  /**
   * This component scope identifies the {@link AExitComponent} to represent an entity that is local to this application,
   * i.e.: an exit that belongs to the same application that the agent is reporting data for
   */
  LOCAL,

  /**
   * This component scope identifies the {@link AExitComponent} to represent an entity that is a part of
   * an application that is different from this one.
   */
  CROSS_APPLICATION,

  /**
   * This component scope identifies the {@link AExitComponent} to represent an entity that belongs to a
   * federated application.
   */
  FEDERATED
}
