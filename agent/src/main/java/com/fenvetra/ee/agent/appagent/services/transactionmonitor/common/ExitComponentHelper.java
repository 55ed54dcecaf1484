package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Provides helper methods and utilities for working with {@link AExitComponent}
 */
public class ExitComponentHelper
{


  /**
   * Helper method to determine if the {@link AExitComponent} object being checked is a foreign application
   *
   * @param exitComponent the {@link AExitComponent} to be checked, can be null
   * @return {@code true} if a {@link AExitComponent} is not null and is considered a foreign application to this one. Else,
   *     return {@code false}
   */
  public static boolean isForeignComponent(AExitComponent exitComponent)
  {
    return exitComponent != null && exitComponent.isComponentIsAForeignAppId();
  }



  /**
   * Helper method to create a formatted identifier for a foreign component.
   *
   * If the {@code exitComponent} passed in is a foreign component, then the {@code toComponent} passed in will be prefixed with 
   * one of the following depending on the {@link ExitComponentScope} specified
   *   {@link ExitComponentScope#CROSS_APPLICATION} - "App"
   *   {@link ExitComponentScope#FEDERATED} - "ExApp"
   *
   * @param exitComponent the {@link AExitComponent} describing the target component of this exit call
   * @param toComponent the string identifying the target component of this exit call
   * @return the formatted string identifying the target component of this exit call if it is a foreign component, else,
   *      return the value passed in for {@code toComponent}
   */
  public static String constructFormattedExitComponentIdentifier(AExitComponent exitComponent, String toComponent)
  {
    // Returns toComponent unchanged for a null or local component, and also for a foreign
    // component whose scope is LOCAL. For example, FEDERATED with "42" gives "ExApp:42".
    String formattedToComponent;
    boolean isforeignComponent = ExitComponentHelper.isForeignComponent(exitComponent);
    formattedToComponent = toComponent;

    if(isforeignComponent){
      // The scope is checked rather than the class, so the prefix follows whatever scope the
      // component was built with.
      if(exitComponent.getExitComponentScope() == ExitComponentScope.FEDERATED ){
        formattedToComponent = String.format("%s:%s", "ExApp", toComponent);
      }
      else if(exitComponent.getExitComponentScope() == ExitComponentScope.CROSS_APPLICATION){
        formattedToComponent = String.format("%s:%s", "App", toComponent);
      }
    }
    return formattedToComponent;
  }

}
