package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.javalang.ADLong;

/**
 * Allows for the identification of a federated application relative to the application in which
 * it is interacting with. Contains the entity id and application id of the federated application,
 * as well as its account id.
 */
public class ExitFederatedAppComponent extends AExitComponent{

  private static final String DELIMETER = ":";

  /**
   * The account id of the federated application
   */
  private final String federatedAccountId;

  /**
   * The application id of the federated application
   */
  private final String federatedAppId;

  /**
   * The controller entity id of the federated application
   */
  private final Long federatedApplicationEntityId;


  /**
   * Constructor for a {@link ExitFederatedAppComponent}
   *
   * @param federatedApplicationEntityId The controller entity id of the federated application
   * @param federatedAccountId  The account id of the federated application
   * @param federatedAppId  The application id of the federated application
   */
  public ExitFederatedAppComponent(Long federatedApplicationEntityId, String federatedAccountId, String federatedAppId, ADLong backendId)
  {
    // The component id is the entity id as a string, and a null entity id throws
    // NullPointerException here.
    super(backendId, ExitComponentScope.FEDERATED);
    this.federatedAccountId = federatedAccountId;
    this.federatedAppId = federatedAppId;
    this.federatedApplicationEntityId = federatedApplicationEntityId;
    this.setComponentId(federatedApplicationEntityId.toString());
  }



  @Override
  public boolean isComponentIsAForeignAppId()
  {
    return true;
  }


  public String getFederatedAccountId()
  {
    return federatedAccountId;
  }

  public String getFederatedAppId()
  {
    return federatedAppId;
  }

  public Long getFederatedApplicationEntityId()
  {
    return federatedApplicationEntityId;
  }


  /**
   * Account id, app id and entity id must all be non-null here and in hashCode, or these calls
   * throw NullPointerException.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (!(o instanceof ExitFederatedAppComponent))
      return false;
    if (!super.equals(o))
      return false;

    ExitFederatedAppComponent that = (ExitFederatedAppComponent) o;

    if (!federatedAccountId.equals(that.federatedAccountId))
    {
      return false;
    }
    if (!federatedAppId.equals(that.federatedAppId))
    {
      return false;
    }
    if (!federatedApplicationEntityId.equals(that.federatedApplicationEntityId))
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    // Builds on the base hash with the three federated fields, matching the fields that equals
    // compares.
    int result = super.hashCode();
    result = 31 * result + federatedAccountId.hashCode();
    result = 31 * result + federatedAppId.hashCode();
    result = 31 * result + federatedApplicationEntityId.hashCode();
    return result;
  }
}
