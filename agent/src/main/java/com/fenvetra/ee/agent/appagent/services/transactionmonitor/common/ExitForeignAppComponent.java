package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.javalang.ADLong;

/**
 * Allows for the identification of a foreign application relative to the application or the foreign application in which
 * it is interacting with. Contains a reference to the appplicaion id of the foreign application and the application
 */
public class ExitForeignAppComponent extends AExitComponent{



  /**
   * Constructor for a {@link ExitForeignAppComponent}
   *
   *
   * @param foreignAppId  The application id of the foreign application
   */
  public ExitForeignAppComponent(String foreignAppId, ADLong backendId)
  {
    // The foreign application id serves as the component id, and the scope is always
    // CROSS_APPLICATION.
    super(backendId, ExitComponentScope.CROSS_APPLICATION);
    this.setComponentId(foreignAppId);
  }

  @Override
  public boolean isComponentIsAForeignAppId()
  {
    return true;
  }
}
