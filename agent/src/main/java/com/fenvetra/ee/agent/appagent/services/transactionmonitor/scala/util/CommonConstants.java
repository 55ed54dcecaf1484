/*
 * Names of the static field holding a Scala object's instance and of its factory method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.util;

public class CommonConstants {
    public static final String SINGLETON_OBJECT_FIELD = "MODULE$";
    public static final String APPLY = "apply";
}
