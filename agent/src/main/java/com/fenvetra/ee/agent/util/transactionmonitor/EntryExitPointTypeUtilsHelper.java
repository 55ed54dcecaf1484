/*
 * Reports whether a value is a java.sql.ResultSet by checking the class by name through reflection
 * instead of a direct type reference. If that class cannot be loaded, a static flag turns off all
 * later checks and every call then returns false.
 */
package com.fenvetra.ee.agent.util.transactionmonitor;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.AgentReflectionUtility;

public class EntryExitPointTypeUtilsHelper {

  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.EntryExitPointTypeUtilsHelper");

  /**
   * Set on the first ClassNotFoundException and never cleared.
   */
  private static boolean missingJavaSqlModule = false;

  public static boolean isResultSet(Object returnValue) {
    if (!missingJavaSqlModule) {
      try {
        return (returnValue != null) && (AgentReflectionUtility.isAssignableFrom("java.sql.ResultSet", returnValue));
      } catch (ClassNotFoundException e) {
        missingJavaSqlModule = true;
        // returnValue is non-null here because the null check short-circuits before the reflective
        // call.
        logger.warn("Failed to load java.sql.ResultSet class with classloader of object: " + returnValue.getClass()
            + ", Exception:" + e);
      }
    }
    return false;
  }
}
