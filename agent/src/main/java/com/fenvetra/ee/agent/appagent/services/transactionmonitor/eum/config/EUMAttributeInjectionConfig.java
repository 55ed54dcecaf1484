/*
 * Holds which kinds of end-user attribute injection are switched on, as volatile flags that are
 * refreshed from a set of enabled names and read by name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.config;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Set;

public class EUMAttributeInjectionConfig {

  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.eum.EUMAttributeInjectionConfig");

  public static final String SERVLET = "SERVLET";
  public static final String VELOCITY = "VELOCITY";

  private volatile boolean servlet;
  private volatile boolean grails;
  private volatile boolean velocity;



  /**
   * Each call replaces both flags from the set, so a name missing from the set turns that
   * injection off. A log line is written only when a flag actually changes, so repeating the same
   * set stays quiet.
   */
  public void parse(Set<String> results) {
    boolean old = servlet;
    servlet = results.contains(SERVLET);
    if (old != servlet) {
      logger.info("Atrribute injection for " + SERVLET + " " +  servlet);
    }

    old = velocity;
    velocity = results.contains(VELOCITY);
    if (old != velocity) {
      logger.info("Attribute injection for " + VELOCITY + " " + velocity);
    }
  }



  /**
   * Unknown names give false. A null name throws NullPointerException, whereas isEnabledForServlet
   * compares from the constant side and returns false for null.
   */
  public boolean isEnabled(String name ) {
    if ( name.equals(SERVLET) ) {
      return servlet;
    } else if ( name.equals(VELOCITY) ) {
      return velocity;
    }

    return false;
  }

  public boolean isEnabledForServlet(String type) {
    if (SERVLET.equals( type)) {
      return servlet;
    }
    return false;
  }
}
